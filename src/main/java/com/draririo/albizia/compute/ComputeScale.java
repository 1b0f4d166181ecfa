/*
 * Computes one probability magnitude (PR, UFI or CFI) of a single root node over the configured
 * times. For a list of value intervals, or scales, it reports how long the curve stays in each,
 * along with the curve's min, max, time integral and mean. Intervals are registered through
 * addScales or addScale. run then calls verify, which sorts the intervals and reports overlaps,
 * before runCompute samples the curve, inserts crossing points at every interval bound through
 * HelperCurveCompute, and accumulates the statistics. With tries configured, runCompute runs once
 * per trie and once more after the last restoreTrie.
 */
package com.draririo.albizia.compute;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiBDD;
import com.draririo.albizia.api.AlbiBDDCacheOperation;
import com.draririo.albizia.api.AlbiComputeScale;
import com.draririo.albizia.api.AlbiResultMagn;
import com.draririo.albizia.api.AlbiResultScale;
import com.draririo.albizia.api.AlbiStopComputeException;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.bdd.BDDCacheOperationDeref;
import com.draririo.albizia.store.Node;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class ComputeScale extends ComputePr implements AlbiComputeScale, AlbiResultScale {

	public ComputeScale(AlbiStore store, AlbiBDD bdd) {
		super(store,bdd);
	}

	/**
	 * A named range of magnitude values with open or closed ends; _result accumulates the time the
	 * curve spends inside it. Ordering and equality use only the four bounds, so intervals with
	 * the same bounds but different names compare equal.
	 */
	class Interval implements Comparable<Interval> {
		String _name;
		double _min;
		boolean _includeMin;
		double _max;
		boolean _includeMax;
		ResultMagn _result;

		public Interval(String name, double min, boolean includeMin, double max, boolean includeMax) {
			_name = name;
			// Reversed bounds are swapped together with their inclusion flags: (5, true, 1, false)
			// becomes min 1 excluded, max 5 included.
			if (min > max) {
				double tmp = min;
				min = max;
				max = tmp;
				boolean btmp = includeMin;
				includeMin = includeMax;
				includeMax = btmp;
			}
			_min = min;
			_includeMin = includeMin;
			_max = max;
			_includeMax = includeMax;
			_result = new ResultMagn();
		}

		@Override
		public int compareTo(Interval o) {
			// Sorts by min, then an included min before an excluded one, then by max, then an
			// included max before an excluded one; zero only when all four match, as in equals.
			if (_min < o._min) {
				return -1;
			}
			if (_min > o._min) {
				return 1;
			}
			if (_includeMin && !o._includeMin) {
				return -1;
			}
			if (o._includeMin && !_includeMin) {
				return 1;
			}
			if (_max < o._max) {
				return -1;
			}
			if (_max > o._max) {
				return 1;
			}
			if (_includeMax && !o._includeMax) {
				return -1;
			}
			if (o._includeMax && !_includeMax) {
				return 1;
			}
			return 0;
		}

		@Override
		public String toString() {
			return _name;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null) return false;
			if (!(obj instanceof Interval)) return false;
			if (obj == this) return true;
			Interval o = (Interval)obj;
			if (_min != o._min) return false;
			if (_includeMin != o._includeMin) return false;
			if (_max != o._max) return false;
			if (_includeMax != o._includeMax) return false;
			return true;
		}

		@Override
		public int hashCode() {
			return (_includeMin?1:-1)*Double.hashCode(_min) + (_includeMax?1:-1)*Double.hashCode(_max);
		}

		/**
		 * True when o starts at or after this min and before this max, or both touch at this
		 * max and both ends are included. verify applies it to sorted neighbours to detect
		 * overlap.
		 */
		public boolean isIncluded(Interval o) {
			if (o._min >= _min) {
				if (o._min < _max) {
					return true;
				} else if (o._min == _max && _includeMax && o._includeMin) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Honours each bound's inclusion flag; for [0,4), 0 is inside and 4 is not.
		 */
		public boolean isIncluded(double value) {
			if (value < _min) {
				return false;
			} else if (value == _min && ! _includeMin) {
				return false;
			} else if (value > _max) {
				return false;
			} else if (value == _max && ! _includeMax) {
				return false;
			}
			return true;
		}

		/**
		 * Returns the bound crossed when moving from includeValue, which is inside, toward
		 * excludeValue: the max when moving up, the min when moving down, and includeValue itself
		 * when the two are equal. runCompute uses this bound for linear interpolation.
		 */
		public double getLimitValue(double includeValue, double excludeValue) {
			if (! isIncluded(includeValue) ) {
				assert false;
				return includeValue;
			} else if (excludeValue > includeValue) {
				return _max;
			} else if (excludeValue < includeValue) {
				return _min;
			} else {
				return includeValue;
			}
		}
	}
	ArrayList<Interval> _intervals = new ArrayList<Interval>();
	/**
	 * Returns the first interval containing value, or null; with sorted, non-overlapping intervals
	 * at most one matches.
	 */
	Interval getInterval(double value) {
		for (int idx=0; idx <_intervals.size(); ++idx) {
			Interval interval = _intervals.get(idx);
			if (interval.isIncluded(value)) {
				return interval;
			}
		}
		return null;
	}
	/**
	 * When no interval contains value, returns -1 if value is at or below the first interval's
	 * min, otherwise the list size; reading the first interval needs a non-empty list.
	 */
	int getIdxInterval(double value) {
		int idx;
		for (idx=0; idx <_intervals.size(); ++idx) {
			Interval interval = _intervals.get(idx);
			if (interval.isIncluded(value)) {
				break;
			}
		}
		if (idx == _intervals.size() && _intervals.get(0)._min >= value) {
			idx = -1;
		}
		return idx;
	}

	/**
	 * Aggregates over the whole curve, recreated by run as trie-aware holders when tries are used;
	 * _firstTime and _lastTime are the first and last point times of the latest runCompute.
	 */
	ResultMagn _minResult;
	ResultMagn _maxResult;
	ResultMagn _meanResult;
	ResultMagn _sumResult;
	double _firstTime;
	double _lastTime;

	/**
	 * Builds adjacent intervals from consecutive bounds, each including its lower end and
	 * excluding its upper one when firstInclude is true, the reverse otherwise. The pattern
	 * receives the index, lower and upper bound as {0}, {1}, {2}: bounds 0, 10, 20 with "S{0}"
	 * give S0 = [0,10) and S1 = [10,20).
	 */
	@Override
	public void addScales(String patternName, boolean firstInclude, double... borne) {
		double previousBorne=Double.NaN;
		MessageFormat frm = new MessageFormat(patternName);
		for (int i=0; i<borne.length; ++i) {
			String name = frm.format(new Object[] { Integer.valueOf(i-1), Double.valueOf(previousBorne), Double.valueOf(borne[i]) });
			if (i>0) {
				_intervals.add(new Interval(name, previousBorne, firstInclude, borne[i], !firstInclude));
			}
			previousBorne = borne[i];
		}
	}

	@Override
	public void addScale(String name, double min, boolean includeMin, double max, boolean includeMax) {
		_intervals.add(new Interval(name, min, includeMin, max, includeMax));
	}

	@Override
	public int getNbrScale() {
		return _intervals.size();
	}

	@Override
	public String getNameOfScaleAt(int idx) {
		return _intervals.get(idx)._name;
	}

	@Override
	public double getMinOfScaleAt(int idx) {
		return _intervals.get(idx)._min;
	}

	@Override
	public double getMaxOfScaleAt(int idx) {
		return _intervals.get(idx)._max;
	}

	@Override
	public boolean isIncludedMaxOfScaleAt(int idx) {
		return _intervals.get(idx)._includeMax;
	}

	@Override
	public boolean isIncludedMinOfScaleAt(int idx) {
		return _intervals.get(idx)._includeMin;
	}

	/**
	 * Requires exactly one magnitude and one root. Sorting through a TreeSet merges intervals with
	 * identical bounds, and each interval is checked only against its predecessor, stopping at the
	 * first overlap. The sorted order replaces _intervals, so scale indices follow it afterwards.
	 * Returns true only if the base check passed and no error was recorded.
	 */
	@Override
	public boolean verify() {
		boolean result = super.verify();
		if (_magnitudes == null || _magnitudes.size()!=1) {
			error("MSG_ONLY_ONE_MAGNITUDE");
		}
		if (_roots == null || _roots.size()!=1) {
			error("MSG_ONLY_ONE_SYSTEM");
		}
		TreeSet<Interval> iordered = new TreeSet<Interval>(_intervals);
		Interval previousInterval=null;
		for (Interval interval : iordered) {
			if (previousInterval != null && previousInterval.isIncluded(interval)) {
				error("MSG_INTERVAL_INCLUDED", previousInterval.toString(), interval.toString());
				break;
			}
			previousInterval = interval;
		}
		_intervals = new ArrayList<Interval>(iordered);
		if (!isAddSingularPoints()) {
			warning("MSG_NO_ADD_SINGULAR_POINT_WITH_SCALE_COMPUTE", Resources.NAME);
		}
		return result && _errors.isEmpty();
	}

	/**
	 * Progress weights: per-time evaluation 60% (nbrTime steps per trie), crossing-point insertion
	 * 30% and aggregation 10%, the last two one step per trie.
	 */
	private ControllerQ createControllerScale(int nbrTime, int nbrTrie) {
		ControllerQ ctrl = super.createControllerQ();
		ctrl.defineTreatment(0, 0.6, nbrTime * nbrTrie);
		ctrl.defineTreatment(1, 0.3, nbrTrie);
		ctrl.defineTreatment(2, 0.1, nbrTrie);
		return ctrl;
	}

	/**
	 * UFI uses the inherited computeUFI unless PROP_UFI_DISCONT_TP is false (default true); CFI is
	 * UFI/(1-PR), e.g. PR 0.2 and UFI 0.01 give 0.0125.
	 */
	private double computeValue(Node root, PrMagnitude magnitude, AlbiBDDCacheOperation cacheOp) throws AlbiStopComputeException {
		switch (magnitude) {
		case PR:
			return _bdd.computePr(root);
		case UFI:
			if (getBooleanProperty(PROP_UFI_DISCONT_TP, true)) {
				return computeUFI(_bdd, root, _store, cacheOp);
			} else {
				return _bdd.computeUFI(root, cacheOp);
			}
		case CFI:
			double pr = computeValue(root, PrMagnitude.PR, cacheOp);
			double ufi = computeValue(root, PrMagnitude.UFI, cacheOp);
			return ufi/(1.-pr);
		default:
			return Double.NaN;
		} 
	}

	/**
	 * Expects verify to have left one root, one magnitude and sorted intervals, and run to have
	 * created the result holders.
	 */
	@Override
	protected void runCompute(final ControllerQ ctrl, final AlbiBDDCacheOperation cacheOp) throws AlbiStopComputeException {
		final Node root = _roots.iterator().next();
		final PrMagnitude magnitude = _magnitudes.iterator().next();
		Map<Double,Double> points = new TreeMap<Double,Double>();
		// The finally block resets the store with an empty set, so it leaves compute mode even
		// when a stop is requested or evaluation throws.
		_store.prepareCompute(_times, this);
		try {
			for (double time : _times) {
				_store.setTime(time);
				if (ctrl.requestStop()) {
					throw new AlbiStopComputeException();
				}
				points.put(Double.valueOf(time), Double.valueOf(computeValue(root, magnitude, cacheOp)));
				ctrl.incrementTreatment(0);
			}
			// Need add singular point for each intervals
			Set<Double> values = new TreeSet<Double>();
			// Each interval bound becomes a target level; the TreeSet removes shared bounds and
			// sorts them ascending, as addSingularPoints requires.
			for (Interval interval : _intervals) {
				values.add(Double.valueOf(interval._min));
				values.add(Double.valueOf(interval._max));
			}
			List<Double> singularValues = new ArrayList<Double>(values);
			HelperCurveCompute helper = new HelperCurveCompute(new FunctionComputeY() {
				@Override
				public double computeY(double X) throws AlbiStopComputeException {
					if (ctrl.requestStop()) {
						throw new AlbiStopComputeException();
					}
					_store.setTime(X);
					return computeValue(root, magnitude, cacheOp);
				}
			});
			// With false, every bisection probe becomes a point, so the curve passes close to each
			// bound.
			points = helper.addSingularPoints(points, singularValues, false);
			ctrl.incrementTreatment(1);
		} finally {
			_store.prepareCompute(new TreeSet<Double>(), this);
		}
		// The result time axis becomes the refined point set, so result indices run over these
		// times, not only the requested ones.
		setTimes(points.keySet());
		createResults();
		int idx=0;
		_minResult.setValue(Double.MAX_VALUE);
		_maxResult.setValue(-Double.MAX_VALUE);
		_sumResult.setValue(0.);
		for (Interval interval : _intervals) {
			interval._result.setValue(0.);
		}
		// A negative previousTime marks the first point, which relies on all times being
		// non-negative.
		double previousTime = -1.;
		double previousValue = 0.;
		Interval previousInterval = null;
		for (Map.Entry<Double,Double> point : points.entrySet()) {
			double value = point.getValue().doubleValue();
			double diffTime = point.getKey().doubleValue() - previousTime;

			if (ctrl.requestStop()) {
				throw new AlbiStopComputeException();
			}
			setResult(0, _cptMagnitudes.get(magnitude), idx++, value);
			_minResult.setValue(Math.min(_minResult.getValue(), value));
			_maxResult.setValue(Math.max(_maxResult.getValue(), value));
			if (previousTime>=0.) {
				// Trapezoidal rule: values 0.2 and 0.4 over 10 time units add 3.
				_sumResult.setValue(_sumResult.getValue() + (previousValue+value)/2. * diffTime);
			} else {
				_firstTime = point.getKey().doubleValue();
			}

			// Compute in which interval
			if (previousTime>=0.) {
				// Staying in the same interval credits it with the whole step.
				if (previousInterval != null && previousInterval.isIncluded(value)) {
					previousInterval._result.setValue(previousInterval._result.getValue() + diffTime);
				} else {
					// On a change of interval, diffTime is split by linear interpolation to the
					// crossed bound: going from 2 in [0,4) to 6 in [4,8], the limit is 4, so each
					// interval gets |2-4|/|2-6| = half. Values outside every interval credit
					// nothing.
					Interval currentInterval = getInterval(value);
					if (previousInterval!=null) {
						double limitValue = previousInterval.getLimitValue(previousValue, value);
						previousInterval._result.setValue(previousInterval._result.getValue() + diffTime * Math.abs((previousValue-limitValue)/(previousValue-value)));
					}
					if (currentInterval!=null) {
						double limitValue = currentInterval.getLimitValue(value, previousValue);
						currentInterval._result.setValue(currentInterval._result.getValue() + diffTime * Math.abs((value-limitValue)/(previousValue-value)));
					}
					previousInterval = currentInterval;
				}
			} else {
				previousInterval = getInterval(value);
			}
			previousTime = point.getKey();
			previousValue = value;
		}
		_lastTime = previousTime;
		_meanResult.setValue(_sumResult.getValue()/(_lastTime - _firstTime));
		ctrl.incrementTreatment(2);
	}

	/**
	 * Forwards the number of completed tries to every holder; the base ResultMagn ignores it.
	 */
	@Override
	protected void updateTrieResults(long size) {
		assert _tries > 0;
		_minResult.updateTrie(size);
		_maxResult.updateTrie(size);
		_sumResult.updateTrie(size);
		_meanResult.updateTrie(size);
		for (Interval interval : _intervals) {
			interval._result.updateTrie(size);
		}
	}

	/**
	 * Returns false only when verify fails and the error handler reports errors. The dereferencing
	 * cache is built only for UFI or CFI; it is cleared and the BDD properties unset in finally
	 * whatever happens.
	 */
	@Override
	public boolean run() throws IOException, AlbiStopComputeException {
		if (!verify() && getErrorHandler().withError()) {
			return false;
		}

		if (_tries > 0) {
			int quantiles = getComputeQuantiles();
			_minResult = new ResultMagnTrie(quantiles);
			_maxResult = new ResultMagnTrie(quantiles);
			_sumResult = new ResultMagnTrie(quantiles);
			_meanResult = new ResultMagnTrie(quantiles);
			for (Interval interval : _intervals) {
				interval._result = new ResultMagnTrie(quantiles);
			}
		} else {
			_minResult = new ResultMagn();
			_maxResult = new ResultMagn();
			_sumResult = new ResultMagn();
			_meanResult = new ResultMagn();
			for (Interval interval : _intervals) {
				interval._result = new ResultMagn();
			}
		}

		AlbiBDDCacheOperation cacheOp = null;
		if (_magnitudes.contains(PrMagnitude.UFI) || _magnitudes.contains(PrMagnitude.CFI)) {
			cacheOp = new BDDCacheOperationDeref(_bdd.getBDDManager(), true);
		}
		try {
			_bdd.defineProperties(this);
			if (_tries > 0) {
				// The requested times are saved because runCompute replaces _times with the
				// refined points; each trie and the final pass restart from this copy.
				Set<Double> times = new TreeSet<Double>(_times);
				ControllerQ ctrl = createControllerScale(times.size(), (int)_tries+1);
				for (int i=0; i<_tries; ++i) {
					prepareTrie(_random);
					_times = new TreeSet<Double>(times);
					validateTimes(_times, _times.first(), _times.last());
					runCompute(ctrl, cacheOp);
					displayTrie(i+1, this);
					updateTrieResults(i+1);
					restoreTrie();
				}
				_times = new TreeSet<Double>(times);
				validateTimes(_times, _times.first(), _times.last());
				runCompute(ctrl, cacheOp);
			} else {
				validateTimes(_times, _times.first(), _times.last());
				ControllerQ ctrl = createControllerScale(_times.size(), 1);
				runCompute(ctrl, cacheOp);
			}
		}  finally {
			if (cacheOp != null) {
				cacheOp.clear();
			}
			_bdd.defineProperties(null);
		}
		return true;
	}

	@Override
	public AlbiResultScale getResultScale() {
		return this;
	}

	@SuppressWarnings("unused")
	private void printResult() {
		System.out.println("Min\t" + _minResult.getValue());
		System.out.println("Max\t" + _maxResult.getValue());
		System.out.println("Mean\t" + _meanResult.getValue());
		for (int i=0 ; i<_intervals.size(); ++i) {
			Interval interval = _intervals.get(i);
			System.out.print(interval._name);
			System.out.print("\t"+interval._result.getValue());
			System.out.println("\t"+interval._result.getValue()/(_lastTime - _firstTime));
		}
	}
	@Override
	public double getMinTime() {
		return _firstTime;
	}

	@Override
	public double getMaxTime() {
		return _lastTime;
	}

	@Override
	public double getMissionDuration() {
		return _lastTime-_firstTime;
	}

	private class ResultMagnProxyScale extends ResultMagnProxyNoTimes {
		ResultMagnProxyScale(ResultMagn delegate) {
			super(delegate);
		}

		@Override
		protected int getQuantiles() {
			return _quantiles;
		}
	}
	
	@Override
	public AlbiResultMagn getMinValue() {
		return new ResultMagnProxyScale(_minResult);
	}

	@Override
	public AlbiResultMagn getMaxValue() {
		return new ResultMagnProxyScale(_maxResult);
	}

	@Override
	public AlbiResultMagn getMeanValue() {
		return new ResultMagnProxyScale(_meanResult);
	}

	@Override
	public AlbiResultMagn getSumValue() {
		return new ResultMagnProxyScale(_sumResult);
	}

	@Override
	public AlbiResultMagn getValueOfScaleAt(int idx) {
		return new ResultMagnProxyScale(_intervals.get(idx)._result);
	}
}
