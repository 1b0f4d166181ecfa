/*
 * Base for SAX handlers that read these XML files: each open element is kept as a map of its
 * attributes on a stack, innermost first. startElement pushes the map with the element name stored
 * under a reserved key, and endElement pops it only when the closing name matches the top. Text
 * from characters calls is gathered into a StringBuffer stored in the innermost element's map.
 * Subclasses read attributes through the typed getters, which throw SAXParseException carrying the
 * current locator, and can look up values inherited from enclosing elements.
 */
package com.draririo.albizia.parser;

import com.draririo.albizia.Resources;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.Level;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.LocatorImpl;

/**
 * Utilities for treaties XML files.
 *
 */
public abstract class XMLUtilHandler extends DefaultHandler {
	protected Locator _locator;
	public Locator getLocator() {
		return _locator;
	}

	protected LinkedList<Map<String,Object>> _elementsStack = new LinkedList<Map<String,Object>>();

	/**
	 * The leading @ keeps these reserved keys apart from real attributes, since XML names cannot
	 * contain that character.
	 */
	protected static final String AT_NAME="@Name";

	protected void pushElement(String name, Map<String,Object> attribs){
		attribs.put(AT_NAME, name);
		_elementsStack.addFirst(attribs);
	}
	
	/**
	 * When the top element has another name the stack is left unchanged and null is returned.
	 */
	protected Map<String,Object> popElement(String name){
		Map<String,Object> attribs = _elementsStack.getFirst();
		if (name.equals(attribs.get(AT_NAME))){
			_elementsStack.removeFirst();
			return attribs;
		}
		return null;
	}
	
	protected static final String AT_CHAR="@Char";

	/**
	 * Walks from the innermost element outward and returns the first non-null value, so a key set
	 * on an enclosing element is inherited. For AT_CHAR the innermost element always answers, by
	 * creating its buffer on first use.
	 */
	protected Object getFatherAttribut(String key){
		Iterator<Map<String, Object>> i = _elementsStack.iterator();
		while(i.hasNext()){
			Map<String,Object> map=i.next();
			Object val = map.get(key);
			if(val != null) {
				return val;
			}
			if(key.equals(AT_CHAR)){
				StringBuffer newBuf = new StringBuffer(32);
				map.put(AT_CHAR, newBuf);
				return newBuf;
			}
		}
		return null;
	}
	
	
	/**
	 * Like getFatherAttribut, but values of another type are skipped and the search goes on
	 * outward; for AT_CHAR, the first element met without a buffer gets a new one.
	 */
	protected Object getFatherAttributUntilInstanceOf(String key, Class<?> classOf){
		Iterator<Map<String, Object>> i = _elementsStack.iterator();
    	while(i.hasNext()){
    		Map<String,Object> map=i.next();
    		Object val = map.get(key);
    		if(val != null) {
    			if(classOf.isInstance(val)){
    				return val;
    			}
    		} else {
    			if(key.equals(AT_CHAR)){
    				StringBuffer newBuf = new StringBuffer(32);
    				map.put(AT_CHAR, newBuf);
    				return newBuf;
    			}
    		}
    	}
    	return null;
	}
	
	/**
	 * Tries the keys in order and returns the first one present; for keys ("id", "name") and a map
	 * holding only name="x" it returns "x". A null key met before any match ends the search with
	 * null; if no key matches, the exception names the first key.
	 */
	public String getAttribut(Map<String, Object> attributs, String ... keys) throws SAXParseException {
		Object obj = null;
		int i=0;
		while(obj==null && i<keys.length){
			if(keys[i]==null) { return null; } //The key is null so it is deactivated
			obj = attributs.get(keys[i]);
			i++;
		}
		if (obj==null) throw new SAXParseException("No find '"+keys[0]+"' attribut", getLocator());
		return obj.toString();
	}
	public String getAttribut(Map<String, Object> attributs, String key) throws SAXParseException {
		Object obj = attributs.get(key);
		if (obj==null) throw new SAXParseException("No find '"+key+"' attribut", getLocator());
		return obj.toString();
	}
	public Integer getIntAttribut(Map<String, Object> attributs, String key) throws SAXParseException {
		String str = getAttribut(attributs, key);
		try{
			return new Integer(str);
		}catch(NumberFormatException e){
			throw new SAXParseException("No integer '"+key+"' attribut", getLocator(), e);
		}
	}
	
