/*
 * Counts nested start and end events so a handler can tell when its own element has closed:
 * isFinnish turns true once endElt has been called one more time than startElt since reset.
 */
package com.draririo.albizia.parser.openpsa;

abstract class HandlerEltFinnish implements HandlerElement
{
	int _cpt = 0;
	public void startElt()
	{
		_cpt++;
	}
	public void endElt()
	{
		_cpt--;
	}
	@Override
	public boolean isFinnish()
	{
		return _cpt < 0;
	}
	protected void reset()
	{
		_cpt = 0;
	}
}
