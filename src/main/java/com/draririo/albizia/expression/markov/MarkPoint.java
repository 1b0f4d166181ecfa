/*
 * Holds two package-visible double values, set together by the package-private constructor.
 */
package com.draririo.albizia.expression.markov;

public class MarkPoint
{
	double _pr;
	double _ufi;

	MarkPoint(final double _pr, final double _ufi)
	{
		this._pr = _pr;
		this._ufi = _ufi;
	}
}
