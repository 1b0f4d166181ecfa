/*
 * Base for expressions that build their own Markov store from numeric arguments and evaluate it at
 * a time expression. prepareCompute asks the subclass's createStore for a store under a key
 * derived from the arguments, registers it in the given store, and wraps it in a delegate. The
 * value getters read that delegate and return NaN before prepareCompute. Subclasses check their
 * arguments through the indexed verify and verifyLimit, and they build rate expressions with
 * getLambdaActif, getTReconf and getMDT, passing the positions of their arguments.
 */
package com.draririo.albizia.expression.markov;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiExpression;
import com.draririo.albizia.api.AlbiExpressionMarkov;
import com.draririo.albizia.api.AlbiExpressionParsable;
import com.draririo.albizia.api.AlbiMarkov;
import com.draririo.albizia.api.AlbiProperties;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.expression.Expression;
import com.draririo.albizia.expression.ExpressionConstant;
import com.draririo.albizia.expression.ExpressionFunction;
import com.draririo.albizia.expression.ExpressionWithArgs;
import com.draririo.albizia.markov.MarkStore;
import com.draririo.albizia.store.Node;
import com.draririo.albizia.store.Store;
import com.draririo.albizia.util.CopyUtility;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.SortedSet;

/**
 * An expression defined by a markov
 *
 *
 */
