/*
 * Error reported by the Airbus tree parser, which always gives "<Airbus - Tree>" as its location.
 */
package com.draririo.albizia.parser.csv.Airbus;

import com.draririo.albizia.api.AlbiErrorDefault;

public class ParserAirbusError extends AlbiErrorDefault {

	public ParserAirbusError(String msg, boolean isError) {
		super(msg, isError);
	}
	
	@Override
	public String getCurrent() {
		return "<Airbus - Tree>";
	}

}
