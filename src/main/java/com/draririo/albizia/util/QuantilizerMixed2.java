/*
 * Stores raw values as QuantilizerExcel does until their count reaches a limit. At that point it
 * copies them into a QuantilizerOnTheFly, and all later values and quantile queries go to that
 * delegate. reset drops the delegate, so collection starts again in the raw list.
 */
package com.draririo.albizia.util;

public class QuantilizerMixed2 extends QuantilizerExcel
{
	int _nbrSupposedQuantiles = 200;
	int _nbrLimiteGrowth = 1000;
	QuantilizerOnTheFly _delegateGrowth = null;

	public QuantilizerMixed2(int nbrSupposedQuantiles)
	{
		_nbrSupposedQuantiles = nbrSupposedQuantiles;
		// The limit is the larger of 1000 and ten times the expected quantile count; for example,
		// 200 gives 2000.
		if (_nbrSupposedQuantiles * 10 > _nbrLimiteGrowth)
			_nbrLimiteGrowth = _nbrSupposedQuantiles * 10;
	}

	@Override
	public void reset()
	{
		super.reset();
		_delegateGrowth = null;
	}

	@Override
	public void addValue(double value)
	{
		if (_delegateGrowth != null)
		{
			_delegateGrowth.addValue(value);
		}
		else
		{
			super.addValue(value);
			int size = _values.size();
			if (size >= _nbrLimiteGrowth)
			{
				// The delegate gets min(expected, 5) and twice the expected count. The raw list is
				// kept but no longer grows.
				_delegateGrowth = new QuantilizerOnTheFly((_nbrSupposedQuantiles < 5 ? _nbrSupposedQuantiles
				        : 5), 2 * _nbrSupposedQuantiles);
				for (int i = 0; i < size; i++)
					_delegateGrowth.addValue(_values.get(i));
			}
		}
	}

	@Override
	public double[] computeQuantiles(int nbrQuantiles)
	{
		if (_delegateGrowth != null)
			return _delegateGrowth.computeQuantiles(nbrQuantiles);
		else
			return super.computeQuantiles(nbrQuantiles);
	}
}
