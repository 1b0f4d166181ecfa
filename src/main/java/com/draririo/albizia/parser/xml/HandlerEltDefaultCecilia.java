package com.draririo.albizia.parser.xml;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.parser.ConstantOPSA;
import com.draririo.albizia.parser.openpsa.HandlerElementDefault;
import com.draririo.albizia.store.Node;
import com.draririo.albizia.store.Parameter;
import com.draririo.albizia.store.Store;

import java.util.LinkedList;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * Handler abstraction for OPSA XML format.
 */
abstract class HandlerEltDefaultCecilia extends HandlerElementDefault implements ConstantOPSA
{

  /**
   * All element handlers share the owner's state. The accessors below return the owner's live
   * collections.
   */
  private HandlerCecilia _owner;
  protected static final String INTERNAL_ERROR = "Internal error";


  /**
   * Constructor.
   */
  protected HandlerEltDefaultCecilia(HandlerCecilia owner)
  {
    _owner = owner;
  }


  /**
   * Access to store information.
   */
  protected Store getStore()
  {
    return _owner._store;
  }


  /** Access to parameters map. */
  protected Map<String, Parameter> getParams()
  {
    return _owner._params;
  }


  /** Access to gates map. */
  protected Map<String, Node> getGates()
  {
    return _owner._gates;
  }


  /** Access to basic events map. */
  protected Map<String, Node> getBEvts()
  {
    return _owner._bevts;
  }


  /** Access to house events map. */
  protected Map<String, Node> getHEvts()
  {
    return _owner._hevts;
  }


  /** Access to path name (in elements tree). */
  protected LinkedList<String> getPaths()
  {
    return _owner._pathName;
  }


  /**
   * Display/Add an SAX error.
   */
  protected void error(String message) throws SAXException
  {
    _owner.error(message);
  }


  /**
   * Display/Add an SAX warning.
   */
  protected void warning(String message) throws SAXException
  {
    _owner.warning(message);
  }


  /**
   * OPSA element not know ?
   */
  protected void treatUnknowElement(String eltName) throws SAXException
  {
    _owner.treatUnknowElement(eltName);
  }


  /** 
   * Helper method to simplify code. 
   */
  protected String getIDName(Map<String, String> attribMap) throws SAXException
  {
    // The name is returned even when missing (null) or invalid, after reporting it. Callers must
    // cope with both.
    String name = attribMap.get("name");

    if (name == null)
    {
      error(Resources.formatMsg("OPSA_NAME_NO_ATTRIB"));
    }
    else if (!AlbiStore.getPatternFullID().matcher(name).matches())
    {
      // The name must fully match the full ID pattern. Otherwise an error is reported, but parsing
      // goes on.
      _owner.error(Resources.formatMsg("OPSA_NAME_NO_VALID", name));
    }
    return name;
  }

}
