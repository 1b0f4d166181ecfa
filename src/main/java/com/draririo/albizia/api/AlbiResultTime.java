/*
 * Result over a time range: its bounds, the mission duration, and the minimum, maximum, mean and
 * sum as magnitudes.
 */
package com.draririo.albizia.api;

/**
 * Decrit un resultat en fonction du temps
 */
public interface AlbiResultTime
{
  public double getMinTime();
  
  public double getMaxTime();
  
  public double getMissionDuration();
  
  public AlbiResultMagn getMinValue();
  
  public AlbiResultMagn getMaxValue();
  
  public AlbiResultMagn getMeanValue();

  public AlbiResultMagn getSumValue();
}
