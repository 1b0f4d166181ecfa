package com.draririo.albizia.store;

import com.draririo.albizia.api.AlbiErrorHandler;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * An operation in a selector.
 * Depending on its type, it performs the operation on a given set of arguments,
 * from the first argument to the last one.
 */
class AraliaSelectorOperation extends Selector {

	/**
	 * Type of the operation : union / intersection / difference.
	 */
	enum Type {Union, Intersection, Difference} ;
	
	/** type of the operation. */
	Type _type ;
	
	/** arguments of the operation. */
	List<Selector> _args ;
	
	/**
	 * Instantiates a new aralia selector operation.
	 *
	 * @param type the type
	 * @param args the args
	 */
	AraliaSelectorOperation(Type type, List<Selector> args) {
		_type = type ;
		// Copied so later changes to the caller's list do not affect this operation.
		_args = new ArrayList<Selector>(args) ;
	}


	@Override
	public Set<String> getSelected(Set<String> allSet,Object data, AlbiErrorHandler hError) {
		// With no arguments the result is empty for every type.
		if (_args.size() == 0) { return new LinkedHashSet<String>() ; }
		// The first argument's set is changed in place, so each getSelected must return a fresh
		// set. Left fold: Difference of {x,y,z}, {y}, {z} gives {x}. Every argument is evaluated
		// even after the result becomes empty.
		Set<String> result = _args.get(0).getSelected(allSet,data,hError) ;
		for (int i = 1 ; i < _args.size() ; i ++) {
			Set<String> other = _args.get(i).getSelected(allSet,data,hError) ;
			switch (_type) {
			case Union:
				result.addAll(other) ;
				break;
			case Intersection:
				result.retainAll(other) ;
				break;
			case Difference:
				result.removeAll(other) ;
				break ;
			default:
				break;
			}
		}
		return result ;
	}

}
