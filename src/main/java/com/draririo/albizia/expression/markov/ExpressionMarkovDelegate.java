/*
 * Caches a Markov computation of Pr and UFI at chosen times and answers point lookups from that
 * cache. prepareCompute must run first: it clears the cache and fills a time-keyed TreeMap from
 * one run of the store's compute. getPrValue, getUFIValue and getLbdValue all go through getValue.
 * getValue serves exact hits, interpolates linearly between close and nearly equal neighbours, or
 * runs a new compute over extra times and merges the results into the same map. getSingularPoints
 * separately lists the phase boundary times that fall inside a window.
 */
package com.draririo.albizia.expression.markov;

import com.draririo.albizia.api.AlbiProperties;
import com.draririo.albizia.api.AlbiResultHandler;
import com.draririo.albizia.api.AlbiResultMagn;
import com.draririo.albizia.api.AlbiStopComputeException;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.api.markov.AlbiMarkovCompute;
import com.draririo.albizia.expression.Expression;
import com.draririo.albizia.markov.MarkPhase;
import com.draririo.albizia.markov.MarkStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;

public class ExpressionMarkovDelegate
{
	/**
	 * When DEBUG is set, a line is printed on each recompute; the two counters only feed that
	 * message, counting cache misses and recomputes.
	 */
	private boolean DEBUG = true;
	private int DEBUG_MISSING_COUNT = 0;
	private int DEBUG_RECOMPUTE_COUNT = 0;

	private MarkStore _markStore;

	public ExpressionMarkovDelegate(MarkStore markStore)
	{
		_markStore = markStore;
	}

	public MarkStore getMarkStore()
	{
		return _markStore;
	}

	/**
	 * Sums phase durations from the first phase to get the times at which one phase ends and the
	 * next begins, keeping those within [minTime, maxTime]. The last phase's end is replaced by
	 * Double.MAX_VALUE, which ends the loop. Example: durations 10, 5, 20 give 10 and 15. A null
	 * store or a missing first phase gives an empty list.
	 */
	public static Collection<Double> getSingularPoints(MarkStore markStore, double minTime, double maxTime)
	{
		Collection<Double> times = new ArrayList<>();

		if (markStore == null)
			return times;

		MarkPhase currentPhase = markStore.getFirstPhase();
		if (currentPhase == null)
			return times;

		double currentTime = currentPhase.getDuration().getValue();

		if (currentPhase.getNextPhase() == null)
			currentTime = Double.MAX_VALUE;

		while (currentTime <= maxTime)
		{
			if (currentTime >= minTime)
				times.add(currentTime);

			currentPhase = currentPhase.getNextPhase();

			if (currentPhase.getNextPhase() == null)
				currentTime = Double.MAX_VALUE;
			else
				currentTime += currentPhase.getDuration().getValue();
		}

		return times;
	}

	public void prepareCompute(AlbiStore store, SortedSet<Double> times, AlbiProperties props)
	{
		// Both the cache and the last-lookup memo are cleared first, so an empty or null times set
		// leaves getValue returning NaN instead of old values.
		_hashCompute = null;
		_hashPoint = null;

		if (times == null || times.size() == 0)
			return;

		_hashCompute = prepareCompute(times);
	}

