/*
 * Sends each nested element to the active child handler if there is one, otherwise to the subclass
 * through startPrivateElt. endPrivateElt is reached only once a child reports finished, so the
 * subclass can collect the child's result before the child is dropped.
 */
package com.draririo.albizia.parser.openpsa;

import com.draririo.albizia.parser.openpsa.HandlerAbstract.DataElt;

import org.xml.sax.SAXException;

public abstract class HandlerElementDefault extends HandlerEltFinnish {
	protected HandlerElement _child;

	public void startElt(DataElt elt) throws SAXException {
		startElt();
		if (_child != null) {
			_child.startElt(elt);
		} else {
			startPrivateElt(elt);
		}
	}

	protected abstract void startPrivateElt(DataElt elt) throws SAXException;

	public void endElt(DataElt elt) throws SAXException {
		endElt();
		if (_child == null)
			return;
		_child.endElt(elt);
		if (!_child.isFinnish())
			return;

		endPrivateElt(elt);
		_child = null;
	}

	protected abstract void endPrivateElt(DataElt elt) throws SAXException;
}
