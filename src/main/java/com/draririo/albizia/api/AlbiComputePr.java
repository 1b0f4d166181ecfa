/*
 * A probability computation: the caller selects PR, UFI or CFI as typed magnitudes instead of the
 * string form in AlbiCompute.
 */
package com.draririo.albizia.api;

import com.draririo.albizia.Resources;

import java.util.Set;

public interface AlbiComputePr extends AlbiComputeQ
{
  /**
   * Property keys built from Resources.NAME and passed through setProperty.
   */
  String PROP_UFI_DISCONT_TP = Resources.NAME + ".UFI.TestPeriodic";
  String PROP_UFI_NORM = Resources.NAME + ".UFI.Norm";
  
  public static enum PrMagnitude
  { 
    PR,
    UFI,
    CFI;
  }

  public void setMagnitudes(Set<PrMagnitude> magnitudes);
  
  public Set<PrMagnitude> getMagnitudes();
  
  public void addMagnitudes(PrMagnitude... magnitudes);
    
}
