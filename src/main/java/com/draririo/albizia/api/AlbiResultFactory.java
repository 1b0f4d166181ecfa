/*
 * Singleton that builds result handlers writing XML to an AlbiWriter. Each create method
 * instantiates a new printer for one output layout and applies the writeDate header choice before
 * returning it; the factory itself keeps no state. The SIL and scale variants also take the
 * AlbiResultScale they print. createResultTracer wraps an existing handler in a ResultTracer.
 */
package com.draririo.albizia.api;

import com.draririo.albizia.compute.ResultPrinterXML;
import com.draririo.albizia.compute.ResultPrinterXMLAlbiziaQ;
import com.draririo.albizia.compute.ResultPrinterXMLAlbiziaScale;
import com.draririo.albizia.compute.ResultPrinterXMLAraliaQ;
import com.draririo.albizia.compute.ResultPrinterXMLAraliaSIL;
import com.draririo.albizia.compute.ResultTracer;

/**
 * Fabrique de produit Resultat.
 */
public final class AlbiResultFactory
{
  private AlbiResultFactory()
  {
  }

  // -- ******************************************************************
  // -- SINGLETON
  // -- ******************************************************************

  private static AlbiResultFactory _instance = new AlbiResultFactory();

  public static AlbiResultFactory getInstance()
  {
    return _instance;
  }

  // -- ******************************************************************
  // -- METHODES
  // -- ******************************************************************

  public AlbiResultDefineHandler createResultQAraliaXML(AlbiWriter stream, boolean writeDate)
  {
    ResultPrinterXML result = new ResultPrinterXMLAraliaQ(stream);
    // The header choice is applied before the handler is returned, so it is already in place when
    // the caller sends the first event.
    result.setHeader(writeDate);
    return result;
  }

  public AlbiResultDefineHandler createResultQAlbiziaXML(AlbiWriter stream, boolean writeDate)
  {
    ResultPrinterXML result = new ResultPrinterXMLAlbiziaQ(stream);
    result.setHeader(writeDate);
    return result;
  }

  public AlbiResultDefineHandler createResultSILAraliaXML(AlbiWriter stream, AlbiResultScale result, boolean writeDate)
  {
    ResultPrinterXML resultPrinter = new ResultPrinterXMLAraliaSIL(stream, result);
    resultPrinter.setHeader(writeDate);
    return resultPrinter;
  }

  public AlbiResultDefineHandler createResultScaleAlbiziaXML(AlbiWriter stream, AlbiResultScale result, boolean writeDate)
  {
    ResultPrinterXML resultPrinter = new ResultPrinterXMLAlbiziaScale(stream, result);
    resultPrinter.setHeader(writeDate);
    return resultPrinter;
  }

  public AlbiResultDefineHandler createResultTracer(AlbiResultDefineHandler trackedHandler)
  {
    // Returns a new wrapper on each call; the tracked handler is passed on as given.
    return new ResultTracer(trackedHandler);
  }
}
