package com.draririo.albizia.parser.openpsa;

import com.draririo.albizia.parser.openpsa.HandlerAbstract.DataElt;
import com.draririo.albizia.parser.ConstantOPSA;

import java.util.LinkedHashMap;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * Base handler for elements that accept "attributes" and "label" children. setLabel and
 * setAttributes do nothing unless a subclass overrides them.
 */
abstract class HandlerEltWithAttributes extends HandlerEltDefaultOPSA implements
		ConstantOPSA {
	public HandlerEltWithAttributes(HandlerOPSA owner) {
		super(owner);
	}

	/* Called when an HandlerFinnish <element> is started. */
	@Override
	protected void startPrivateElt(DataElt elt) throws SAXException {
		String eltName = elt.getName();

		if ("attributes".equals(eltName)) {
			_child = new HandlerEltAttributes();
		} else if ("label".equals(eltName)) {
			_child = new HandlerEltLabel();
		} else {
			treatUnknowElement(eltName);
		}
	}

	/* Called when an HandlerFinnish </element> is ended. */
	@Override
	protected void endPrivateElt(DataElt elt) throws SAXException {
		// child could be an HandlerEltExpression
		String eltName = elt.getName();
		// A result is delivered only when both the element name and the child handler type match.
		// A child of another type under the same name is left alone.
		if ("attributes".equals(eltName)
				&& _child instanceof HandlerEltAttributes) {
			setAttributes(((HandlerEltAttributes) _child)._attrs);
		} else if ("label".equals(eltName) && _child instanceof HandlerEltLabel) {
			setLabel(((HandlerEltLabel) _child)._label);
		}
	}

	protected void setLabel(String label) {
	}

	protected void setAttributes(Map<String, String> attrs) throws SAXException {
	}

	/* Handle "attributes" subelement. */
	class HandlerEltAttributes extends HandlerEltFinnish {
		/* The generated attribute map. */
		Map<String, String> _attrs = new LinkedHashMap<>();

		/* Called when an HandlerFinnish <element> is started. */
		public void startElt(DataElt elt) throws SAXException {
			startElt();
			if ("attribute".equals(elt.getName())) {
				String name = elt.getAttribut("name");
				String value = elt.getAttribut("value");
				// LinkedHashMap keeps document order. A repeated name overwrites the earlier value
				// but keeps its first position.
				_attrs.put(name, value);
			} else
				HandlerEltWithAttributes.this.treatUnknowElement(elt.getName());
		}

		/* Called when an HandlerFinnish </element> is ended. */
		public void endElt(DataElt elt) throws SAXException {
			endElt();
		}

		@Override
		public HandlerElement startWith(DataElt attrs) {
			return this;
		}
	}

	/* Handle "label" subelement. */
	class HandlerEltLabel implements HandlerElement {
		/* The generated label. */
		String _label;

		/* Called when an HandlerFinnish <element> is started. */
		public void startElt(DataElt elt) throws SAXException {
			// A label holds text only, so any nested element is reported as unknown.
			HandlerEltWithAttributes.this.treatUnknowElement(elt.getName());
		}

		/* Called when an HandlerFinnish </element> is ended. */
		public void endElt(DataElt elt) throws SAXException {
			// Collect the characters into the label.
			_label = elt.getChars();
		}

		/* Is the state the final one ? */
		public boolean isFinnish() {
			// A label is complete as soon as its end tag is seen, so the parent can read _label
			// right away.
			return true;
		}

		@Override
		public HandlerElement startWith(DataElt attrs) {
			return this;
		}
	}

}
