/*
 * Dispatches the top-level children of an OPSA model file to specialised handlers. Fault trees and
 * components go to the fault-tree handler, CCF groups go to the CCF handler, and label and
 * attributes go to the shared base handling. Only one define-fault-tree is accepted, and its name
 * is kept in _strFaultTree for the message shown on a second one.
 */
package com.draririo.albizia.parser.openpsa;

import com.draririo.albizia.parser.openpsa.HandlerAbstract.DataElt;
import com.draririo.albizia.Resources;

import org.xml.sax.SAXException;

class HandlerEltRoot extends HandlerEltWithAttributes {
	String _strFaultTree; 
	HandlerEltRoot(HandlerOPSA owner) {
		super(owner);
		_strFaultTree=null;
	}
	
	@Override
	public HandlerElement startWith(DataElt attrs) throws SAXException {
		return this;
	}

	@Override
	protected void startPrivateElt(DataElt elt) throws SAXException {
		String eltName = elt.getName();
		if ("opsa-mef".equals(eltName)) {
			// nothing
		} else if ("define-fault-tree".equals(eltName)) {
			if(_strFaultTree!=null){
				error(Resources.formatMsg("OPSA_FAULTTREE_ONLY_ONE",_strFaultTree));
			}else _strFaultTree=getIDName(elt.getAttrs());
			_child = getFactory().createHEltFaultTree().startWith(elt);
		} else if ("define-component".equals(eltName)) {
			String name=getIDName(elt.getAttrs());
			// When isPrivateRole is true, the component's name is pushed onto the shared path
			// stack before the fault-tree handler starts on it.
			if(isPrivateRole(elt.getAttrs()))
				getPaths().push(name);
			_child = getFactory().createHEltFaultTree().startWith(elt);
		} else if ("define-CCF-group".equals(eltName)){
			_child = getFactory().createHEltCCF().startWith(elt);
		} else {
			super.startPrivateElt(elt);
		}
	}

}
