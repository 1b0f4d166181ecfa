package com.draririo.albizia.store;

import com.draririo.albizia.api.AlbiErrorHandler;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * This class represents the element "all".
 *
 * [all]
 * 
 * It is no arguments !
 */
class AraliaSelectorAll extends Selector {

	@Override
	public Set<String> getSelected(Set<String> allSet, Object data, AlbiErrorHandler hError) {
		// Returns a copy, because operation selectors modify their first result in place and must
		// not alter allSet.
		return new LinkedHashSet<String>(allSet) ;
	}

}
