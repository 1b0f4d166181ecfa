/*
 * Makes clone public on the interface, so callers can clone through this type without casting.
 */
package com.draririo.albizia.api;

public interface AlbiCloneable extends Cloneable
{
   public abstract Object clone();
}
