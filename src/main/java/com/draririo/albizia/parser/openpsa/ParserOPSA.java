/*
 * Picks the SAX handler for OpenPSA input from the format fixed at construction, and hands it back
 * through createHandler. Every choice shares this parser's store, locator description and error
 * handler.
 */
package com.draririo.albizia.parser.openpsa;

import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.parser.ParserXML;
import com.draririo.albizia.store.Store;

/**
 * Parser OpenPSA.
 */
public class ParserOPSA extends ParserXML
{

  protected AlbiStore.Format _format;


  public ParserOPSA(Store store, String locator, AlbiErrorHandler error, AlbiStore.Format format)
  {
    super(store, locator, error);
    _format = format;
  }


  @Override
  protected AlbiDefaultHandler createHandler()
  {
    HandlerOPSA handler = null;
    // Use specific parser (to handle format differences).
    switch (_format)
    {
    case OPENPSA_ALBI:
      handler = new HandlerOPSAlbizia(_store, getLocatorDesc(), getErrorHandler());
      break;
    case OPENPSA_AW:
      handler = new HandlerOPSArlShop(_store, getLocatorDesc(), getErrorHandler());
      break;
    case FT9:
      handler = new HandlerOPSAFT9(_store, getLocatorDesc(), getErrorHandler());
      break;
    default:
      // Use default parser.
      handler = new HandlerOPSA(_store, getLocatorDesc(), getErrorHandler());
    }
    return handler;
  }

}
