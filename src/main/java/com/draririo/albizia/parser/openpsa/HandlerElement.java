/*
 * Contract for the handler of one construct: startWith takes its opening element, nested elements
 * arrive through startElt and endElt, and isFinnish reports completion.
 */
package com.draririo.albizia.parser.openpsa;

import com.draririo.albizia.parser.openpsa.HandlerAbstract.DataElt;

import org.xml.sax.SAXException;

public interface HandlerElement {
	HandlerElement startWith(DataElt elt) throws SAXException;

	void startElt(DataElt elt) throws SAXException;

	void endElt(DataElt elt) throws SAXException;

	boolean isFinnish();
}
