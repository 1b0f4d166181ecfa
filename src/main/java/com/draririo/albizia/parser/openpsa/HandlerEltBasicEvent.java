/*
 * Handles a basic-event definition. startWith resolves the name to a store variable, registers it
 * in the owner's basic-event map and defined-name set, and reports a redefinition. Nested
 * expression elements go to an expression handler, and its result becomes the event's distribution
 * once it finishes.
 */
package com.draririo.albizia.parser.openpsa;

import com.draririo.albizia.Resources;
import com.draririo.albizia.expression.Expression;
import com.draririo.albizia.parser.openpsa.HandlerAbstract.DataElt;
import com.draririo.albizia.store.Node;

import org.xml.sax.SAXException;

class HandlerEltBasicEvent extends HandlerEltNode {
	HandlerEltExpression _hExpr;;

	HandlerEltBasicEvent(HandlerOPSA owner) {
		super(owner);
		_hExpr = getFactory().createHEltExpression();
	}

	@Override
	public HandlerElement startWith(DataElt elt) throws SAXException {
		String dataName = getIDName(elt.getAttrs());
		Node node = getBEvts().get(dataName);
		boolean alreadyDefine = getDefines().contains(dataName);
		// Only a name already in the defined set counts as a duplicate. A reference made earlier
		// through createVariable puts the name in the map but not in the set, so a later
		// definition is accepted.
		if (node != null && alreadyDefine) {
			error(Resources.formatMsg("OPSA_BEVT_ALREADY_DEFINE", dataName));
		}
		node = getStore().getVariables().get(dataName);
		if (node != null && alreadyDefine) {
			error(Resources.formatMsg("OPSA_EVENT_ALREADY_DEFINE", dataName));
		}
		node = getStore().findOrCreateVariable(dataName);
		getBEvts().put(dataName, node);
		getDefines().add(dataName);
		_node = node;
		return this;
	}

	@Override
	protected void startPrivateElt(DataElt elt) throws SAXException {
		String eltName = elt.getName();
		if ("distribution".equals(eltName)) {
			// do nothing
		} else if (_hExpr.isKeywordExpression(eltName)) {
			_hExpr.startWith(elt);
			_child = _hExpr;
		} else {
			super.startPrivateElt(elt);
		}
	}

	@Override
	protected void endPrivateElt(DataElt elt) throws SAXException {
		// The identity check picks out the expression child; any other child is finished by the
		// superclass.
		if (_child == _hExpr) {
			setDistribution(_node, _hExpr.getExpression());
		} else {
			super.endPrivateElt(elt);
		}
	}

	protected void setDistribution(Node event, Expression distrib) {
		event.setDistribution(distrib);
	}
}
