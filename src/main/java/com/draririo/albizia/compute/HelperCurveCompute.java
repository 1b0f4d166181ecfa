/*
 * Refines and scans a curve y = f(x) supplied as a FunctionComputeY. addSingularPoints walks
 * sampled points in x order and bisects each rising or falling segment with searchXForY to locate
 * where it crosses listed levels, adding probes to a copy of the map. computeCriticalNumbers and
 * computePointsForValue instead step x at a fixed increment, recording slope changes or the
 * samples closest to a value.
 */
package com.draririo.albizia.compute;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiStopComputeException;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class HelperCurveCompute {

	FunctionComputeY _computer;

	public HelperCurveCompute(FunctionComputeY computer) {
		_computer = computer;
	}

	/**
	 * singularValues must be ascending: a rising segment starts at the first level above previousY
	 * and walks up, a falling one at the last level below and walks down. Each crossing becomes
	 * the new left end, with the level as its y. Example: previousY 0.1, y 0.5, levels 0.2, 0.4,
	 * 0.6 search 0.2 and 0.4, then stop. Flat segments add nothing.
	 */
	public Map<Double, Double> addSingularPoints(Map<Double,Double> points, List<Double> singularValues, boolean addOnlyLastPoint) throws AlbiStopComputeException {
		Map<Double,Double> resultPoints = new TreeMap<Double,Double>(points);
		double previousX = Double.NaN;
		double previousY = Double.NaN;
		for (Map.Entry<Double, Double> point : points.entrySet()) {
			if (Double.isNaN(previousX)) {
				previousX = point.getKey().doubleValue();
				previousY = point.getValue().doubleValue();
				continue;
			}
			double x = point.getKey().doubleValue();
			double y = point.getValue().doubleValue();

			if (y > previousY) {
				int idx=0;
				double targetY = Double.NaN;
				for (;idx<singularValues.size(); ++idx) {
					targetY = singularValues.get(idx).doubleValue();
					if (targetY > previousY) {
						break;
					}
				}
				if (idx < singularValues.size()) { // verify if something has been found
					for ( ; y > targetY; ) {
						previousX = searchXForY(targetY, resultPoints, !addOnlyLastPoint, previousX, previousY, x, y, 0);
						// Only the found x is kept, evaluated again for its real y; otherwise
						// searchXForY already stored every probe.
						if (addOnlyLastPoint) {
							resultPoints.put(Double.valueOf(previousX), Double.valueOf(_computer.computeY(previousX)));
						}
						previousY = targetY;
						++idx;
						if (idx >= singularValues.size()) {
							break;
						}
						targetY = singularValues.get(idx).doubleValue();
					}
				}
			} else if (y < previousY) {
				int idx=singularValues.size()-1;
				double targetY = Double.NaN;
				for (;idx>=0; --idx) {
					targetY = singularValues.get(idx).doubleValue();
					if (targetY < previousY) {
						break;
					}
				}
				if (idx >= 0) { // verify if something has been found
					for ( ;y < targetY; ) {
						previousX = searchXForY(targetY, resultPoints, !addOnlyLastPoint, previousX, previousY, x, y, 0);
						if (addOnlyLastPoint) {
							resultPoints.put(Double.valueOf(previousX), Double.valueOf(_computer.computeY(previousX)));
						}
						previousY = targetY;
						--idx;
						if (idx < 0) {
							break;
						}
						targetY = singularValues.get(idx).doubleValue();
					}
				}
			}
			previousX = x;
			previousY = y;
		}
		return resultPoints;
	}

	/**
	 * A probe is accepted when within targetY/1000 of the target, i.e. 0.1% by default.
	 */
	protected double _relativePrecision = 1000.;
	/**
	 * Recursive bisection; targetY must lie between the end values. Stops when the midpoint equals
	 * an end in double precision, when the probe is within tolerance, or beyond 100 levels with a
	 * warning. Example: ends (0,0) and (10,1), target 0.5; probe at 5 giving 0.3 on a rising
	 * segment keeps [5,10].
	 */
	protected double searchXForY(double targetY, Map<Double,Double> resultPoints, boolean addPoints,
			double previousX, double previousY, double nextX, double nextY, int cpt) throws AlbiStopComputeException {
		assert nextY>=targetY && targetY>=previousY || nextY<=targetY && targetY<=previousY
				: "Target="+targetY+", Previous="+previousY+", Next="+nextY;
		double testX = (previousX+nextX)/2.;
		if (testX==previousX || testX==nextX) {
			// limit of the precision
			return testX;
		}
		double testY = _computer.computeY(testX);
		if (addPoints) {
			resultPoints.put(Double.valueOf(testX), Double.valueOf(testY));
		}
		if (cpt>100) {
			Resources.LOGGER.warning("Stack overFlow during finding added singular point");
			return testX;
		}
		if (Math.abs(targetY-testY)>targetY/_relativePrecision) { // Do it again
			if (previousY>nextY) {
				if (testY<targetY) {
					return searchXForY(targetY, resultPoints, addPoints, previousX, previousY, testX, testY, cpt+1);
				} else {
					return searchXForY(targetY, resultPoints, addPoints, testX, testY, nextX, nextY, cpt+1);
				}
			} else {
				if (testY>targetY) {
					return searchXForY(targetY, resultPoints, addPoints, previousX, previousY, testX, testY, cpt+1);
				} else {
					return searchXForY(targetY, resultPoints, addPoints, testX, testY, nextX, nextY, cpt+1);
				}
			}
		} else {
			return testX;
		}
	}

	public static String toString(Map<Double,Double> points) {
		StringBuffer sb = new StringBuffer();
		for (Map.Entry<Double,Double> point : points.entrySet()) {
			sb.append(point.getKey());
			sb.append(", ");
			sb.append(point.getValue());
			sb.append("\n");
		}
		return sb.toString();
	}

	/**
	 * Keeps the first sample, each sample where the direction flips (a local extremum), and the
	 * last, which may pass max by under one increment. A flat first step counts as rising;
	 * increment must be positive for the loop to end.
	 */
	public Map<Double, Double> computeCriticalNumbers(double min, double max, double increment) throws AlbiStopComputeException {
		Map<Double, Double> points = new TreeMap<Double, Double>();
		double x=min;
		double y = _computer.computeY(x);
		int state=0; // 0=constant begin, 1=growth, -1=decrease
		points.put(Double.valueOf(x), Double.valueOf(y));
		for (; x<max; ) {
			x += increment;
			double y2 = _computer.computeY(x);
			if (state>0 && y>y2) {
				state=-1;
				points.put(Double.valueOf(x-increment), Double.valueOf(y));
			} else if (state<0 && y<y2) {
				state=1;
				points.put(Double.valueOf(x-increment), Double.valueOf(y));
			} else if (state==0) {
				if (y>y2) {
					state=-1;
				} else {
					state=1;
				}
			}
			y = y2;
		}
		points.put(Double.valueOf(x), Double.valueOf(y));
		return points;
	}

	/**
	 * For each stretch where |y - value| falls below marge, stores the sample just before the
	 * distance stops shrinking; the curve must leave the margin before another is taken, and a
	 * stretch still open at the end stores its last sample.
	 */
	public void computePointsForValue(Map<Double, Double> verifyPoints, double value, double marge, 
			int min, double max, double increment) throws AlbiStopComputeException {
		double x=min;
		double y1 = _computer.computeY(x);
		double delta = Math.abs(y1 - value);
		int state=0; // 0 search entry into the margin, 1 search closest point, 2 search exit of the margin
		for (; x<max; ) {
			x += increment;
			double y2 = _computer.computeY(x);
			switch (state) {
			case 0:
				delta = Math.abs(y2 - value);
				if (delta<marge) {
					state=1;
				}
				break;
			case 1:
				if (delta > Math.abs(y2 - value)) {
					delta = Math.abs(y2 - value);
				} else {
					verifyPoints.put(Double.valueOf(x-increment), Double.valueOf(y1));
					state = 2;
				}
				break;
			case 2:
				delta = Math.abs(y2 - value);
				if (delta > marge) {
					state=0;
				}
				break;
			}
			y1 = y2;
		}
		if (state == 1) {
			verifyPoints.put(Double.valueOf(x), Double.valueOf(y1));
		}
	}

}
