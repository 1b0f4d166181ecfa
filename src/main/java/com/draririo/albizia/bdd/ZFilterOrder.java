/*
 * Limits products to a maximum number of literals by counting pushes minus pops along the current
 * path.
 */
package com.draririo.albizia.bdd;

import com.draririo.albizia.api.AlbiBDD;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiZFilter;

import java.io.IOException;

/**
 *  Filter order using by AlbiZBDD.generateOrders(AlbiNode, AlbiZFilter...)
 */
public class ZFilterOrder implements AlbiZFilter
{
	/**
	 * Both flags are set true and never changed here, so every literal counts, positive or
	 * negative.
	 */
	int _curOrder;
	int _maxOrder;
	boolean _bPositif;
	boolean _bNegatif;

	public ZFilterOrder(int maxOrder)
	{
		_maxOrder =maxOrder;
		_bPositif=true;
		_bNegatif=true;
		_curOrder=0;
	}

	@Override
	public void prepare(AlbiNode root, AlbiBDD bdd)
	{
		//no operation
	}

	@Override
	public boolean checkCurrent()
	{
		// With maxOrder 2, a third push makes _curOrder 3 and the branch is rejected; popping back
		// restores 2.
		return (_curOrder <= _maxOrder) ? true: false;
	}

	@Override
	public boolean checkFinal()
			throws IOException
	{
		return (_curOrder <= _maxOrder) ? true: false;
	}

	@Override
	public void popLiteral(AlbiNode node, boolean positif)
	{
		if(positif)
		{
			if(_bPositif==true)
			{
				_curOrder--;
			}
		}
		else if(_bNegatif==true)
		{
			_curOrder--;
		}
	}

	@Override
	public void pushLiteral(AlbiNode node, boolean positif)
	{
		if(positif)
		{
			if(_bPositif==true)
			{
				_curOrder++;
			}
		}
		else if(_bNegatif==true)
		{
			_curOrder++;
		}
	}

}
