/*
 * Receives SAX events for the Cecilia variant of an OPSA document. It turns each start and end tag
 * into a DataElt through the inherited startElt and endElt, then passes that DataElt to a root
 * element handler. Element handlers derived from HandlerEltDefaultCecilia reach the maps and path
 * list kept here through their owner. They report problems back through error and warning, which
 * record a ParseException with the error handler and log it rather than stopping the parse.
 */
package com.draririo.albizia.parser.xml;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.parser.ConstantOPSA;
import com.draririo.albizia.parser.Parser;
import com.draririo.albizia.parser.openpsa.HandlerAbstract;
import com.draririo.albizia.parser.openpsa.HandlerElement;
import com.draririo.albizia.store.Node;
import com.draririo.albizia.store.Parameter;
import com.draririo.albizia.store.Store;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.Level;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Parser for special OPSA document (format developed for Cecilia).
 */
public class HandlerCecilia extends HandlerAbstract implements ConstantOPSA
{
  String _locatorDesc;
  AlbiErrorHandler _hError;
  Store _store;


  public HandlerCecilia(Store store, String locatorDesc, AlbiErrorHandler hError)
  {
    _store = store;
    _locatorDesc = locatorDesc;
    _hError = hError;
  }

  /**
   * Keyed by name; insertion order is kept, so iteration follows the order in which entries were
   * added.
   */
  Map<String, Parameter> _params = new LinkedHashMap<>();
  Map<String, Parameter> _attribs = new LinkedHashMap<>();
  Map<String, Node> _gates = new LinkedHashMap<>();
  Map<String, Node> _bevts = new LinkedHashMap<>();
  Map<String, Node> _hevts = new LinkedHashMap<>();
  LinkedList<String> _pathName = new LinkedList<>();

  HandlerElement _rootElt;


  @Override
  public void startDocument() throws SAXException
  {
    // The root is cleared for each new document, so a root handler must be assigned before the
    // first startElement, which dereferences it.
    _rootElt = null;
    super.startDocument();
  }


  /**
   * Handle element start.
   */
  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
  {
    DataElt elt = startElt(uri, localName, qName, attributes);
    _rootElt.startElt(elt);
  }


  /**
   * Handle element end.
   */
  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException
  {
    DataElt elt = endElt(uri, localName, qName);
    _rootElt.endElt(elt);
  }


  /**
   * Display/Add an SAX error.
   */
  protected void error(String message) throws SAXException
  {
    // Wraps the message with the current locator so the error is tied to the position being read.
    error(new SAXParseException(message, getLocator()));
  }


  /**
   * Display/Add an SAX warning.
   */
  protected void warning(String message) throws SAXException
  {
    warning(new SAXParseException(message, getLocator()));
  }


  /**
   * Display/Add an SAX error.
   */
  @Override
  public void error(SAXParseException err) throws SAXParseException
  {
    // The record uses the locator's current line, while the log line uses the exception's own
    // line. The method returns without throwing, so parsing continues after an error.
    _hError.addError(new Parser.ParseException(err, _locatorDesc, getLocator().getLineNumber(), false));
    StringBuffer buffer = new StringBuffer(512);
    buffer.append("** Error").append(", line ").append(err.getLineNumber());
    buffer.append(", uri ").append(err.getSystemId()).append('\n');
    buffer.append("   ").append(err.getMessage());
    Resources.LOGGER.log(Level.SEVERE, buffer.toString());
  }


  /**
   * Display/Add an SAX warning.
   */
  @Override
  public void warning(SAXParseException err) throws SAXParseException
  {
    // The true flag marks the record as a warning, the reverse of the false flag used in error.
    _hError.addError(new Parser.ParseException(err, _locatorDesc, getLocator().getLineNumber(), true));
    super.warning(err);
  }


  /** Unknow OPSA element ? */
  protected void treatUnknowElement(String realName) throws SAXException
  {
    // Unknown elements go through error, so they are recorded with error severity yet do not stop
    // parsing.
    error(new SAXParseException(Resources.formatMsg("OPSA_ELEMENT_UNKNOW", realName), getLocator()));
  }

}
