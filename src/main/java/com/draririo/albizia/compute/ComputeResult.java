/*
 * Walks computed results along ordered dimensions, Time plus those subclasses add, and feeds them
 * to a handler as nested elements with one value per innermost combination. Each dimension writes
 * its position into its own fixed slot of a shared index array, which getResult turns into one
 * ResultMagn. Before display, computeTimeValues adds the running sum, mean, minimum and maximum
 * over time that the handler asks for. It records in _resultMask what is already stored, so later
 * displays compute only new statistics. A ProxyResultMagn then maps each statistic to its slot.
 */
package com.draririo.albizia.compute;

import com.draririo.albizia.api.AlbiResultHandler;
import com.draririo.albizia.api.AlbiResultHandler.Displayable;
import com.draririo.albizia.api.AlbiResultMagn;
import com.draririo.albizia.util.AlbiQuantilizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class ComputeResult extends Compute {
	protected ResultMagn[] _results;
	/**
	 * Bits of the statistics stored in every result's _optsValue; slots follow Displayable enum
	 * order.
	 */
	protected int _resultMask; // last one computed
	protected abstract ResultMagn getResult(int[] indexes);
	protected static final int IDX_TIME = 0;
	/**
	 * Unknown names give null; subclasses extend this mapping.
	 */
	protected Foreachable createForeachable(String key) {
		if (key.equals("Time")) {
			return new ForeachTime();
		} else {
			return null;
		}
	}
	protected interface Foreachable  {
		/** return the key of the parameter. */
		String getKey();
		/** return the parameter value at the position idx. */
		Object getParamAt(int idx);
		/** return the number of possibilities */
		int size();
		void first(int[] indexes);
		/** go to next possibility. */
		void next(int[] indexes);
	}
	protected class ForeachTime implements Foreachable {
		ArrayList<Double> _ltimes;
		ForeachTime() {
			// Position i of this dimension is the i-th time in iteration order.
			_ltimes = new ArrayList<Double>(_times);
		}
		@Override
		public String getKey() {
			return "Time";
		}
		@Override
		public Object getParamAt(int idx) {
			return _ltimes.get(idx);
		}
		@Override
		public int size() {
			return _ltimes.size();
		}
		@Override
		public void first(int[] indexes) {
			indexes[IDX_TIME] = 0;
		}
		@Override
		public void next(int[] indexes) {
			indexes[IDX_TIME]++;
		}
	}
	@Override
	public boolean displayResult(final AlbiResultHandler resultHandler, final List<String> orders) throws IOException {
		if (_results == null) {
			return false;
		} else {
			return doDisplayResult(resultHandler,orders, false);
		}
	}
	protected boolean doDisplayResult(final AlbiResultHandler resultHandler, final List<String> orders, boolean forOneTrie) throws IOException {
		// A rejected order list stops before the handler sees any event.
		ArrayList<String> worders = verifyOrders(orders);
		if (worders == null) {
			return false;
		}
		ProxyResultMagn resultProxy = new ProxyResultMagn(forOneTrie);
		computeTimeValues(resultProxy, resultHandler);
		// Sized by dimension count, while each dimension writes its own fixed slot, such as
		// IDX_TIME at 0.
		int[] accessIndexes = new int[worders.size()];
		
		Foreachable[] foreachs = new Foreachable[worders.size()];
		for (int i=0; i < worders.size(); i++) {
			foreachs[i] = createForeachable(worders.get(i));
		}
		resultHandler.startDocument();
		displayResult_rec(0,foreachs,accessIndexes, resultHandler, resultProxy);
		resultHandler.endDocument();
		return true;
	}
	protected void displayResult_rec(int idx, 
			Foreachable[] foreachs, int[]accessIndexes, final AlbiResultHandler resultHandler, ProxyResultMagn resultProxy) throws IOException {
		if (idx < foreachs.length) {
			Foreachable foreach = foreachs[idx];
			String key = foreach.getKey();
			// Each level resets and advances only its own slot, so outer positions hold while
			// inner levels loop.
			foreach.first(accessIndexes);
			for (int i=0; i < foreach.size(); i++) {
				Object paramAt = foreach.getParamAt(i);
				resultHandler.startElement(key, paramAt);
				displayResult_rec(idx+1,foreachs,accessIndexes, resultHandler, resultProxy);
				resultHandler.endElement(key, paramAt);
				foreach.next(accessIndexes);
			}
		} else {
			// One proxy is reused for every value by swapping its delegate.
			resultProxy._delegate = getResult(accessIndexes);
			resultHandler.playValue(resultProxy);
		}
	}
	protected abstract ArrayList<String> verifyOrders(List<String> orders);
	protected abstract ArrayList<String> defineOrders();
	protected abstract int getQuantiles();
	protected class ProxyResultMagn implements AlbiResultMagn {
		ResultMagn _delegate;
		int _displayMask = 0;
		int _idxMin, _idxMax, _idxSum, _idxMean;
		
		boolean _bForceNoSensibility;
		ProxyResultMagn(boolean forceNoSensibility) {
			_delegate = null;
			_bForceNoSensibility = forceNoSensibility;
			_displayMask = 0;
			// An index of -1 means the statistic was not requested, and its getter returns NaN.
			_idxMin = _idxMax = _idxSum = _idxMean = -1;
		}
		@Override
		public double getValue() {
			return _delegate.getValue();
		}
		protected double getTimeValue() {
			return _delegate.getTimeValue();
		}
		@Override
		public boolean isTimeResult() {
			return true;
		}
		@Override
		public double getSumValue() {
			if (_idxSum == -1)
				return Double.NaN;
			return _delegate.getValueAt(_idxSum);
		}
		@Override
		public double getMinValue() {
			if (_idxMin == -1)
				return Double.NaN;
			return _delegate.getValueAt(_idxMin);
			
		}
		@Override
		public double getMeanValue() {
			if (_idxMean == -1)
				return Double.NaN;
			return _delegate.getValueAt(_idxMean);
		}
		@Override
		public double getMaxValue() {
			if (_idxMax == -1)
				return Double.NaN;
			return _delegate.getValueAt(_idxMax);
		}
		@Override
		public boolean isSensibilityResult() {
			if (_bForceNoSensibility)
				return false;
			return _delegate.isSensibility();
		}
		@Override
		public double getSensibilityMean() {
			if (_bForceNoSensibility)
				return Double.NaN;
			return _delegate.getSensibilityMean();
			
		}
		@Override
		public double getSensibilityStdDev() {
			if (_bForceNoSensibility)
				return Double.NaN;
			return _delegate.getSensibilitySD();
		}
		@Override
		public long getSensibilitySize() {
			if (_bForceNoSensibility)
				return 0;
			return _delegate.getSensibilitySize();
		}
		@Override
		public double[] getSensibilityQuantiles() {
			if (_bForceNoSensibility) {
				return null;
			}
			AlbiQuantilizer quantilizer = _delegate.getQuantilizer(); 
			if (quantilizer == null) {
				return null;
			}
			return quantilizer.computeQuantiles(getQuantiles()); 
		}
	}
	protected void computeTimeValues(ProxyResultMagn resultProxy, AlbiResultHandler resultHandler) {
		for (Displayable dsp : Displayable.values()) {
			if (resultHandler.withDisplay(dsp)) { 
				resultProxy._displayMask |= dsp.getMask();
			}
		}
		if (resultProxy._displayMask == 0) { // optimization
			return;
		}
		// Stored statistics are kept. Sum and mean always go together, because each is computed
		// from the other.
		int resultMask = _resultMask | resultProxy._displayMask;
		if ((resultMask & Displayable.MEAN.getMask()) != 0) {
			resultMask |= Displayable.SUM.getMask(); // implicitly added
		} else if ((resultMask & Displayable.SUM.getMask()) != 0) {
			resultMask |= Displayable.MEAN.getMask(); // implicitly added
		}
		{
			int idx = 0;
			// Slots are numbered in enum order over all kept statistics, the same layout
			// _optsValue uses.
			for (Displayable dsp : Displayable.values()) {
				if ((dsp.getMask() & resultMask) != 0) {
					switch(dsp) {
					case SUM : resultProxy._idxSum = idx; break;
					case MEAN : resultProxy._idxMean = idx; break;
					case MIN : resultProxy._idxMin = idx; break;
					case MAX : resultProxy._idxMax = idx; break;
					default:
					}
					idx++;
				}
			}
		}
		if (resultMask == _resultMask) {
			return;
		}
		// Holds the new slot of each statistic already stored: if old slots [A, C] become [A, B,
		// C], it holds 0 and 2, so old values move there and slot 1 starts at 0.
		ArrayList<Integer> oldIdxResult = new ArrayList<Integer>();
		int nbr = 0;
		{
			int newIdx = 0;
			for (Displayable dsp : Displayable.values()) {
				if ((dsp.getMask() & resultMask) != 0) {
					nbr++;
					if ((dsp.getMask() & _resultMask) != 0) { 
						oldIdxResult.add(newIdx);
					}
					newIdx++;
				}
			}
		}
		//uses others values
		for (int i = _results.length-1; i >= 0; i--) {
			double[] otherValues = new double[nbr]; 
			for (int j = 0; j < oldIdxResult.size(); j++) {
				int k = oldIdxResult.get(j);
				otherValues[k] = _results[i]._optsValue[j];
			}
			_results[i]._optsValue = otherValues;
		}
		int computeMask = (resultMask & ~_resultMask);
		ArrayList<String> worders = defineOrders();
		// Moving Time last makes it the innermost dimension, so one series is computed over
		// consecutive times.
		worders.remove("Time");
		worders.add("Time");
		int[] accessIndexes = new int[worders.size()];
		Foreachable[] foreachs = new Foreachable[worders.size()];
		for (int i=0; i < worders.size(); i++) {
			foreachs[i] = createForeachable(worders.get(i));
		}
		computeTimeValues_rec(0, foreachs, accessIndexes, resultProxy, computeMask);
		_resultMask = resultMask;
	}
 	/**
 	 * Loops every dimension but the last, which is Time, then walks all times for the fixed outer
 	 * positions, building each statistic from the previous time's result.
 	 */
 	private void computeTimeValues_rec(int idx, Foreachable[] foreachs, int[] accessIndexes, ProxyResultMagn resultProxy, int computeMask) {
		if (idx < foreachs.length-1) {
			Foreachable foreach = foreachs[idx];
			foreach.first(accessIndexes);
			for (int i = 0; i < foreach.size(); i++) {
				computeTimeValues_rec(idx+1, foreachs, accessIndexes, resultProxy, computeMask);
				foreach.next(accessIndexes);
			}
		} else {
			accessIndexes[IDX_TIME] = 0;
			// -1 means no time was visited yet. The first time sets sum to 0 and mean, min and max
			// to its value.
			double firstTime = -1;
			double previousTime = -1;
			ResultMagn previousResult = null;
			for (double time : _times) {
				ResultMagn result = getResult(accessIndexes);
				for (Displayable dsp : Displayable.values()) {
					if ((dsp.getMask() & computeMask) != 0) {
						switch(dsp) {
						case SUM :
							if (firstTime == -1) {
								result._optsValue[resultProxy._idxSum] = 0;
								
							} else {
								// If the current and previous values both equal the previous mean,
								// the sum is that mean times the elapsed time. For example, a
								// constant 5 from t=0 to t=4 gives 20.
								if (previousResult.getValueAt(resultProxy._idxMean) == result.getTimeValue() && previousResult.getTimeValue() == result.getTimeValue()) {
									result._optsValue[resultProxy._idxSum] = previousResult.getValueAt(resultProxy._idxMean)*(time-firstTime);
								} else {
									// Trapezoid rule: values 2 at time 0 and 4 at time 2 add
									// (4+2)/2*2 = 6 to the previous sum of 0.
									result._optsValue[resultProxy._idxSum] = previousResult.getValueAt(resultProxy._idxSum)+((result.getTimeValue()+previousResult.getTimeValue())/2)*(time-previousTime);
								}
							}
							break;
						case MEAN :
							if (firstTime == -1) {
								result._optsValue[resultProxy._idxMean] = result.getTimeValue();
							} else {
								if (previousResult.getValueAt(resultProxy._idxMean) == result.getTimeValue() && previousResult.getTimeValue() == result.getTimeValue()) {
									result._optsValue[resultProxy._idxMean] = result.getTimeValue();
								} else if (firstTime == previousTime) {
									result._optsValue[resultProxy._idxMean] = (result.getTimeValue()+previousResult.getTimeValue())/2;
								} else {
									// Reads this result's new sum, so SUM must come before MEAN in
									// enum order.
									result._optsValue[resultProxy._idxMean] = result._optsValue[resultProxy._idxSum]/(time-firstTime);
								}
							}
							break;
						case MIN :
							if (firstTime == -1) {
								result._optsValue[resultProxy._idxMin] = result.getTimeValue();
							} else {
								// Running min and max compare the current value with the previous
								// result's stored one.
								result._optsValue[resultProxy._idxMin] = Math.min(result.getTimeValue(),previousResult.getValueAt(resultProxy._idxMin));
							}
							break;
						case MAX :
							if (firstTime == -1) {
								result._optsValue[resultProxy._idxMax] = result.getTimeValue();
							} else {
								result._optsValue[resultProxy._idxMax] = Math.max(result.getTimeValue(),previousResult.getValueAt(resultProxy._idxMax));
							}
							break;
						default:
							break;
						}
					}
				}
				if (firstTime == -1)
					firstTime = time;
				previousResult = result;
				previousTime = time;
				// Keeps getResult in step with the time being visited.
				accessIndexes[IDX_TIME]++;
			}
		}
	}
}
