/*
 * One reported problem: where it occurred, its message, and whether it is only a warning.
 */
package com.draririo.albizia.api;

public interface AlbiError
{
  String getCurrent();
  String getMessag();
  boolean isWarning();
  
}
