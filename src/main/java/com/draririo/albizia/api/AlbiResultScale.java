/*
 * Time result split into indexed scales, each with a name, lower and upper bounds with inclusion
 * flags, and its own magnitude.
 */
package com.draririo.albizia.api;

public interface AlbiResultScale extends AlbiResultTime
{  
  public int getNbrScale();

  public String getNameOfScaleAt(int indice);

  public double getMinOfScaleAt(int indice);

  public boolean isIncludedMinOfScaleAt(int indice);

  public double getMaxOfScaleAt(int indice);

  public boolean isIncludedMaxOfScaleAt(int indice);

  public AlbiResultMagn getValueOfScaleAt(int indice);
}