	/**
	 * Runs one compute of PR and UFI at exactly the given times, with singular points off, and
	 * rebuilds its result events into a time-to-point map. Returns null if run reports failure or
	 * if an IOException or stop exception is caught.
	 */
	private TreeMap<Double, MarkPoint> prepareCompute(SortedSet<Double> times)
	{
		AlbiMarkovCompute compute = getMarkStore().createCompute();
		compute.setTimes(times);
		compute.setAddSingularPoints(false);
		compute.addMagnitudes(AlbiMarkovCompute.MarkovMagnitude.PR);
		compute.addMagnitudes(AlbiMarkovCompute.MarkovMagnitude.UFI);

		try 
		{
			if (!compute.run())
				return null;
		
			TreeMap<Double, MarkPoint> hashCompute = new TreeMap<>();
			compute.displayResult(new AlbiResultHandler()
			{
				// Handler state holds the current Time, the last PR and UFI values, and which
				// magnitude the next playValue belongs to. The point is stored when the Time
				// element closes, so both magnitudes must be played inside it.
				double _time;
				double _pr;
				double _ufi;
				boolean _bPR;
				
				@Override
				public boolean withDisplay(Displayable dsp)
				{
					return false;
				}
				
				@Override
				public void startElement(String element, Object param) throws IOException
				{
					if (element.equals("Time"))
						_time = (Double)param;
					else if (element.equals("Magnitude"))
						_bPR = param.equals(AlbiMarkovCompute.MarkovMagnitude.PR);
				}
				
				@Override
				public void playValue(AlbiResultMagn result) throws IOException
				{
					if (_bPR)
						_pr = result.getValue();
					else
						_ufi = result.getValue();
				}
				
				@Override
				public void endElement(String element, Object param) throws IOException
				{
					if (element.equals("Time"))
						hashCompute.put(_time, new MarkPoint(_pr, _ufi));
				}
				
				@Override
				public void endDocument() throws IOException 
				{
				}

				@Override
				public void startDocument() throws IOException 
				{
				}
			}, Arrays.asList("Time", "Magnitude"));

			return hashCompute;
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		} 
		catch (AlbiStopComputeException e)
		{
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * _hashCompute is the time-keyed cache that lookups and recomputes share. _hashTime and
	 * _hashPoint remember the last successful lookup, so repeated calls at the same time skip the
	 * map.
	 */
	private TreeMap<Double, MarkPoint> _hashCompute = null;
	private double _hashTime;
	private MarkPoint _hashPoint;

	public double getPrValue(Expression time)
	{
		return getValue(time, markPoint -> markPoint._pr);
	}

	public double getUFIValue(Expression time)
	{
		return getValue(time, markPoint -> markPoint._ufi);
	}

	/**
	 * Lambda is UFI / (1 - Pr); for example, Pr 0.2 and UFI 0.004 give 0.005. The second lookup
	 * reuses the memo when T is a cached time.
	 */
	public double getLbdValue(Expression time)
	{
		return getUFIValue(time) / (1 - getPrValue(time));
	}

	private double getValue(Expression time, Function<MarkPoint, Double> getter)
	{
		// Returns NaN until prepareCompute has produced a cache.
		if (_hashCompute == null)
			return Double.NaN;

		double T = time.getValue();

		if (_hashTime == T && _hashPoint != null)
			return getter.apply(_hashPoint);

		_hashPoint = _hashCompute.get(T);
		if (_hashPoint != null)
		{
			_hashTime = T;
			return getter.apply(_hashPoint);
		}

		DEBUG_MISSING_COUNT++;

		// Valeur manquante dans le hash map, interpolation
		Map.Entry<Double, MarkPoint> ea = _hashCompute.lowerEntry(T);
		Map.Entry<Double, MarkPoint> eb = _hashCompute.higherEntry(T);

		if (ea != null && eb != null)
		{
			final int COMPUTE_TIMES_N = 0;
			final int COMPUTE_TIMES_DICHO = 1;

			double xa = ea.getKey();
			double xb = eb.getKey();

			// si xb - xa > 0.1 : new compute
			if (xb - xa > 0.1)
			{
				if (DEBUG)
					System.out.println("Recompute ("+(DEBUG_RECOMPUTE_COUNT++) + "/" + DEBUG_MISSING_COUNT+") for time " + T + " in [" + xa + "," + xb	+ "] -> cut for times ");
	
				SortedSet<Double> times = computeTimes(xa, T, xb, COMPUTE_TIMES_DICHO);
				return computeAt(T, times, getter);
			}
			
			double a = getter.apply(ea.getValue());
			double b = getter.apply(eb.getValue());

			// si la Pr est passablement constante, on fait une interpolation linéaire 
			if (Math.abs(b - a) > b / 1000)
			{
				if (DEBUG)
					System.out.println("Recompute ("+(DEBUG_RECOMPUTE_COUNT++) + "/" + DEBUG_MISSING_COUNT+") for time " + T + " in [" + xa + "," + xb	+ "] -> cut for values ");

				SortedSet<Double> times = computeTimes(xa, T, xb, COMPUTE_TIMES_N);
				return computeAt(T, times, getter);
			}

			double k = (b - a) / (xb - xa);
			return a + k * (T - xa);
		}
		else // si en dehors, on calcule la valeur manquante
		{
			// When T is at or beyond either end of the cache, only T itself is computed.
			SortedSet<Double> times = new TreeSet<>();
			times.add(T);

			return computeAt(T, times, getter);
		}
	}

	/**
	 * Merges the new results into the shared cache so that later nearby lookups hit exactly, then
	 * reads T back. Returns NaN if the compute failed or did not return T.
	 */
	private double computeAt(double T, SortedSet<Double> times, Function<MarkPoint, Double> getter)
	{
		TreeMap<Double, MarkPoint> computed = prepareCompute(times);
		if (computed != null)
			_hashCompute.putAll(computed);

		_hashPoint = _hashCompute.get(T);
		if (_hashPoint != null)
		{
			_hashTime = T;
			return getter.apply(_hashPoint);
		}
		return Double.NaN;
	}

	/**
	 * algo 0 adds points spaced (xb - xa)/100 strictly inside the interval, plus t. algo 1 adds t
	 * and recursive midpoints on [xa, t] and [t, xb]. Any other algo returns an empty set.
	 */
	private SortedSet<Double> computeTimes(double xa, double t, double xb, int algo)
	{
		SortedSet<Double> times = new TreeSet<>();

		if (algo == 0)
		{
			double r = (xb - xa) / 100;
			for (double x = xa + r; x < xb; x += r)
				times.add(x);

			times.add(t);
		}
		else if (algo == 1)
		{
			times.add(t);
			addTimesDicho(times, xa, t, 0);
			addTimesDicho(times, t, xb, 0);
		}

		return times;
	}

	/**
	 * Adds midpoints down to depth 6, so each call at depth 0 adds up to 127 times, spaced (b -
	 * a)/128; the sorted set drops duplicates.
	 */
	private void addTimesDicho(SortedSet<Double> times, double a, double b, int n)
	{
		if (n > 6)
			return;

		double m = (a + b) / 2;
		times.add(m);

		addTimesDicho(times, a, m, n + 1);
		addTimesDicho(times, m, b, n + 1);
	}
}
