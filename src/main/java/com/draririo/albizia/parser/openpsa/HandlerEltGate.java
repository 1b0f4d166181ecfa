package com.draririo.albizia.parser.openpsa;

import com.draririo.albizia.parser.openpsa.HandlerAbstract.DataElt;
import com.draririo.albizia.Resources;
import com.draririo.albizia.store.Node;

import org.xml.sax.SAXException;

/**
 * Handles a gate definition. The gate's name is registered as a variable, and its single formula
 * child becomes the gate's definition.
 */
class HandlerEltGate extends HandlerEltNode
{ ///////////////////////////////////////////////////////////////////////////////////
    // HandlerEltGate()
    //
    HandlerEltGate(HandlerOPSA owner) {
        super(owner);

        // One formula handler is made per gate handler and then reused. Its startWith resets the
        // collected operands each time.
        _hFormula = getFactory().createHEltFormula();
    }// end HandlerEltGate()

	HandlerEltFormula _hFormula;
	
	///////////////////////////////////////////////////////////////////////////////////
	public HandlerElement startWith(DataElt elt)
		throws SAXException
	{	    
	    String dataName = getIDName(elt.getAttrs());

        boolean alreadyDefine;
        Node node;
        
        node = getGates().get(dataName);
        alreadyDefine = getDefines().contains(dataName);
        // A duplicate is reported only when the name is already in the defines set. A name that is
        // only referenced, or only present among gates or variables, is reused through
        // findOrCreateVariable.
        if ( node != null && alreadyDefine ) {
            error(Resources.formatMsg("OPSA_BEVT_ALREADY_DEFINE", dataName));
        }// end if (...

        node = getStore().getVariables().get(dataName);
        if ( node != null && alreadyDefine ) {
            // la variable existe deja 
            error(Resources.formatMsg("OPSA_EVENT_ALREADY_DEFINE", dataName));
        }// end if (...
        
        node = getStore().findOrCreateVariable(dataName);
        getGates().put(dataName, node);
        getDefines().add(dataName);

	    _node = node;

		return this; // on attend la suite
	}// end startWith()
	
	protected void startPrivateElt(DataElt elt)
		throws SAXException
	{    
	    final String eltName = elt.getName();

	    if ( _hFormula.isKeywordFormula(eltName) ) {
	        // traitement du fils gere autonomement
	        _hFormula.startWith(elt);
	        // endPrivateElt recognises the formula child by identity with _hFormula.
	        _child = _hFormula; 
	    }
	    else {
	        super.startPrivateElt(elt);
	    }// end if (...
	}// end startPrivateElt()

	///////////////////////////////////////////////////////////////////////////////////
	protected void endPrivateElt(DataElt elt)
		throws SAXException
	{
	    if ( _child == _hFormula ) {
	        // gate child = la formule de ce noeud
	        assignDefinition(_node, _hFormula.getFormula());
	    }
	    else {
	        super.endPrivateElt(elt);
	    }// end if (...
	}// end endPrivateElt()

	protected void assignDefinition(Node father, Node child)
	throws SAXException	
	{
		// on n'ecrase pas les definitions existantes !!
	    if ( father.getChildrenNumber() == 0 ) {
			if (  !getStore().assignDefinition(father, child ) ) {
		        error(Resources.formatMsg("MSG_CIRCULAR_DEFINITION", father.getName())); 
			}
		}// end if (...
	}// end assignDefinition()
} // end HandlerEltGate
