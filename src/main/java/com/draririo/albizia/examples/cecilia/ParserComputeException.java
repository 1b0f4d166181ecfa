/*
 * Error entry used by the compute examples that reports "<COMPUTE_PARSER>" as its current context
 * and passes the optional warning flag to its base.
 */
package com.draririo.albizia.examples.cecilia;

import com.draririo.albizia.api.AlbiErrorDefault;

public class ParserComputeException extends AlbiErrorDefault {

	public ParserComputeException(String msg) {
		super(msg);
	}

	public ParserComputeException(String msg, boolean warn) {
		super(msg, warn);
	}

	@Override
	public String getCurrent() {
		return "<COMPUTE_PARSER>";
	}
}
