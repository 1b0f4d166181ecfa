/*
 * Counts the values it adds. Up to 1000 values it gathers the values held in the inherited buffers
 * and computes interpolated quantiles with QuantilizerExcel.quantiles; above that it uses the
 * inherited on-the-fly computation. reset clears the count together with the inherited state.
 */
package com.draririo.albizia.util;

import java.util.ArrayList;

public class QuantilizerMixed1 extends QuantilizerOnTheFly
{
	int _nbrValues = 0;

	public QuantilizerMixed1()
	{
		super(5, 200);
	}

	@Override
	public void reset()
	{
		super.reset();
		_nbrValues = 0;
	}

	@Override
	public void addValue(double value)
	{
		super.addValue(value);
		_nbrValues++;
	}

	@Override
	public double[] computeQuantiles(int nbrQuantiles)
	{
		if (_nbrValues == 0)
			return null;
		if (_nbrValues <= 1000)
		{
			ArrayList<Double> values = new ArrayList<Double>(_nbrValues+1);
			// Only the first _b_number buffers are read, and from each only its first _number
			// slots.
			for (int i = 0; i < _b_number; i++)
			{
				QuantilizerBuffer buffer = _buffers[i];
				for (int j = 0; j < buffer._number; j++)
				{
					values.add(buffer._values[j]);
				}
			}
			return QuantilizerExcel.quantiles(values, nbrQuantiles);
		}
		return super.computeQuantiles(nbrQuantiles);
	}
}
