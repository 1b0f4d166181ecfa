package com.draririo.albizia.bdd;

/**
 * Interface to Handler.
 */
public interface Handler
{
}
