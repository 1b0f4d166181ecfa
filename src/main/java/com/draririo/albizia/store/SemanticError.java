package com.draririo.albizia.store;

import com.draririo.albizia.api.AlbiErrorDefault;

/** Create a new error class for analysis errors. */
public class SemanticError extends AlbiErrorDefault {

	// current task/objet when the error occured
	String _cur;

	/**
	 * Constructor
	 * @param cur current task name
	 * @param msg error message description
	 * @param warning warning if true, error if false
	 */
	public SemanticError(String cur, String msg, boolean warning) {
		// The parent gets the opposite of warning, so warning=true builds a non-error entry.
		super(msg, !warning);
		_cur = cur;
	}

	@Override
	public String getCurrent() {
		return _cur;
	}

}
