package com.draririo.albizia.expression;

import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiProperties;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.store.Store;
import com.draririo.albizia.util.CopyUtility;

import java.io.IOException;

/**
 * Constant expression.
 * 
 * 
 */
public class ExpressionConstant extends Expression {
	/**
	 * Type of a constant expression.
	 */
	public enum Type {
		BOOL,
		INT,
		FLOAT
	}

	/**
	 * Set once by the constructor and never changed. It selects how _value is boxed, rounded and
	 * printed.
	 */
	Type _type;
	/**
	 * Boxed as Byte (0 or 1) for BOOL, Long for INT and Double for FLOAT, so getValue always
	 * yields 0.0 or 1.0 for a boolean.
	 */
	Number _value;

	/**
	 * Creates a constant expression of boolean type.
	 * 
	 * @param value Boolean value of the constant.
	 */
	public ExpressionConstant(boolean value) {
		_type = Type.BOOL;
		_value = (byte)(value ? 1 : 0);
	}

	/**
	 * Creates a constant expression of integer type.
	 * 
	 * @param value Integer value of the constant.
	 */
	public ExpressionConstant(long value) {
		_type = Type.INT;
		_value = value;
	}

	/**
	 * Creates a constant expression of float type.
	 * 
	 * @param value Float value of the constant.
	 */
	public ExpressionConstant(double value) {
		_type = Type.FLOAT;
		_value = value;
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

		ExpressionConstant other = (ExpressionConstant)obj;
		if (_type != other._type){
			return false;
		}

		// _type is already known to match, so both boxes share a class. For FLOAT, Double.equals
		// treats NaN as equal to NaN and 0.0 as unequal to -0.0.
		if (!_value.equals(other._value)){
			return false;
		}

		return true;
	}

	@Override
	public boolean isConstant() {
		return true;
	}

	/**
	 * Returns the type of the constant.
	 * 
	 * @return  Type of the constant.
	 */
	public Type getType() {
		return _type;
	}

	/**
	 * Returns the number of the constant.
	 * 
	 * @return  Number value of the constant.
	 */
	public Number getNumber() {
		return _value;
	}

	@Override
	public double getValue() {
		return _value.doubleValue();
	}

	@Override
	public void setValue(double value) {
		switch(_type){
		case BOOL :
			// Any nonzero value becomes 1, including NaN, since NaN != 0 is true.
			_value = (byte)(value != 0 ? 1 : 0);
			break;
		case INT :
			// The cast truncates toward zero: 2.9 gives 2, -2.9 gives -2, NaN gives 0.
			_value = (long)value;
			break;
		case FLOAT :
			_value = value;
			break;
		}
	}

	@Override
	protected double evaluate() {
		return _value.doubleValue();
	}

	@Override
	public void printDAG(Appendable out, boolean first) throws IOException{
		switch(_type){
		case BOOL :
			if (_value.byteValue() == 0){
				out.append("0");
			} else {
				out.append("1");
			}
			break;
		case INT :
			out.append(_value.toString());
			break;
		case FLOAT :
			out.append(_value.toString());
			break;
		}
	}

	@Override
	public boolean isCompatible(AlbiStore.Format format) {
		return true;
	}

	@Override
	public boolean verify(AlbiErrorHandler errorHandler, AlbiProperties props) {
		return false;
	}

	@Override
	public Expression getCopy(CopyUtility util, Store store) {
		ExpressionConstant result = null;

		switch(_type){
		case BOOL :
			result = new ExpressionConstant(_value.byteValue() != 0);
			break;
		case INT :
			result = new ExpressionConstant(_value.longValue());
			break;
		case FLOAT :
			result = new ExpressionConstant(_value.doubleValue());
			break;
		}
		// result is never null here because the switch covers every Type.
		result.copy(this, util, store);
		return result;
	}

}