	public Long getLongAttribut(Map<String, Object> attributs, String key) throws SAXParseException {
		String str = getAttribut(attributs, key);
		try{
			return new Long(str);
		}catch(NumberFormatException e){
			throw new SAXParseException("No long '"+key+"' attribut", getLocator(), e);
		}
	}
	
	public Double getFloatAttribut(Map<String, Object> attributs, String key) throws SAXParseException {
		String str = getAttribut(attributs, key);
		try{
			return new Double(str);
		}catch(NumberFormatException e){
			throw new SAXParseException("No float '"+key+"' attribut", getLocator(), e);
		}
	}
	public Boolean getBoolAttribut(Map<String, Object> attributs, String key) throws SAXParseException {
		// Boolean's string constructor does not throw: only "true", in any letter case, gives true
		// and every other text gives false.
		String str = getAttribut(attributs, key);
		try{
			return new Boolean(str);
		}catch(NumberFormatException e){
			throw new SAXParseException("No boolean '"+key+"' attribut", getLocator(), e);
		}
	}
	
	protected String createRealName(String localName, String rawName){
		// Parsers without namespace support report an empty local name, so the qualified name is
		// used instead.
		if (localName.length() > 0) return localName; else return rawName;
	}

	protected Map<String, Object> createAttributsMap(Attributes attributs) {
		  Map<String,Object> map= new HashMap<String, Object>();
		  for (int index=0; index<attributs.getLength(); index++){
			  String att=attributs.getLocalName(index);
			  // Values are stored as the parser's strings; the typed getters convert them later.
			  if (att.length()==0) att=attributs.getQName(index); // if no namespace
			  map.put(att, attributs.getValue(index));
		  }
		return map;
	}
	
	public XMLUtilHandler(Locator locator) {
		_locator=locator;
	}

	public XMLUtilHandler() {
		// A placeholder locator keeps getLocator non-null until the parser supplies its own
		// through setDocumentLocator.
		_locator=new LocatorImpl();
	}
	
	public void setDocumentLocator(Locator value) {
		_locator = value;
	}

	
	@Override
	public void startElement (String nameSpaceURI, String localName, String rawName, Attributes attributs)throws SAXException{
		Map<String, Object> attribMap = createAttributsMap(attributs);
		String realName = createRealName(localName, rawName);
		pushElement(realName, attribMap);
	}
	
	@Override
	public void endElement (String nameSpaceURI, String localName, String rawName)
	throws SAXException {
		String realName = createRealName(localName, rawName);
		popElement(realName);		
	}	

	@Override
	public void characters (char ch[], int start, int length) throws SAXException{
		// Text can arrive in several chunks, so each chunk is appended to the innermost element's
		// buffer.
		StringBuffer sb = (StringBuffer)getFatherAttribut(AT_CHAR);
		sb.append(new String(ch, start, length));
	}	
	

	@Override
	public void error(SAXParseException e) throws SAXParseException {
		// Rethrowing makes recoverable parser errors, such as validation errors, stop the parse.
		throw e;
	}

	@Override
	public void warning(SAXParseException err) throws SAXParseException {
		// Warnings are only logged at INFO level, and parsing goes on.
		Resources.LOGGER.log(Level.INFO, "** Warning"
				+ ", line " + err.getLineNumber()
				+ ", uri " + err.getSystemId());
		Resources.LOGGER.log(Level.INFO,"   " + err.getMessage());
	}
}
