package com.draririo.albizia.api;

/**
 * Adds the setter side to withDisplay, so each Displayable can be switched on or off.
 */
public interface AlbiResultDefineHandler extends AlbiResultHandler
{
  /**
   * Affecte le display d'un data.
   */
  public void setDisplay(Displayable displayable, boolean value);
}
