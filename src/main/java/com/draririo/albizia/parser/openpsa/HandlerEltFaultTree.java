/*
 * Handles the body of a fault-tree element by creating a dedicated child handler from the factory
 * for each parameter, gate, house event, basic event and CCF group definition. Component
 * definitions get no handler, and any other name is passed to the parent handler.
 */
package com.draririo.albizia.parser.openpsa;

import org.xml.sax.SAXException;

class HandlerEltFaultTree extends HandlerEltWithAttributes
{
	HandlerEltFaultTree(HandlerOPSA owner)
	{
		super(owner);
	}
	@Override
	public HandlerElement startWith(HandlerAbstract.DataElt elt)
	{
		// Nothing is set up on start; the handler simply returns itself.
		return this;
	}
	@Override
	protected void startPrivateElt(HandlerAbstract.DataElt elt) throws SAXException
	{
		String eltName = elt.getName();
		if("define-component".equals(eltName))
		{
			// component definitions are ignored
			return;
		}
		if("define-parameter".equals(eltName))
		{
			_child = getFactory().createHEltParameter().startWith(elt);
			return;
		}
		if("define-gate".equals(eltName))
		{
			_child = getFactory().createHEltGate().startWith(elt);
			return;
		}
		if("define-house-event".equals(eltName))
		{
			_child = getFactory().createHEltHouseEvent().startWith(elt);
			return;
		}
		if("define-basic-event".equals(eltName))
		{
			_child = getFactory().createHEltBasicEvent().startWith(elt);
			return;
		}
		if("define-CCF-group".equals(eltName))
		{
			_child = getFactory().createHEltCCF().startWith(elt);
			return;
		}
		super.startPrivateElt(elt);
	}
}
