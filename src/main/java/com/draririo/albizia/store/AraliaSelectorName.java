package com.draririo.albizia.store;

import com.draririo.albizia.api.AlbiErrorHandler;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The Class AraliaSelectorName is used to handle the selector with an id/name.
 * 
 * "blabla"
 */
class AraliaSelectorName extends Selector {
	
	/** name of the selector */
	String _name ;
	
	/**
	 * Instantiates a new aralia selector name.
	 *
	 * @param name the name
	 */
	AraliaSelectorName(String name) {
		_name = name ;
	}

	@Override
	public Set<String> getSelected(Set<String> allSet, Object data, AlbiErrorHandler hError) {
		Set<String> result = new LinkedHashSet<String>() ;
		// An unknown name is reported to hError and gives an empty set, so evaluation goes on and
		// further errors can still be collected.
		if (allSet.contains(_name)) { result.add(_name) ;}
		else {
			hError.addError(new SemanticError(_name, "Selector with name unknown", true)) ;
		}
		return result ;
	}

}
