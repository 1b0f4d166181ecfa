/*
 * Wraps another AlbiError: keeps its message, takes the given error flag, and reports a location
 * made by putting the given prefix before the wrapped error's own getCurrent value.
 */
package com.draririo.albizia.parser.openpsa;

import com.draririo.albizia.api.AlbiError;
import com.draririo.albizia.api.AlbiErrorDefault;

public class DelegateError extends AlbiErrorDefault implements AlbiError {
	String _current;

	public DelegateError(String current, AlbiError error, boolean isError) {
		super(error.getMessag(), isError);
		_current = current + error.getCurrent();
	}

	@Override
	public String getCurrent() {
		return _current;
	}
}
