/*
 * An error that also carries a locator string and a line number for parse problems.
 */
package com.draririo.albizia.api;

public interface AlbiErrorParser extends AlbiError
{
  String getLocator();
  int getLine();
}
