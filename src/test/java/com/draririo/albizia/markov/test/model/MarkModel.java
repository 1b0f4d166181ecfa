package com.draririo.albizia.markov.test.model;

/**
 * Anchor of the markxpr model resources (Ex01b.markxpr.xml, Ex02.markxpr.xml).
 */
public final class MarkModel {
}
