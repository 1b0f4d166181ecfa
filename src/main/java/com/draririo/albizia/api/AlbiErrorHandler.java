/*
 * Collects errors in insertion order and counts errors and warnings separately as they are added,
 * so callers can iterate, test for real errors, or print everything.
 */
package com.draririo.albizia.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class AlbiErrorHandler implements Iterable<AlbiError>
{

  Collection<AlbiError> _errors;
  int _nbrError = 0;
  int _nbrWarning = 0;
  
  public AlbiErrorHandler()
  {
      _errors = new ArrayList<AlbiError>();
  }
  
  /**
   * Severity is read once when the entry is added, and each entry raises exactly one of the two
   * counters.
   */
  public void addError(AlbiError error)
  {
     _errors.add(error);
     if (error.isWarning())
        _nbrWarning++;
    else
        _nbrError++;
  }
  
  @Override
  public Iterator<AlbiError> iterator()
  {
      return _errors.iterator();
  }
  
  public boolean isEmpty()
  {
      return _errors.size() == 0;
  }

  /**
   * Warnings alone leave this false, while isEmpty already becomes false after the first warning.
   */
  public boolean withError()
  {
      return _nbrError > 0;
  }

  public int getNbrError() { return _nbrError; }

  public int getNbrWarning() { return _nbrWarning; }
  
  @Override
  public String toString()
  {
    // The capacity is only an estimate of 128 characters per entry; each entry is followed by a
    // newline.
    StringBuffer sb = new StringBuffer(_errors.size() * 128);
    for (AlbiError err : _errors)
        sb.append(err).append("\n");
    return sb.toString();
  }
}
