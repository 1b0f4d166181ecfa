/*
 * Magnitude of one result: a value with a flag marking time-dependent results and their minimum,
 * maximum, mean and sum, plus, for sensitivity results, the mean, standard deviation, sample count
 * and quantiles.
 */
package com.draririo.albizia.api;

public interface AlbiResultMagn
{
  // -- ***************************************************************************
  // -- VALUE
  // -- ***************************************************************************

  public double getValue();

  public boolean isTimeResult();

  public double getMinValue();

  public double getMaxValue();

  public double getMeanValue();

  public double getSumValue();

  // -- ***************************************************************************
  // -- SENSIBILITY
  // -- ***************************************************************************

  public boolean isSensibilityResult();

  public double getSensibilityMean();

  public double getSensibilityStdDev();

  public long getSensibilitySize();

  public double[] getSensibilityQuantiles();
}
