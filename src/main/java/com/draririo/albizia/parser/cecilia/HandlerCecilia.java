/*
 * Base SAX handler for Cecilia documents that forwards each start tag, text chunk and end tag to
 * the tag processor in _saxTag. Subclasses must create that processor in startDocument, before any
 * element arrives. The locator starts as an empty LocatorImpl and is replaced by the one the
 * parser supplies. The Cecilia DTD is read from the classpath rather than fetched.
 */
package com.draririo.albizia.parser.cecilia;

import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.parser.ParserXML;
import com.draririo.albizia.parser.cecilia.tags.TagInterface;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.LocatorImpl;

public abstract class HandlerCecilia extends ParserXML.AlbiDefaultHandler {

	protected Locator _locatorDesc;
	protected TagInterface _saxTag;
	protected AlbiErrorHandler _error;

	public HandlerCecilia(final AlbiErrorHandler error) {
		super();

		_error = error;
		_locatorDesc = new LocatorImpl();
	}

	@Override
	public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {

		// Lecture interne du fichier DTD (evite un requete reseau)
		//
		if (systemId != null && systemId.contains("CeciliaArbor51"))
			return new InputSource(HandlerCecilia.class.getResourceAsStream("CeciliaArbor51.dtd"));

		// Sinon execution du mecanisme normal de SAX
		//
		return super.resolveEntity(publicId, systemId);
	}
	//=======================================================
	// Acces
	//=======================================================
	@Override
	public Locator getLocator() {
		return _locatorDesc;
	}

	@Override
	public void setDocumentLocator(final Locator value) {
		// A parser that supplies a locator does so before startDocument, so tag processors built
		// there receive this locator and report real line numbers, not the placeholder.
		_locatorDesc = value;
	}

	//======================================
	// Relais
	//=======================================
	@Override
	public void startElement(final String uri, final String localName, final String qName, final Attributes attr) throws SAXException {
		_saxTag.enterTag(qName, attr);
	}

	@Override
	public void characters(final char[] ch, final int start, final int length) {
		_saxTag.intoTag(new String(ch, start, length));
	}

	@Override
	public void endElement(final String uri, final String localName, final String qName) throws SAXException {
		_saxTag.leaveTag(qName);
	}
}
