/*
 * A single-method strategy for turning a double into display text.
 */
package com.draririo.albizia.api;

public interface AlbiDoubleFormat
{
  String format(double value);
}
