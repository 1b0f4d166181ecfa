/*
 * Wraps a Parameter so it can appear in an expression tree, forwarding value, constancy, time
 * dependence, verification, flag setting and value clearing to it. The constructor registers the
 * expression as a user of the parameter. getCopy builds the new expression on a copy of the
 * parameter, so the new expression registers with that copy rather than with the source parameter.
 */
package com.draririo.albizia.expression;

import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiProperties;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.store.Parameter;
import com.draririo.albizia.store.ParameterUser;
import com.draririo.albizia.store.Store;
import com.draririo.albizia.util.CopyUtility;

import java.io.IOException;

/**
 * Parameter expression.
 * 
 * 
 */
public class ExpressionParameter extends Expression implements ParameterUser {
	Parameter _parameter;

	/**
	 * Constructs a parameter expression.
	 * 
	 * @param parameter  Parameter to use.
	 */
	public ExpressionParameter(Parameter parameter){
		_parameter = parameter;
		// Registration happens for every instance, including those created by getCopy.
		_parameter.addUser(this);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this){
			return true;
		}

		if (obj == null){
			return false;
		}

		if (obj.getClass() != this.getClass()){
			return false;
		}

		ExpressionParameter other = (ExpressionParameter)obj;
		if (!_parameter.equals(other._parameter)){
			return false;
		}

		return true;
	}

	/**
	 * Returns the parameter used in the expression.
	 * 
	 * @return  Parameter used by the expression.
	 */
	public Parameter getParameter(){
		return _parameter;
	}

	@Override
	public double getValue() {
		return _parameter.evaluate();
	}

	/**
	 * Flags reach the parameter only when propag is set, so a caller can mark this node alone.
	 */
	@Override
	public void setFlag(int value, boolean propag) {
		super.setFlag(value, propag);
		if (propag){
			_parameter.setFlag(value, propag);
		}
	}

	/**
	 * Clears the parameter too, so one call resets both.
	 */
	@Override
	public void clearValue() {
		super.clearValue();
		_parameter.clearValue();
	}

	@Override
	public boolean isConstant() {
		return _parameter.isConstant();
	}

	@Override
	public boolean isTimeDependant() {
		return _parameter.isTimeDependant();
	}

	@Override
	public boolean withParameters() {
		return true;
	}

	@Override
	protected double evaluate() {
		return _parameter.evaluate();
	}

	@Override
	public void printDAG(Appendable out, boolean first) throws IOException{
		// Prints only the parameter's name, not its definition.
		out.append(_parameter.getName());
	}

	@Override
	public boolean isCompatible(AlbiStore.Format format) {
		return true;
	}

	@Override
	public boolean verify(AlbiErrorHandler errorHandler, AlbiProperties props) {
		return _parameter.verify(errorHandler, props);
	}

	@Override
	public ExpressionParameter getCopy(CopyUtility util, Store store) {
		ExpressionParameter copy = new ExpressionParameter(_parameter.getCopy(util, store));
		copy.copy(this, util, store);
		return copy;
	}
}
