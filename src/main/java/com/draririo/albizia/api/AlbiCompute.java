/*
 * The base contract for a configurable computation: it holds the magnitudes, time points,
 * properties and a stop controller. A caller sets these up, may call verify, then calls run, and
 * reads results with displayResult; problems are collected in the error handler.
 */
package com.draririo.albizia.api;

import com.draririo.albizia.Resources;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;


public interface AlbiCompute
{
  
  /**
   * Property keys built from Resources.NAME; they are passed as strings through setProperty.
   */
  static final String PROP_RATECHI2_MODIFIER = Resources.NAME + ".expression.ratechi2.modifier";
  static final String PROP_RATECHI2_NULL = Resources.NAME + ".expression.ratechi2.null";
  static final String PROP_RATEBETA_MODIFIER_ALPHA = Resources.NAME + ".expression.ratebeta.modifier.alpha";
  static final String PROP_RATEBETA_MODIFIER_BETA = Resources.NAME + ".expression.ratebeta.modifier.beta";

  /**
   * Fixed key strings for the magnitude and time settings.
   */
  final String KEY_MAGNITUDE = "Magnitude";
  final String KEY_TIMES = "Time";
  
  void setMagnitudes(Collection<String> magnitudes);

  void addMagnitudes(String... values);

  void setProperty(String key, String value);

  void setControlCompute(AlbiControlCompute controlCompute);
  
  
  /**
   * The setter takes any Set, but getTimes returns a SortedSet, so times come back in ascending
   * order.
   */
  void setTimes(Set<Double> values);
  
  SortedSet<Double> getTimes();
  
  void addTimes(Double... values);
  
  
  void setAddSingularPoints(boolean doAdd);
  
  boolean isAddSingularPoints();
  
  boolean verify();
  
  
  /**
   * run may stop early through the controller, which is signalled by AlbiStopComputeException.
   */
  boolean run() throws IOException, AlbiStopComputeException;
  
  boolean displayResult(AlbiResultHandler handler, List<String> astItems) throws IOException;
  
  AlbiErrorHandler getErrorHandler();
  
}
