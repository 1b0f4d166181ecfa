/*
 * Base SAX handler that keeps a stack of open elements. Each element records its name, its
 * attribute map and its accumulated text. Subclasses call startElt from their start callback to
 * push an element and endElt from their end callback to pop it, and endElt checks that the names
 * match. characters appends text to the innermost open element. The typed attribute accessors on
 * DataElt raise SAXParseException with the current locator. Parser errors are rethrown and
 * warnings are only logged.
 */
package com.draririo.albizia.parser.openpsa;

import com.draririo.albizia.Resources;
import com.draririo.albizia.parser.ParserXML;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.LocatorImpl;

public abstract class HandlerAbstract extends ParserXML.AlbiDefaultHandler {
	/**
	 * The text buffer is created lazily, so an element that never receives character data reports
	 * its text as an empty string.
	 */
	public class DataElt {
		String _name;
		Map<String, String> _attributes;
		StringBuffer _characterBuffer;

		private DataElt(String name, Map<String, String> attribs) {
			_name = name;
			_attributes = attribs;
			_characterBuffer = null;
		}

		public String getName() {
			return _name;
		}

		public Map<String, String> getAttrs() {
			return _attributes;
		}

		public String getChars() {
			if (_characterBuffer == null) {
				return "";
			}
			return _characterBuffer.toString();
		}

		public String toString() {
			StringBuffer out = new StringBuffer();
			out.append(_name).append(", ").append(_attributes);
			if (_characterBuffer != null) {
				out.append(", ").append("\"").append(_characterBuffer).append(
						"\"");
			}
			return out.toString();
		}

		private void appendChars(char[] ch, int start, int length) {
			if (_characterBuffer == null) {
				// Capacity is at least 64, or the first chunk's length plus 32 for larger chunks:
				// a first chunk of 100 chars gives 132. SAX may split text over several calls, so
				// chunks accumulate.
				_characterBuffer = new StringBuffer(Math.max(64, length + 32));
			}
			_characterBuffer.append(ch, start, length);
		}

		public boolean withAttribute(String key) {
			return _attributes.get(key) != null;
		}

		/**
		 * Tries the keys in order and returns the value of the first one present: with keys ("id",
		 * "name") and only name set, name's value is returned. A null key reached before any match
		 * returns null instead of throwing. The error message names only the first key.
		 */
		public String getAttribut(String... keys) throws SAXParseException {
			Object obj = null;
			for (int i = 0; obj == null && i < keys.length; i++) {
				if (keys[i] == null)
					return null;
				obj = _attributes.get(keys[i]);
			}
			if (obj == null) {
				throw new SAXParseException("No find '" + keys[0]
						+ "' attribut", getLocator());
			}
			return obj.toString();
		}

		public String getAttribut(String key) throws SAXParseException {
			Object obj = _attributes.get(key);
			if (obj == null) {
				throw new SAXParseException("No find '" + key + "' attribut",
						getLocator());
			}
			return obj.toString();
		}

		/**
		 * A missing attribute fails inside getAttribut first; a value that cannot be parsed is
		 * wrapped with the locator and the original cause.
		 */
		public Integer getIntAttribut(String key) throws SAXParseException {
			String str = getAttribut(key);
			try {
				return new Integer(str);
			} catch (NumberFormatException e) {
				throw new SAXParseException("No integer '" + key + "' attribut",
						getLocator(), e);
			}
		}

		public Long getLongAttribut(String key) throws SAXParseException {
			String str = getAttribut(key);
			try {
				return new Long(str);
			} catch (NumberFormatException e) {
				throw new SAXParseException("No long '" + key + "' attribut",
						getLocator(), e);
			}
		}

		/**
		 * Parsed with Double's string constructor, so forms such as "1e-3" are accepted.
		 */
		public Double getFloatAttribut(String key) throws SAXParseException {
			String str = getAttribut(key);
			try {
				return new Double(str);
			} catch (NumberFormatException e) {
				throw new SAXParseException("No float '" + key + "' attribut",
						getLocator(), e);
			}
		}

		/**
		 * Boolean's string constructor yields true only for "true" in any letter case; any other
		 * value yields false.
		 */
		public Boolean getBoolAttribut(String key) throws SAXParseException {
			String str = getAttribut(key);
			try {
				return new Boolean(str);
			} catch (NumberFormatException e) {
				throw new SAXParseException("No boolean '" + key + "' attribut",
						getLocator(), e);
			}
		}
	}

	/**
	 * The innermost open element sits at the head, and pushElement and popElement both work at the
	 * head.
	 */
	private LinkedList<DataElt> _elementsStack = new LinkedList<DataElt>();

	protected DataElt pushElement(String name, Map<String, String> attribs) {
		DataElt result = new DataElt(name, attribs);
		_elementsStack.addFirst(result);
		return result;
	}

	protected DataElt popElement() {
		return _elementsStack.removeFirst();
	}

	/**
	 * Starts as the given locator or an empty LocatorImpl, and is replaced when the parser calls
	 * setDocumentLocator, so exception positions follow the live parse.
	 */
	protected Locator _locator;

	@Override
	public Locator getLocator() {
		return _locator;
	}

	/**
	 * A namespace-aware parser supplies a non-empty local name; otherwise the qualified name is
	 * used.
	 */
	private String createRealName(String localName, String rawName) {
		if (localName.length() > 0)
			return localName;
		return rawName;
	}

	/**
	 * Applies the same local-name fallback to each attribute. Two attributes that reduce to the
	 * same key, such as a:x and b:x, leave one entry, and the later one wins.
	 */
	private Map<String, String> createAttributsMap(Attributes attributs) {
		Map<String, String> map = new HashMap<String, String>();
		for (int index = 0; index < attributs.getLength(); index++) {
			String att = attributs.getLocalName(index);
			if (att.length() == 0) {
				att = attributs.getQName(index);
			}
			map.put(att, attributs.getValue(index));
		}
		return map;
	}

	public HandlerAbstract(Locator locator) {
		_locator = locator;
	}

	public HandlerAbstract() {
		_locator = new LocatorImpl();
	}

	@Override
	public void setDocumentLocator(Locator value) {
		_locator = value;
	}

	protected DataElt startElt(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		Map<String, String> attribMap = createAttributsMap(attributes);
		String realName = createRealName(localName, qName);
		return pushElement(realName, attribMap);
	}

	protected DataElt endElt(String uri, String localName, String qName)
			throws SAXException {
		String realName = createRealName(localName, qName);
		// A closing name that differs from the innermost open element raises a SAXException with
		// no message. Popping an empty stack throws NoSuchElementException from LinkedList.
		DataElt result = popElement();
		if (!result.getName().equals(realName)) {
			throw new SAXException();
		}
		return result;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// If no element is open, getFirst throws NoSuchElementException.
		_elementsStack.getFirst().appendChars(ch, start, length);
	}

	@Override
	public void error(SAXParseException e) throws SAXParseException {
		throw e;
	}

	@Override
	public void warning(SAXParseException err) throws SAXParseException {
		// Warnings are only logged at FINER level, and parsing continues.
		StringBuffer buffer = new StringBuffer(512);
		buffer.append("** Warning").append(", line ").append(
				err.getLineNumber());
		buffer.append(", uri ").append(err.getSystemId()).append("\n");
		buffer.append("   ").append(err.getMessage());
		Resources.LOGGER.finer(buffer.toString());
	}
}
