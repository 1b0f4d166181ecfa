/*
 * Collects values and splits the range between the smallest and largest into a fixed number of
 * equal-width intervals, counting the values that fall in each. min, max, median and the histogram
 * all call sort() before reading the list. computeHistogram also fills _sum, which getMeanValue
 * reads, so the mean reflects the values as of the last histogram.
 */
package com.draririo.albizia.util;

import java.util.ArrayList;
import java.util.Collections;

public class HistogramizerFixStep implements AlbiHistogramizer
{
	ArrayList<Double> _values = new ArrayList<Double>();
	boolean _isSorted = false;
	int _nbrStep;
	double _sum;

	public HistogramizerFixStep(int nbrStep)
	{
		// Fewer than two steps is raised to two when assertions are off.
		assert nbrStep >= 2;
		if (nbrStep < 2)
			nbrStep = 2;
		_nbrStep = nbrStep;
	}

	@Override
	public void addValue(double value)
	{
		_values.add(value);
		_isSorted = false;
	}

	@Override
	public void reset()
	{
		_values.clear();
	}

	protected void sort()
	{
		if (_isSorted)
			return;
		Collections.sort(_values);
	}

	/**
	 * Each interval excludes its begin and includes its end; computeHistogram makes the first one
	 * include its begin as well.
	 */
	class Interval implements AlbiIntervalHistogram
	{
		long _value;
		double _begin;
		double _end;
		boolean _bBegin;
		boolean _bEnd;

		Interval(double begin, double end)
		{
			_begin = begin;
			_end = end;
			_bBegin = false;
			_bEnd = true;
			_value = 0;
		}

		@Override
		public double getValue()
		{
			return _value;
		}

		@Override
		public double getBegin()
		{
			return _begin;
		}

		@Override
		public boolean isIncludedBegin()
		{
			return _bBegin;
		}

		@Override
		public double getEnd()
		{
			return _end;
		}

		@Override
		public boolean isIncludedEnd()
		{
			return _bEnd;
		}
	}

	@Override
	public AlbiIntervalHistogram[] computeHistogram()
	{
		if (_nbrStep <= 0 || _values.size() == 0)
			return null;

		Interval result[] = new Interval[_nbrStep];

		sort();

		double min = getMinValue();
		double max = getMaxValue();
		// Example: min 0, max 10 and 5 steps give step 2 and intervals [0,2], (2,4], ... (8,10].
		double step = (max - min) / _nbrStep;

		for (int i = 0; i < _nbrStep; i++)
		{
			result[i] = new Interval(min, min + step);
			if (i == 0)
				result[i]._bBegin = true;
			// The last end is pinned to max so that rounding in the repeated min += step cannot
			// leave the largest value outside every interval.
			if (i == _nbrStep - 1)
				result[i]._end = max;
			min += step;
		}

		int idx = 0;
		_sum = 0;

		Interval current = result[idx];

		for (int i = 0; i < _values.size(); i++)
		{
			double value = _values.get(i);
			_sum += value;
			// The values are sorted, so the cursor only moves forward. A value exactly on a
			// boundary, such as 2.0 above, counts in the lower interval.
			while (value > current._end)
			{
				idx++;
				current = result[idx];
			}
			current._value++;
		}
		return result;
	}

	@Override
	public double getMaxValue()
	{
		if (_values.size() == 0)
			return Double.NaN;
		sort();
		return _values.get(_values.size() - 1);
	}

	@Override
	public double getMinValue()
	{
		if (_values.size() == 0)
			return Double.NaN;
		sort();
		return _values.get(0);
	}

	public double getMeanValue()
	{
		return _sum / _values.size();
	}

	/**
	 * For an even size the two middle values are averaged; size 4 uses indices 1 and 2.
	 */
	public double getMedianeValue()
	{
		int size = _values.size();
		if (size == 0)
			return Double.NaN;
		sort();
		if (size == 1)
			return _values.get(0);
		else if (size % 2 == 0)
			return (_values.get((size - 1) / 2) + _values.get(size / 2)) / 2;
		else
			return _values.get((size - 1) / 2);
	}

}
