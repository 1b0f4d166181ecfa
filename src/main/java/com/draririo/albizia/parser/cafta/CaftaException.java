/*
 * An error report for the Cafta reader, built on AlbiErrorDefault, whose getCurrent always gives
 * the fixed location text "<Cafta>".
 */
package com.draririo.albizia.parser.cafta;

import com.draririo.albizia.api.AlbiErrorDefault;

public class CaftaException extends AlbiErrorDefault
{
  public CaftaException(String msg, boolean isError)
  {
    super(msg, isError);
  }

  public CaftaException(String msg)
  {
    super(msg);
  }

  //////

  @Override
  public String getCurrent()
  {
    return "<Cafta>";
  }
}
