/*
 * Registers a house-event definition. startWith reports a duplicate when the id is already in the
 * defines set and is also known as a house event or as a store variable; it then finds or creates
 * the store variable, defaults it to false, and records it in the house-event map and the defines
 * set. A nested constant child then replaces that default through assignDefinition. Other children
 * are handed to the parent handler.
 */
package com.draririo.albizia.parser.openpsa;

import com.draririo.albizia.parser.openpsa.HandlerAbstract.DataElt;
import com.draririo.albizia.Resources;
import com.draririo.albizia.store.Node;

import org.xml.sax.SAXException;

class HandlerEltHouseEvent extends HandlerEltNode
{ ///////////////////////////////////////////////////////////////////////////////////
    // HandlerEltHouseEvent()
    //
    HandlerEltHouseEvent(HandlerOPSA owner) {
        super(owner);
    }// end HandlerEltHouseEvent()
	
	///////////////////////////////////////////////////////////////////////////////////
	public HandlerElement startWith(DataElt elt)
		throws SAXException
	{    
        String dataName = getIDName(elt.getAttrs());
	
        boolean alreadyDefine;
        Node node;
        
        node = getHEvts().get(dataName);
        // Either duplicate check fires only when the id is also in the defines set, so a name
        // first seen as a reference is not reported here.
        alreadyDefine = getDefines().contains(dataName);
        if ( node != null && alreadyDefine ) {
            error(Resources.formatMsg("OPSA_BEVT_ALREADY_DEFINE", dataName));
        }// end if (...
        
        node = getStore().getVariables().get(dataName);
        if ( node != null && alreadyDefine ) {
            // la variable existe deja 
            error(Resources.formatMsg("OPSA_EVENT_ALREADY_DEFINE", dataName));
        }// end if (...
        
        node = getStore().findOrCreateVariable(dataName);
        // <house-event id="evt"> par defaut FALSE
        getStore().assignDefinition(node, getStore().createFalse());
        getHEvts().put(dataName, node);
        getDefines().add(dataName);

	    _node = node;

		return this; // on attend la suite
	}// end startWith()
	
	protected void startPrivateElt(DataElt elt)
		throws SAXException
	{    
	    final String eltName = elt.getName();

	    if ( "constant".equals(eltName) ) {
	        //				<constant value="bool" />
	        boolean value = elt.getBoolAttribut("value");
	        Node child = value ? getStore().createTrue() : getStore().createFalse();
	        // Because this override ignores the store's boolean result, a constant child simply
	        // overwrites the false default.
	        assignDefinition(_node, child);
	    }
	    else {
	        super.startPrivateElt(elt);
	    }// end if (...
	}// end startPrivateElt()

	///////////////////////////////////////////////////////////////////////////////////
	protected void endPrivateElt(DataElt elt)
		throws SAXException
	{
	    super.endPrivateElt(elt);
	}// end endPrivateElt()

	protected void assignDefinition(Node father, Node child)	{
	    getStore().assignDefinition(father, child);	    
	}// end assignDefinition()
}// end HandlerEltHouseEvent
