/*
 * Base for expressions built from an ordered list of sub-expressions, stored in one shared list
 * that every query, flag, clone and copy method walks in order. Boolean queries combine the
 * children's answers: constancy needs all children constant, while time dependence, parameters and
 * sensibility need only one child. Flag setting, value clearing and sensibility play are passed on
 * to each child. The package-level helpers test whether arguments are plain constants, parameters,
 * compatible random deviates or, optionally, a trailing mission time.
 */
package com.draririo.albizia.expression;

import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiProperties;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.store.Store;
import com.draririo.albizia.util.CopyUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * An abstract class for expression with sub-expressions.
 * Offer a simple field for the sub-expressions list.
 *
 *
 */
public abstract class ExpressionWithArgs extends Expression {
	/**
	 * Results of this expression is depending of other expression
	 */
	protected List<Expression> _args;
	
	/**
	 * public constructor
	 * @param args the sub-expressions list
	 */
	public ExpressionWithArgs(List<Expression> args) {
		// Copies the caller's list, so later changes to that list do not alter this expression's
		// arguments.
		_args = new ArrayList<>(args);
	}

	/**
	 * Empty constructor.
	 */
	protected ExpressionWithArgs() {
		_args = null;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same runtime class, so two different subclasses holding equal
		// arguments are never equal.
		if (obj.getClass() != getClass())
			return false;

		ExpressionWithArgs other = (ExpressionWithArgs) obj;
		if (_args == null) {
			if (other._args != null)
					return false;
		} else {
			if (other._args == null || _args.size() != other._args.size())
					return false;
			Iterator<Expression> iCur = _args.iterator();
			Iterator<Expression> iOth = other._args.iterator();
			// Sizes already match here, so both iterators run out together and arguments are
			// compared pairwise in order.
			while (iCur.hasNext()) {
				if (!iCur.next().equals(iOth.next())) 
					return false;					
			}
		}		
		return true;
	}

	/**
	 * Returns the list of sub-expressions
	 */
	public List<Expression> getArgs() {
		// Callers get a read-only view; changes to the arguments must go through subclasses, which
		// use the field directly.
		return Collections.unmodifiableList(_args);
	}
	
	@Override
	public void clearValue() {
		super.clearValue();
		for (Expression expr : _args) {
			expr.clearValue();
		}
	}

	@Override
	public boolean isConstant() {
		for (Expression expr : _args) 
			if(!expr.isConstant()) 
				return false;
		
		return true;
	}

	@Override
	public boolean isTimeDependant() {
		for (Expression expr : _args) 
			if(expr.isTimeDependant()) 
				return true;
		
		return false;
	}
	
	@Override
	public boolean withParameters() {
		for (Expression expr : _args) 
			if (expr.withParameters()) 
				return true;
		
		return false;
	}
	
	@Override
	public void setFlag(int value, boolean propag) { 
		super.setFlag(value,propag);
		// Children are flagged only when propagation is requested; otherwise only this node is
		// flagged by the superclass.
		if(propag) {
			for (Expression expr : _args) 
				expr.setFlag(value,propag);
		}
	}
	
	@Override
	public void printDAG(Appendable out, boolean first) throws IOException {
		// Each argument is preceded by one space, and the caller's first flag is passed unchanged
		// to every argument.
		for (int i = 0; i < _args.size(); i++) {
			out.append(" ");
			_args.get(i).printDAG(out,first);
		}
	}
	
	@Override
	public Expression clone() throws CloneNotSupportedException {
		ExpressionWithArgs other=(ExpressionWithArgs) super.clone();
		// Clones every argument as well, so the clone shares neither the list nor the
		// sub-expressions with the original.
		other._args=new ArrayList<>(_args.size());
		for(Expression arg:_args) {
			other._args.add(arg.clone());
		}
		return other;
	}
	
	@Override
	public boolean withSensibility() {
		for (Expression arg : _args) {
			if (arg.withSensibility()) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void playSensibility(Random random, AlbiProperties props) {
		for (Expression arg : _args) {
			arg.playSensibility(random, props);
		}
	}
	
	/**
	 * @param arg expression, parameter, constant or random
	 * @param withoutParameter true if parameters are not accepted
	 * @param acceptRandomFormat format random deviates must be compatible with, or null to refuse them
	 * @return true if the argument is simple.
	 */
	boolean isSimpleArg(Expression arg, boolean withoutParameter,
	        AlbiStore.Format acceptRandomFormat) {
		// A constant is always accepted and falls through to the final true.
		if (arg instanceof ExpressionConstant) {
		} else if (arg instanceof ExpressionRandomDeviate) {
			if (acceptRandomFormat == null)
				return false;
			if (!arg.isCompatible(acceptRandomFormat))
				return false;
		} else if (arg instanceof ExpressionParameter) {
			if (withoutParameter)
				return false;
		} else {
			return false;
		}
		return true;
	}

	/**
	 * The last argument must be a mission time when lastExprIsTime is set; every other argument
	 * must pass isSimpleArg, and an empty list gives true.
	 */
	boolean isWithSimpleArgs(boolean lastExprIsTime,
	        boolean withoutParameter, AlbiStore.Format acceptRandomFormat) {
		for (int i = 0; i < _args.size(); i++) {
			Expression arg = _args.get(i);

			if (lastExprIsTime && i == _args.size() - 1) {
				if (!(arg instanceof ExpressionMissionTime))
					return false;
			} else if (!isSimpleArg(arg, withoutParameter, acceptRandomFormat)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean verify(AlbiErrorHandler errorHandler, AlbiProperties props) {
		boolean result = false;
		for (int i = 0; i < _args.size(); i++) {
			Expression arg = _args.get(i);
			// A true result marks a reported problem, and every argument is verified even after
			// one reports, so all problems get collected.
			result |= arg.verify(errorHandler, props);
		}
		return result;
	}
	
	@Override
	protected void copy(Expression src, CopyUtility util, Store store) {
		super.copy(src, util, store);
		// Each argument is copied through getCopy with the same utility and store, giving a deep
		// copy of the argument list.
		if (src instanceof ExpressionWithArgs) {
			ExpressionWithArgs exp = (ExpressionWithArgs) src;
			int size = exp._args.size();
			_args = new ArrayList<>(size);
			for (int i = 0; i < size; i++) {
				_args.add(exp._args.get(i).getCopy(util, store));
			}
		}
	}
}
