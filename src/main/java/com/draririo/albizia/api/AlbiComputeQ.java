/*
 * Settings shared by the system-level computations: the systems to evaluate, a tries count, a
 * quantile setting, the random source, and listeners for tries.
 */
package com.draririo.albizia.api;

import java.util.Random;
import java.util.Set;


public interface AlbiComputeQ extends AlbiCompute
{

  String KEY_SYSTEM = "System";
  
  
  void setSystems(Set<String> values);

  Set<String> getSystems();

  void addSystems(String... values);

  
  void setTries(long tries);

  long getTries();

    
  void setComputeQuantiles(int dec);
  
  int getComputeQuantiles();
 
  
    
  
  /**
   * Supplying a Random here lets a caller seed it and so repeat a run.
   */
  void setRandom(Random random);
  
  Random getRandom();
  
  
  void addTrieListener(AlbiTrieListener listener);
  
  void removeTrieListener(AlbiTrieListener listener);
  
}
