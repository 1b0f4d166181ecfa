package com.draririo.albizia.markov.test.parser.markxpr;

/**
 * Anchor of the markxpr parser resources (Basic01.xml).
 */
public final class ParseMarkXPRTest {
}
