package com.draririo.albizia.sop;

import java.io.IOException;

/**
 * A cut with its probability. The probability plays no part in equals and compareTo.
 */
public class CutWithProba extends Cut {

	double _proba;

	public CutWithProba(double proba) {
		_proba = proba;
	}

	public double getProba() {
		return _proba;
	}

	/**
	 * Writes "{a, -b}" then a tab and the probability.
	 */
	@Override
	void write(Appendable out) throws IOException {
		super.write(out);
		out.append('\t').append(Double.toString(_proba));
	}
}
