/*
 * Error type for this parser that passes its message, plus an optional exit flag, to
 * AlbiErrorDefault and reports the fixed tag <FTPlus>.
 */
package com.draririo.albizia.parser.jackcess.ftplus;

import com.draririo.albizia.api.AlbiErrorDefault;

public class FTPlusException extends AlbiErrorDefault {

	public FTPlusException(String error) {
		super(error);
	}

	public FTPlusException(String error, boolean exit) {
		super(error, exit);
	}

	@Override
	public String getCurrent() {
		return "<FTPlus>";
	}

}
