/*
 * Rejects products whose probability falls below a minimum. That probability is the product, over
 * each literal, of its value or its complement.
 */
package com.draririo.albizia.bdd;

import com.draririo.albizia.api.AlbiBDD;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiZFilter;

import java.io.IOException;
import java.util.ArrayList;

/**
 *  Filter probability using by AlbiZBDD.generateProducts(AlbiNode, AlbiZFilter, AlbiZFilter...)
 */
public class ZFilterProbability implements AlbiZFilter
{
	ArrayList<Double> _stackProbability;
	double _curProbability;
	double _minProbability;

	public ZFilterProbability(double minProba)
	{
		_minProbability=minProba;
		_stackProbability=new ArrayList<Double>();
		_curProbability=1.;
	}

	@Override
	public void prepare(AlbiNode root, AlbiBDD bdd)
	{
		//no operation
	}

	@Override
	public boolean checkCurrent()
	{
		if(_curProbability >= _minProbability) 
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean checkFinal() 
			throws IOException
	{
		return ((_curProbability >= _minProbability)? true: false);
	}

	@Override
	public void popLiteral(AlbiNode node, boolean positif)
	{
		// Restores the saved value instead of dividing, which stays exact and still works when a
		// factor is zero. A pop without a matching push throws.
		_curProbability=_stackProbability.remove(_stackProbability.size()-1);
	}

	@Override
	public void pushLiteral(AlbiNode node, boolean positif)
	{
		_stackProbability.add(_curProbability);
		if(positif)
		{
			// With minimum 0.01: a at 0.1 gives 0.1; negative b at 0.8 gives 0.02, accepted; c at
			// 0.3 gives 0.006, rejected.
			_curProbability*=node.getDistribution().getValue();
		}
		else
		{
			_curProbability*=1.-node.getDistribution().getValue();
		}
	}

}
