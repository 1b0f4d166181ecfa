/*
 * Base for handlers that build a store Node. The label and each attribute read by the shared label
 * and attributes subelements are written straight onto _node, so a subclass must set _node before
 * those subelements end.
 */
package com.draririo.albizia.parser.openpsa;

import com.draririo.albizia.store.Node;

import java.util.Map;

import org.xml.sax.SAXException;

abstract class HandlerEltNode extends HandlerEltWithAttributes {
	Node _node;

	HandlerEltNode(HandlerOPSA owner) {
		super(owner);
	}


	@Override
	protected void setLabel(String label) {
		// set the label
		_node.setLabel(label);
	}
	
	@Override
	protected void setAttributes(Map<String, String> attrs) throws SAXException {
	    // Set attributes
	    for (Map.Entry<String, String> entry : attrs.entrySet()) {
	    	putAttribute(entry.getKey(),entry.getValue());
	    }
	 }

	/* Set a single attribute. */
	protected void putAttribute(String name, String value) throws SAXException {
		_node.addAttribute(name, value);
	}
	


}
