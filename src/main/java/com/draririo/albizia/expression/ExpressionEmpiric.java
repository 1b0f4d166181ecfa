/*
 * Computes a probability for a mission time from a table of points by linear interpolation. The
 * argument list is read as consecutive triples of time, probability and rate expressions, and at
 * least one triple is required. Interpolating between neighbouring entries assumes their times
 * increase. evaluate interpolates the probability, getUFIValue interpolates both rate and
 * probability and returns rate times one minus probability, and verify checks the probability and
 * rate of each triple. The mission-time expression is held apart from the triples and is printed
 * and copied ahead of them.
 */
package com.draririo.albizia.expression;

import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiProperties;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.store.Store;
import com.draririo.albizia.util.CopyUtility;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Empiric distribution.
 * 
 * 
 */
public class ExpressionEmpiric extends ExpressionWithArgs {
	Expression _time;

	/**
	 * Constructs empirical distribution expression.
	 * 
	 * @param time  Mission time expression.
	 * @param args  Time, probability and rate expressions, see {@link #getArgs}.
	 */
	public ExpressionEmpiric(Expression time, List<Expression> args) {
		super(args);
		_time = time;
	}

	/**
	 * Constructs empirical distribution expression.
	 * 
	 * @param time  Mission time expression.
	 * @param args  Time, probability and rate expressions, see {@link #getArgs}.
	 */
	public ExpressionEmpiric(Expression time, Expression... args) {
		this(time, Arrays.<Expression>asList(args));
	}

	/**
	 * Left empty for getCopy, which fills the arguments and the mission time through copy.
	 */
	private ExpressionEmpiric() {

	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this){
			return true;
		}

		if (!super.equals(obj)){
			return false;
		}

		ExpressionEmpiric other = (ExpressionEmpiric)obj;
		// Two empirics with the same triples but different time expressions are unequal.
		if (!_time.equals(other._time)){
			return false;
		}

		return true;
	}

	@Override
	public ExpressionEmpiric getCopy(CopyUtility util, Store store){
		ExpressionEmpiric dst = new ExpressionEmpiric();
		dst.copy(this, util, store);
		return dst;
	}

	@Override
	protected void copy(Expression src, CopyUtility util, Store store) {
		super.copy(src, util, store);
		if (src instanceof ExpressionEmpiric){
			ExpressionEmpiric exp = (ExpressionEmpiric)src;
			// The time expression is copied through its own getCopy, so a mission-time expression
			// resolves to the instance held by the target store.
			_time = exp.getTime().getCopy(util, store);
		}
	}

	/**
	 * Returns mission time expression.
	 * 
	 * @return  Mission time expression.
	 */
	public Expression getTime(){
		return _time;
	}

	@Override
	public boolean isDistribution() {
		return true;
	}

	@Override
	public boolean isConstant() {
		// Constant only when both the time expression and the inherited test of the arguments say
		// so.
		if (!_time.isConstant()){
			return false;
		}

		return super.isConstant();
	}

	@Override
	public boolean verify(AlbiErrorHandler errorHandler, AlbiProperties props) {
		boolean result = false;

		// Walks the triples, skipping each time entry and ORing the probability and rate checks; a
		// list whose length is not a multiple of three makes next throw NoSuchElementException.
		Iterator<Expression> iArgs = getArgs().iterator();
		iArgs.next();
		result |= verifyPrba(iArgs.next(), errorHandler);
		result |= verifyRate(iArgs.next(), errorHandler);

		while(iArgs.hasNext()){
			iArgs.next();
			result |= verifyPrba(iArgs.next(), errorHandler);
			result |= verifyRate(iArgs.next(), errorHandler);
		}

		return result;
	}

	@Override
	protected double evaluate() {
		double time = _time.getValue();

		Iterator<Expression> iArgs = getArgs().iterator();
		double ti = iArgs.next().getValue();
		Expression qi = iArgs.next();
		// skip the rate
		iArgs.next();

		// At or before the first point, the first probability is used without interpolation.
		if (time <= ti){
			return verifyPrba(qi.getValue());
		}

		while(iArgs.hasNext()){
			double tj = iArgs.next().getValue();
			Expression qj = iArgs.next();
			// skip the rate
			iArgs.next();
			if (time == tj){
				return verifyPrba(qj.getValue());
			} 

			// Weights each end by the distance to the other: for points (0, 0.1) and (10, 0.3) and
			// time 5, (0.3*5 + 0.1*5)/10 gives 0.2.
			if (time > ti && time < tj){
				double vi = verifyPrba(qi.getValue());
				double vj = verifyPrba(qj.getValue());
				return verifyPrba((vj * (time - ti) + vi * (tj - time)) / (tj - ti));
			}

			ti = tj;
			qi = qj;
		}

		// Past the last point, the last probability holds.
		return verifyPrba(qi.getValue());
	}

	@Override
	public double getUFIValue() {
		// Chooses or interpolates values the same way evaluate does (before the first point, at a
		// point, between points, after the last) but keeps each triple's rate, then returns rate
		// times (1 - probability); rate 2 with probability 0.25 gives 1.5.
		double time = _time.getValue();

		Iterator<Expression> iArgs = getArgs().iterator();
		double ti = iArgs.next().getValue();
		Expression qi = iArgs.next();
		Expression li = iArgs.next();

		if (time <= ti){
			double l = verifyRate(li.getValue());
			double q = verifyPrba(qi.getValue());
			return l * (1-q);
		}

		while(iArgs.hasNext()){
			double tj = iArgs.next().getValue();
			Expression qj = iArgs.next();
			Expression lj = iArgs.next();
			if (time == tj){
				double l = verifyRate(lj.getValue());
				double q = verifyPrba(qj.getValue());
				return l * (1-q);
			}

			if (time > ti && time < tj){
				double lvi = verifyRate(li.getValue());
				double lvj = verifyRate(lj.getValue());
				// Rate and probability are interpolated separately before the product is formed,
				// so the result is not a straight line between the two endpoint products.
				double l = verifyRate((lvj * (time - ti) + lvi * (tj - time)) / (tj - ti));

				double qvi = verifyPrba(qi.getValue());
				double qvj = verifyPrba(qj.getValue());
				double q = verifyPrba((qvj * (time - ti) + qvi * (tj - time)) / (tj - ti));

				return l * (1-q);
			}

			ti = tj;
			qi = qj;
			li = lj;
		}

		double l = verifyRate(li.getValue());
		double q = verifyPrba(qi.getValue());
		return l * (1-q);
	}

	@Override
	public void printDAG(Appendable out, boolean first) throws IOException{
		out.append("empiric(");

		_time.printDAG(out, false);
		// Triples are printed with first set to true, as commas already separate them.
		for(int i = 0; i < _args.size(); i++){
			out.append(", ");
			_args.get(i).printDAG(out, true);
		}

		out.append(")");
	}

	@Override
	public boolean isCompatible(AlbiStore.Format format) {
		return format == AlbiStore.Format.OPENPSA_ALBI;
	}
}
