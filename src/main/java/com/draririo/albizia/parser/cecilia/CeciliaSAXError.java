/*
 * Cecilia parse error whose getCurrent label embeds the source line, built once at construction.
 */
package com.draririo.albizia.parser.cecilia;

import com.draririo.albizia.api.AlbiErrorDefault;

public class CeciliaSAXError extends AlbiErrorDefault {

	String _current;

	public CeciliaSAXError(final String msg, final int line) {
		super(msg);
		initCurrent(line);
	}

	public CeciliaSAXError(final String msg, final int line, final boolean isError) {
		super(msg, isError);
		initCurrent(line);
	}

	private void initCurrent(final int line) {
		if (line >= 0)
			_current = "<CECILIA line=" + line + ">";
		else
			_current = "<CECILIA>";
	}

	@Override
	public String getCurrent() {
		return _current;
	}
}
