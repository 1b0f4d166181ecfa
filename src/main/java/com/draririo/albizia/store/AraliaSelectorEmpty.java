package com.draririo.albizia.store;

import com.draririo.albizia.api.AlbiErrorHandler;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The Class AraliaSelectorEmpty is used in the case of an empty selector.
 */
class AraliaSelectorEmpty extends Selector {
	
	@Override
	public Set<String> getSelected(Set<String> allSet, Object data, AlbiErrorHandler hError) {
		// A new mutable set on each call, because operation selectors may add to it.
		return new LinkedHashSet<String>() ;
	}

}
