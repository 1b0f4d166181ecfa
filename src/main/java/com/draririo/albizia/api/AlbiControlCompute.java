/*
 * A callback a computation polls to stop early and through which it reports progress.
 */
package com.draririo.albizia.api;

public interface AlbiControlCompute
{
  boolean requestStop();

  void startProgress();
  
  void updateProgress(double pr);
  
}
