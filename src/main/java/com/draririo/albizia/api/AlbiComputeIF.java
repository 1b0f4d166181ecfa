/*
 * An importance-factor computation: the caller picks which IFMagnitude values to produce and for
 * which named components, on top of the shared AlbiComputeQ settings.
 */
package com.draririo.albizia.api;

import com.draririo.albizia.Resources;

import java.util.Set;

public interface AlbiComputeIF extends AlbiComputeQ
{
  /**
   * Integer choices numbered 1 to 3; the property key below is built from Resources.NAME.
   */
  final static int MIF_ALGO_1_PARTIAL_DERIVATE = 1;
  final static int MIF_ALGO_2_COFACTOR = 2;
  final static int MIF_ALGO_3_BDD = 3;

  
  String PROP_MIF_ALGO = Resources.NAME + ".MIF.Algo";
  
   
  
  enum IFMagnitude
  {
    CPr,
    CQr,
    MIF,
    CIF,
    DIF,
    RAW,
    RRW,
    BP
  }
  
  public void setMagnitudes(Set<IFMagnitude> magnitudes);

  public Set<IFMagnitude> getMagnitudes();
  
  public void addMagnitudes(IFMagnitude... magnitudes);
  
  
  /**
   * The key string for the component setting, the counterpart of KEY_SYSTEM and KEY_MAGNITUDE.
   */
  String KEY_COMPONENT = "Component";
  
  void setComponents(Set<String> components);
  
  Set<String> getComponents();
  
  void addComponents(String ...magnitudes);

}