public abstract class ExpressionMarkovAbstract 
		extends ExpressionWithArgs 
		implements AlbiExpressionMarkov, AlbiExpressionParsable {
	/**
	 * The time is kept apart from the argument list, so it is compared, copied and printed
	 * separately from the arguments.
	 */
	private Expression _time;
	private ExpressionMarkovDelegate _markovDelegate;
	
	public ExpressionMarkovAbstract(Expression time, List<Expression> args) {
		super(args);
		_time = time;
	}
	public ExpressionMarkovAbstract(Expression time, Expression... args) {
		this(time, Arrays.asList(args));
	}
	protected ExpressionMarkovAbstract() {}
	/**
	 * @return always -1
	 */
	@Override
	public int getMissionTimeArgIndex() {
		return -1;
	}
	@Override
	public final int getNbOfArguments() {
		return _args.size();
	}
	@Override
	public final AlbiExpression getArg(int idx) {
		return _args.get(idx);
	}
	public Expression getTime() {
		return _time;
	}
	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (!super.equals(obj))
			return false;
		
		ExpressionMarkovAbstract other = (ExpressionMarkovAbstract) obj;
		if (!_time.equals(other._time))
			return false;
		
		return true;
	}
	@Override
	protected void copy(Expression src, CopyUtility util, Store store) {
		super.copy(src, util, store);
		if (src instanceof ExpressionMarkovAbstract) {
			ExpressionMarkovAbstract exp=(ExpressionMarkovAbstract) src;
			_time=exp.getTime().getCopy(util, store);
		}
	}
	
	@Override
	public boolean isConstant() {
		// Constant only when both the time and every argument are constant.
		if(!_time.isConstant()) 
			return false;
		
		return super.isConstant();
	}
	@Override
	public AlbiMarkov getMarkStore() {
		// No store exists until prepareCompute has created the delegate.
		if (_markovDelegate == null) {
			return null;
		}
		return _markovDelegate.getMarkStore();
	}
	
	@Override
	public void prepareCompute(AlbiStore store, SortedSet<Double> times, AlbiProperties props) {
		// The key is the string form of the argument list, so expressions whose arguments print
		// the same get the same key.
		String key = getMarkovStoreKey();
		MarkStore markovStore = createStore(store, key);
		// Registration is skipped when no store is given, but the delegate is still built.
		if (store != null) {
			((Store)store).setMarkov(key, markovStore);
		}

		_markovDelegate = new ExpressionMarkovDelegate(markovStore);
		_markovDelegate.prepareCompute(store, times, props);
	}
	
	@Override
	public boolean verify(AlbiErrorHandler errorHandler, AlbiProperties props) {
		boolean result = super.verify(errorHandler, props);
		if (_markovDelegate != null) {
			// Once a store has been built, its own checks are added to those of the arguments.
			result |= _markovDelegate.getMarkStore().verify(errorHandler);
		}
		return result;
	}
	
	protected boolean verify(AlbiErrorHandler errorHandler, 
			final int idxM, final int idxN,
			final int idxLambdaOn, final int idxLambdaOff, 
			final int idxAlpha, final int idxGamma, final int idxTreconf, int idxMDT) {
		boolean result = false;
		// M and N are read by truncating the argument values to int; for example, M=3 and N=2
		// gives a warning because M exceeds N.
		int N = (int) getArg(idxN).getValue();
		int M = (int) getArg(idxM).getValue();
		if (M > N || N < 1) {
			errorHandler.addError(new WarningExpression(Resources.formatMsg(
			        "EXPR_VERIFY_MARKOV_M_N", M, N),true));
			result = true;
		}

		result |= verifyRate(_args.get(idxLambdaOn), errorHandler);
		result |= verifyRate(_args.get(idxLambdaOff), errorHandler);

		result |= verifyPrba(_args.get(idxAlpha), errorHandler);
		result |= verifyPrba(_args.get(idxGamma), errorHandler);
		
		// An index of -1 means the subclass has no such argument, so its date check is skipped.
		result |= (idxTreconf == -1) ? false : verifyDate(_args.get(idxTreconf), errorHandler);
		result |= (idxMDT == -1) ? false : verifyDate(_args.get(idxMDT), errorHandler);
		return result;
	}
	
	protected final boolean verifyLimit(AlbiErrorHandler errorHandler, 
			final int idxM, final int idxN, final int limit) {
		int N = (int) getArg(idxN).getValue();
		int M = (int) getArg(idxM).getValue();
		// For example, N=10, M=2 and limit=5 gives 8 > 5, so a warning is added and true is
		// returned.
		if (N - M > limit) {
			errorHandler.addError(new WarningExpression(Resources.formatMsg(
			        "EXPR_VERIFY_MARKOV_M_N_LIMIT", M, N, limit),true));
			return true;
		}
		return false;
	}
	
	@Override
	public double getValue() {
		if (_markovDelegate == null) {
			return Double.NaN;
		}
		return _markovDelegate.getPrValue(_time);
	}
	
	@Override
	protected double evaluate() {
		if (_markovDelegate == null) {
			return Double.NaN;
		}
		return _markovDelegate.getPrValue(_time);
	}
	
	@Override
	public double getUFIValue() {
		if (_markovDelegate == null) {
			return Double.NaN;
		}
		return _markovDelegate.getUFIValue(_time);
	}

	@Override
	public double getLbdValue() {
		if (_markovDelegate == null) {
			return Double.NaN;
		}
		return _markovDelegate.getLbdValue(_time);
	}
	
	public abstract String getExportName();
	/**
	 * Print the expression DAG in a stream
	 * @param out the stream on which the DAG is printed
	 * @param first debug data
	 * @throws IOException if the stream has problems
	 */
	@Override
	public void printDAG(Appendable out, boolean first) throws IOException {
		// Prints the export name, then the time and each argument separated by commas, as in
		// name(t, a, b); the time is printed with first set to false and the arguments with first
		// set to true.
		out.append(getExportName());
		out.append("(");
		_time.printDAG(out, false);
		for (int i = 0; i < _args.size(); i++) {
			out.append(", ");
			_args.get(i).printDAG(out, true);
		}
		out.append(")");
	}

	@Override
	public boolean isCompatible(AlbiStore.Format format) {
		return format == AlbiStore.Format.OPENPSA_ALBI;
	}
	
	private String getMarkovStoreKey() {
		return this.getArgs().toString();
	}
	
	protected abstract MarkStore createStore(AlbiStore store, String key);
	
	protected final Node createVariable(Store store, String baseName, String extName) {
		// Drops the first and last characters when the name starts with a quote and has more than
		// two characters, or when it starts with a backtick.
		if(((baseName.length()>2) && (baseName.charAt(0)=='\'')) || baseName.charAt(0)=='`') {
			baseName=baseName.substring(1, baseName.length()-1);
		}
		StringBuffer newName=new StringBuffer();
		String keyName="";
		int idx=0;
		newName.append("'").append(baseName).append("#").append(extName).append(keyName) .append("'");
		// Tries 'base#ext' first, then 'base#ext1', 'base#ext2' and so on, until the store returns
		// a node; for example, if 'pump#on' is refused, 'pump#on1' is tried next.
		while (true) {
			Node result = store.createVariable(newName.toString());
			if (result != null) {
				return result;
			}
			idx++;
			keyName=Integer.toString(idx);
			newName.setLength(0);
			newName.append("'").append(baseName).append("#").append(extName).append(keyName) .append("'");
		}
	}
	
	/**
	 * Computes lambdaActif for Markov
	 * @return lambdaOn*alpha + lambdaOff*(1-alpha)
	 */
	protected final Expression getLambdaActif(int idxAlpha, int idxLambdaOn, int idxLambdaOff) {
		// alpha is read now, but the built tree holds the argument expressions themselves; for
		// example, alpha=0.25, lambdaOn=2 and lambdaOff=4 gives 0.5 + 3 = 3.5.
		double alpha = getArg(idxAlpha).getValue();
		return
			(alpha == 1.0 ? (Expression) getArg(idxLambdaOn) :
			    new ExpressionFunction(ExpressionFunction.Type.ADD,
			    new ExpressionFunction(ExpressionFunction.Type.MUL,
			    (Expression) getArg(idxAlpha),
			    (Expression) getArg(idxLambdaOn)),
			    new ExpressionFunction(ExpressionFunction.Type.MUL,
				new ExpressionFunction(ExpressionFunction.Type.SUB,
				new ExpressionConstant(1l),
				(Expression) getArg(idxAlpha)),
				(Expression) getArg(idxLambdaOff))));
	}
	
	/**
	 * Computes the reconfiguration rate for Markov
	 * @return 1/treconf, or null if treconf is zero
	 */
	protected final Expression getTReconf(int idxTreconf) {
		double value = getArg(idxTreconf).getValue();
		// A value within 1e-12 of zero counts as zero and yields null; otherwise, for example,
		// treconf=4 gives a rate of 0.25.
		if (Math.abs(value) < 1e-12) {
			return null;
		}
		return new ExpressionFunction(ExpressionFunction.Type.DIV,
				new ExpressionConstant(1.0), (Expression) getArg(idxTreconf));
	}

	/**
	 * Computes the repair rate from mdt for Markov
	 * @return 1/mdt, or null if mdt is zero
	 */
	protected final Expression getMDT(int idxMDT) {
		double value = getArg(idxMDT).getValue();
		// Same zero threshold as getTReconf; for example, mdt=8 gives a repair rate of 0.125.
		if (Math.abs(value) < 1e-12) {
			return null;
		}
		return new ExpressionFunction(ExpressionFunction.Type.DIV,
				new ExpressionConstant(1.0), (Expression) getArg(idxMDT));
	}
}
