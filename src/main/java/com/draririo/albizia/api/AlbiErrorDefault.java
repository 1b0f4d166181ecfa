/*
 * A base error that stores its message and severity and leaves getCurrent to subclasses; toString
 * joins the two.
 */
package com.draririo.albizia.api;


public abstract class AlbiErrorDefault implements AlbiError
{
  String _msg;
  boolean _isError;
  
  /**
   * Without an explicit flag the entry counts as an error, not a warning.
   */
  public AlbiErrorDefault(String msg)
  {
    this(msg, true);
  }

  public AlbiErrorDefault(String msg, boolean isError)
  {
    _msg = msg;
    _isError = isError;
  }
  
  @Override
  public String getMessag()
  {
      return _msg;
  }
    
  /**
   * A warning is simply the negation of the stored error flag.
   */
  @Override
  public boolean isWarning()
  {
      return !_isError;
  }
  
  @Override
  public String toString()
  {
     StringBuffer sb = new StringBuffer(128);
     sb.append(getCurrent()).append(":");
     sb.append(getMessag());
     return sb.toString();
  }
}
