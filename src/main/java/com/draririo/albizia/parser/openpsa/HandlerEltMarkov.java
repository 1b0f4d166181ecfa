/*
 * Records a Markov chain definition. startWith rejects an id already present in the owner's Markov
 * map or in the store, then creates a MarkStore registered in both and kept as _markov for the
 * rest of the element. The element's label and attributes are copied onto that MarkStore. Property
 * children are registered directly; graph, matrix and sheduler children each get their own handler
 * that shares the same MarkStore and is kept in _child to receive the following events; any other
 * element goes to the parent handler.
 */
package com.draririo.albizia.parser.openpsa;

import com.draririo.albizia.parser.openpsa.HandlerAbstract.DataElt;
import com.draririo.albizia.Resources;
import com.draririo.albizia.markov.MarkProperty;
import com.draririo.albizia.markov.MarkStore;
import com.draririo.albizia.parser.ConstantOPSAlbizia;

import java.util.Map;

import org.xml.sax.SAXException;

/**
 * Enregistrement de la d\u00E9finition d'une cha\u00EEne de Markov
 */
class HandlerEltMarkov extends HandlerEltWithAttributes
    implements ConstantOPSAlbizia
{ ///////////////////////////////////////////////////////////////////////////////////
    // HandlerEltMarkov()
    //
    HandlerEltMarkov(HandlerOPSAlbizia owner) {
        super(owner); 
        _owner = owner;
    }// end HandlerEltMarkov()
    
    HandlerOPSAlbizia _owner;
        
    MarkStore _markov; 
    
	///////////////////////////////////////////////////////////////////////////////////
	public HandlerElement startWith(DataElt elt)
		throws SAXException
	{	    
	    String dataName = getIDName(elt.getAttrs());
	
        MarkStore store;

        // The id is checked in two registries, the owner's map and the store, and a match in
        // either is an error.
        store = _owner.getMarkovs().get(dataName);
        if ( store != null ) {
            error(Resources.formatMsg("OPSAEXT_MARKOV_ALREADY_DEFINE", dataName));
        }// end if (...

        store = getStore().getMarkov(dataName);
        if ( store != null ) {
            error(Resources.formatMsg("OPSAEXT_MARKOV_ALREADY_DEFINE", dataName));
        }// end if (...

        store = new MarkStore(dataName);
        // ajout
        _owner.getMarkovs().put(dataName, store);
        getStore().setMarkov(dataName, store);
	
	    _markov = store;
	   
		return this; // on attend la suite
	}// end startWith()
	
	@Override
	protected void setLabel(String label) {
	    // This uses _markov, so it must run after startWith has created it.
	    _markov.setLabel(label);
	}// end setLabel()
	
	protected void setAttributes(Map<String, String> attrs) {
	    for ( Map.Entry<String, String> entry : attrs.entrySet() ) {
	        _markov.addAttribute(entry.getKey(), entry.getValue());
	    }// end for (...
 	}// end setAttributes()
	
	protected void startPrivateElt(DataElt elt)
		throws SAXException
	{    
	    final String eltName = elt.getName();

	    if ( "property".equals(eltName) ) {
	        // enregistrement de la propri\u00E9t\u00E9 non custom 
	        
	        String propName = getIDName(elt.getAttrs());
	            
	        // Property names are unique within one chain, and a repeated name is reported.
	        if ( _markov.findProperty(propName) != null ) {
	            error(Resources.formatMsg("OPSAEXT_MARKOV_PROPERTY_ALREADY_DEFINE", propName));
	        }// end if (...
	        
	        // When the default attribute is absent, the value stays 0.0.
	        double propDefault = 0.0;
	        if ( elt.getAttrs().get("default") != null ) {
	        	propDefault = elt.getFloatAttribut("default");
	        }// end if (...
	        
	        // The type defaults to RESULT. The text is uppercased before valueOf, so "result"
	        // matches RESULT, and an unknown name's IllegalArgumentException becomes a parse
	        // error.
	        MarkProperty.Type propType = MarkProperty.Type.RESULT;
	        if ( elt.getAttrs().get("type") != null ) {
	            String type = elt.getAttrs().get("type").toString().toUpperCase(); 
	            try {
	                propType = MarkProperty.Type.valueOf(type);
	            }
	            catch ( IllegalArgumentException e ) {
	                error(Resources.formatMsg("OPSAEXT_MARKOV_PROPERTY_UNKNOWN_TYPE", type));
	            }// end try
	        }// end if (...
	        
	        _markov.addProperty(propName, propType, propDefault);
	        
	        // on attend la suite
	    }
	    else if ( "graph".equals(eltName) ) {
	        // The child handler receives this chain's MarkStore, so the graph it builds is added
	        // to this chain.
	        _child = new HandlerEltMarkovGraph(_owner, _markov).startWith(elt);
	    }// end if (...
	    else if ( "matrix".equals(eltName) ) {
	        _child = new HandlerEltMarkovMatrix(_owner, _markov).startWith(elt);
	    }// end if (...
	    else if ( "sheduler".equals(eltName) ) {
	        // The element name is matched exactly as written here.
	        _child = new HandlerEltMarkovSheduler(_owner, _markov).startWith(elt);
	    }// end if (...
	    else {
	        // appel de la super classe => traitement courant g\u00E9r\u00E9 
	        super.startPrivateElt(elt);
	    }// end if (...
	}// end startPrivateElt()

	///////////////////////////////////////////////////////////////////////////////////
	protected void endPrivateElt(DataElt elt)
		throws SAXException
	{
	    super.endPrivateElt(elt);
	}// end endPrivateElt()

}// end HandlerEltMarkov
