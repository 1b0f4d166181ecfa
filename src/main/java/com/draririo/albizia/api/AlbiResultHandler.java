/*
 * Receives a result as nested document and element events carrying values, and tells the caller
 * which aggregates to display; each event method may throw IOException.
 */
package com.draririo.albizia.api;

import java.io.IOException;

public interface AlbiResultHandler
{
  public enum Displayable
  {
    /**
     * The masks are 2, 4, 8 and 16, each a distinct single bit, so SUM and MAX together give 18.
     */
    SUM(0x0001 << 1), MEAN(0x0001 << 2), MIN(0x0001 << 3), MAX(0x0001 << 4);

    int _mask;

    private Displayable(int mask)
    {
      _mask = mask;
    }

    public int getMask() { return _mask; }
  }

  public boolean withDisplay(Displayable what);

  public void startDocument() throws IOException;

  public void startElement(String elt, Object data) throws IOException;

  public void playValue(AlbiResultMagn result) throws IOException;

  public void endElement(String elt, Object data) throws IOException;

  public void endDocument() throws IOException;
}
