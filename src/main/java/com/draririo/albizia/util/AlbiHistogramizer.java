/*
 * Declares a histogram builder: values are added one at a time, the minimum and maximum can be
 * read, and computeHistogram returns the intervals.
 */
package com.draririo.albizia.util;

/**
 * Interface permettant de réaliser un histogramme.
 */
public interface
AlbiHistogramizer
{
   //~ Methods ------------------------------------------------------------------------------------

   public void
   reset();


   public void
   addValue (double value);


   public double
   getMinValue ();


   public double
   getMaxValue ();


   public AlbiIntervalHistogram[]
   computeHistogram ();
}
