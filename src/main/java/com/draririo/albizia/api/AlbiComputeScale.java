/*
 * A probability computation that also classifies results into named intervals, each with its own
 * open or closed bounds, read back by index.
 */
package com.draririo.albizia.api;

public interface AlbiComputeScale extends AlbiComputePr
{ 
  /**
   * A MessageFormat pattern: argument 0 chooses the digit (0 gives 4, 1 gives 3, 2 gives 2, 3
   * gives 1, above 3 gives 0), and arguments 1 and 2 print in scientific form, for example 1, 1e-8
   * and 1e-7 give "SIL3 [1E-8, 1E-7]".
   */
  String SIL_FORMAT_NAME = "SIL{0,choice,0#4|1#3|2#2|3#1|3<0} [{1,number,0.###E0}, {2,number,0.###E0}]";
  
  void addScales(String name, boolean isClosedMin, double...values);
  void addScale(String name, double min, boolean isClosedMin, double max, boolean isClosedMax);
  
  int getNbrScale();
  String getNameOfScaleAt(int index);
  double getMinOfScaleAt(int index);
  boolean isIncludedMinOfScaleAt(int index);
  double getMaxOfScaleAt(int index);
  boolean isIncludedMaxOfScaleAt(int index);
  
  AlbiResultScale getResultScale();
}
