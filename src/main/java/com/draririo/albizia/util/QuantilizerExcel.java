/*
 * Keeps every value and computes quantiles exactly, by sorting and interpolating linearly between
 * neighbouring ranks. The static quantiles method is shared with QuantilizerMixed1.
 */
package com.draririo.albizia.util;

import java.util.ArrayList;
import java.util.Collections;

public class QuantilizerExcel implements AlbiQuantilizer
{
	ArrayList<Double> _values = new ArrayList<Double>();

	@Override
	public void addValue(double value)
	{
		_values.add(value);
	}

	/**
	 * Returns nbrQuantiles+1 cut points, with the minimum first and the maximum last. The list
	 * passed in is sorted in place. Example: values 10, 20, 30, 40 with nbrQuantiles 2 give f =
	 * 3*0.5+1 = 2.5 and j = 2, so the middle cut is 20 + (30-20)*0.5 = 25.
	 */
	static double[] quantiles(ArrayList<Double> values, int nbrQuantiles)
	{
		int size = values.size();
		if (size == 0)
			return null;
		double results[] = new double[nbrQuantiles + 1];

		Collections.sort(values);

		results[0] = values.get(0);
		for (int k = 1; k < nbrQuantiles; k++)
		{
			double p = ((double) k) / nbrQuantiles;
			double f = (size - 1) * p + 1;
			int j = (int) Math.floor(f);
			// with a single value there is no upper neighbour to interpolate with
			double next = j < size ? values.get(j) : values.get(j - 1);
			results[k] = values.get(j - 1) + (next - values.get(j - 1)) * (f - j);
		}
		results[nbrQuantiles] = values.get(size - 1);
		return results;
	}

	@Override
	public double[] computeQuantiles(int nbrQuantiles)
	{
		return quantiles(_values, nbrQuantiles);
	}

	@Override
	public void reset()
	{
		_values.clear();
	}

}
