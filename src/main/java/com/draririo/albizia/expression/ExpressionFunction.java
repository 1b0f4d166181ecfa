/*
 * Evaluates and prints a named function applied to a list of argument expressions, with the
 * function kind taken from the Type enumeration. Each Type carries its export name, its argument
 * count (negative for any count of one or more) and whether it is a logical operator, and the
 * constructor checks the argument list against that count. evaluate handles SWITCH first, then the
 * fixed-arity kinds in one switch, then the variadic logical and arithmetic kinds by folding over
 * the arguments. printDAG writes prefix, infix or call syntax and relies on its first flag to
 * decide where parentheses are needed.
 */
package com.draririo.albizia.expression;

import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiProperties;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.store.Store;
import com.draririo.albizia.util.CopyUtility;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Function expression.
 * 
 * 
 */
public class ExpressionFunction extends ExpressionWithArgs {
	/**
	 * Possible function types.
	 */
	public enum Type {
		// pi & infinity
		PI("pi", 0), 
		INFINITY("Infinity", 0),

		NEG("neg", 1),
		/**
		 * A count of -1 marks a variadic function; the constructor then requires only at least one
		 * argument.
		 */
		ADD("add", -1),
		SUB("sub", -1),
		MUL("mul", -1),
		DIV("div", -1),
		ABS("abs", 1),
		ACOS("acos", 1),
		ASIN("asin", 1),
		ATAN("atan", 1),
		COS("cos", 1),
		COSH("cosh", 1),
		EXP("exp", 1),
		LOG("log", 1),
		LOG10("log10", 1),
		MOD("mod", 2),
		POW("pow", 2),
		SIN("sin", 1),
		SINH("sinh", 1),
		TAN("tan", 1),
		TANH("tanh", 1),

		SQRT("sqrt", 1), 
		CEIL("ceil", 1), 
		FLOOR("floor", 1),
		MIN("min", -1), 
		MAX("max", -1), 
		MEAN("mean", -1),

		/**
		 * The third argument marks logical functions; evaluate sends the variadic ones among them
		 * to its short-circuit loop.
		 */
		AND("and", -1, true),
		OR("or", -1, true),
		NOT("not", 1, true),
		EQ("eq", 2, true),
		DF("df", 2, true),
		LT("lt", 2, true),
		GT("gt", 2, true),
		LEQ("leq", 2, true),
		GEQ("geq", 2, true),

		ITE("ite", 3),
		/**
		 * CASE yields its second argument when the first is true and NaN otherwise; SWITCH reads
		 * the arguments of its CASE children directly instead of evaluating the CASE itself.
		 */
		CASE("case", 2),
		SWITCH("switch", -1)
		;

		int _nbr;
		String _name;
		boolean _isBoolean;

		private Type(String name, int nbr){
			this(name, nbr, false);
		}

		private Type(String name, int nbr, boolean isBoolean){
			_name = name;
			_nbr = nbr;
			_isBoolean = isBoolean;
		}

		/**
		 * Returns the number of arguments of the function.
		 * 
		 * @return  Number of arguments of the function.
		 */
		public int getNbrArg() {
			return _nbr;
		}

		/**
		 * Returns the name of the function used when exporting.
		 * 
		 * @return  Name of the function in export.
		 */
		public String getExportName(){
			return _name;
		}

		public boolean isBoolean(){
			return _isBoolean;
		}
	}

	Type _type;

	/**
	 * Returns the type of the function.
	 * 
	 * @return  Type of the function.
	 */
	public Type getType() {
		return _type;
	}

	/**
	 * Constructs a function expression with several arguments.
	 * 
	 * @param type  Type of the function.
	 * @param args  Arguments expression.
	 */
	public ExpressionFunction(Type type, Expression... args) {
		this(type, Arrays.<Expression>asList(args));
	}

	/**
	 * Constructs a function expression with several arguments.
	 * 
	 * @param type  Type of the function.
	 * @param args  Arguments expression.
	 */
	public ExpressionFunction(Type type, List<Expression> args){
		super(args);
		_type = type;
		// A fixed count must match exactly, so PI takes no arguments and ITE exactly three; a
		// mismatch throws IllegalArgumentException with no message.
		if (_type._nbr >= 0){
			if (_type._nbr != args.size()){
				throw new IllegalArgumentException();
			}
		} else {
			if (args.size() < 1){
				throw new IllegalArgumentException();
			}
		}
	}

	/**
	 * Skips the argument-count check; used by getCopy, whose copy call supplies the arguments.
	 */
	private ExpressionFunction(Type type){
		_type = type;
	}

	@Override
	public ExpressionFunction getCopy(CopyUtility util, Store store){
		ExpressionFunction dst = new ExpressionFunction(_type);
		dst.copy(this, util, store);
		return dst;
	}

	@Override
	public boolean equals(Object obj){
		if (obj == this){
			return true;
		}

		if (!super.equals(obj)){
			return false;
		}

		ExpressionFunction other = (ExpressionFunction)obj;
		if (_type != other._type){
			return false;
		}

		return true;
	}

	@Override
	protected double evaluate() {
		// Tries every argument but the last in order; only CASE functions whose condition holds
		// supply the value, other arguments in those positions are skipped without evaluation, and
		// the last argument is the default.
		if (_type == Type.SWITCH){
			for (int i = 0; i < _args.size() - 1; ++i){
				Expression son = _args.get(i);
				if (son instanceof ExpressionFunction){
					ExpressionFunction sonCase = (ExpressionFunction)son;
					if (sonCase.getType() == Type.CASE){
						if (isTrue(sonCase._args.get(0).getValue()))
							return sonCase._args.get(1).getValue();
					}
				}
			}

			return _args.get(_args.size()-1).getValue();
		}

		if (_type.getNbrArg() >= 0){
			switch (_type) {
			case NEG :
				return -_args.get(0).getValue();
			case PI :
				return Math.PI;
			case INFINITY : 
				return Double.POSITIVE_INFINITY;

			case ABS :
				return Math.abs(_args.get(0).getValue());
			case ACOS :
				return Math.acos(_args.get(0).getValue());
			case ASIN :
				return Math.asin(_args.get(0).getValue());
			case ATAN :
				return Math.atan(_args.get(0).getValue());
			case COS :
				return Math.cos(_args.get(0).getValue());
			case COSH :
				return Math.cosh(_args.get(0).getValue());
			case EXP :
				return Math.exp(_args.get(0).getValue());
			case LOG :
				return Math.log(_args.get(0).getValue());
			case LOG10 :
				return Math.log10(_args.get(0).getValue());
			case SIN :
				return Math.sin(_args.get(0).getValue());
			case SINH :
				return Math.sinh(_args.get(0).getValue());
			case TAN :
				return Math.tan(_args.get(0).getValue());
			case TANH :
				return Math.tanh(_args.get(0).getValue());
			case SQRT :
				return Math.sqrt(_args.get(0).getValue());
			case CEIL :
				return Math.ceil(_args.get(0).getValue());
			case FLOOR :
				return Math.floor(_args.get(0).getValue());

			case POW :
				return Math.pow(_args.get(0).getValue(), _args.get(1).getValue());
			case MOD :
				double x = _args.get(0).getValue();
				double y = _args.get(1).getValue();
				// Floored modulo, so the result takes the sign of y: x = -7, y = 3 gives -7 - 3 *
				// floor(-2.33) = -7 + 9 = 2, where Java's % operator would give -1.
				return x - y * Math.floor(x/y);

			case NOT :
				return isTrue(_args.get(0).getValue()) ? 0d : 1d;
			case EQ : 
				return _args.get(0).getValue() == _args.get(1).getValue() ? 1d : 0d;
			case DF : 
				return _args.get(0).getValue() != _args.get(1).getValue() ? 1d : 0d;
			case LT : 
				return _args.get(0).getValue() < _args.get(1).getValue() ? 1d : 0d;
			case GT : 
				return _args.get(0).getValue() > _args.get(1).getValue() ? 1d : 0d;
			case LEQ : 
				return _args.get(0).getValue() <= _args.get(1).getValue() ? 1d : 0d;
			case GEQ : 
				return _args.get(0).getValue() >= _args.get(1).getValue() ? 1d : 0d;

			case ITE :
				// Only the chosen branch is evaluated.
				return _args.get(isTrue(_args.get(0).getValue()) ? 1 : 2).getValue();
			case CASE :
				return isTrue(_args.get(0).getValue()) ? _args.get(1).getValue() : Double.NaN;

			default : throw new IllegalArgumentException();
			}
		} else {
			if (_type.isBoolean()){
				// Stops at the first argument that decides the result, so later arguments are not
				// evaluated: OR returns 1 on the first true argument and AND returns 0 on the
				// first false one.
				for(int i = 0; i < _args.size(); i++){
					switch (_type) {
					case OR :
						if (isTrue(_args.get(i).getValue())){
							return 1.0;
						}
						break;
					case AND :
						if (isFalse(_args.get(i).getValue())){
							return 0.0;
						}
						break;
					default : throw new IllegalArgumentException();
					}
				}
				
				// Reached only when no argument decided, so OR of all-false arguments is 0 and AND
				// of all-true ones is 1.
				switch (_type) {
				case OR :
					return 0.0;
				case AND :
					return 1.0;
				default :
					throw new IllegalArgumentException();
				}
			} else {
				double result = 0.0;
				int i = 0;

				// SUB, DIV, MIN and MAX start from the first argument and move i past it, while
				// ADD, MUL and MEAN start from their identity; for example sub(10, 3, 2) gives 10
				// - 3 - 2 = 5.
				switch (_type) {
				case ADD : result = 0.0; break;
				case SUB : result = _args.get(i++).getValue(); break;
				case MUL : result = 1; break;
				case DIV : result = _args.get(i++).getValue(); break;

				case MIN : result = _args.get(i++).getValue(); break;
				case MAX : result = _args.get(i++).getValue(); break;
				case MEAN : result = 0; break;

				default : throw new IllegalArgumentException();
				}

				for(; i < _args.size(); i++){
					switch (_type) {
					case ADD : result += _args.get(i).getValue(); break;
					case SUB : result -= _args.get(i).getValue(); break;
					case MUL : result *= _args.get(i).getValue(); break;
					case DIV : result /= _args.get(i).getValue(); break;

					case MIN : result = Math.min(result, _args.get(i).getValue()); break;
					case MAX : result = Math.max(result, _args.get(i).getValue()); break;
					case MEAN : result += _args.get(i).getValue(); break;

					default : throw new IllegalArgumentException();
					}
				}

				// After the loop i equals the argument count, so mean(2, 4, 9) gives 15 / 3 = 5.
				if (_type == Type.MEAN){
					result /= i;
				}

				return result;
			}
		}
	}

	@Override
	public void printDAG(Appendable out, boolean first) throws IOException{
		switch (_type) {
		// NEG and NOT print as prefix operators; the child is printed with first false so a
		// compound operand gets its own parentheses.
		case NEG : case NOT : {
			if (!first){
				out.append("(");
			}

			if (_type == Type.NEG){
				out.append("-");
			} else {
				out.append("!");
			}
			_args.get(0).printDAG(out, false);

			if (!first){
				out.append(")");
			}
		} break;

		case PI : case INFINITY : {
			out.append(_type.getExportName());
		} break;

		case POW :  case MOD :
		case EQ :  case DF :
		case LT : case GT : case LEQ : case GEQ :
		case OR : case AND :
		case ADD : case SUB : case MUL : case DIV : {
			// Nested operators get parentheses because children are printed with first false, so
			// add(a, mul(b, c)) at the top prints as a + (b * c).
			if (!first){
				out.append("(");
			}

			for(int i = 0; i < _args.size(); i++){
				if (i > 0){
					switch (_type) {
					case POW : out.append(" ^ ");break;
					case MOD : out.append(" % ");break;

					case EQ : out.append(" = ");break;
					case DF : out.append(" != ");break;
					case LT : out.append(" < ");break;
					case GT : out.append(" > ");break;
					case LEQ : out.append(" <= ");break;
					case GEQ : out.append(" >= ");break;

					case OR : out.append(" | ");break;
					case AND : out.append(" & ");break;

					case ADD : out.append(" + ");break;
					case SUB : out.append(" - ");break;
					case MUL : out.append(" * ");break;
					case DIV : out.append(" / ");break;

					default : throw new IllegalArgumentException();
					}
				}

				_args.get(i).printDAG(out, false);
			}

			if (!first){
				out.append(")");
			}
		} break;

		// Other kinds print in call form, and their arguments are printed with first true since
		// the commas already delimit them.
		default :
			out.append(_type.getExportName());

			out.append("(");
			for(int i = 0; i < _args.size(); i++){
				if (i > 0){
					out.append(", ");
				}

				_args.get(i).printDAG(out, true);
			}
			out.append(")");
		}
	}

	@Override
	public boolean isCompatible(AlbiStore.Format format) {
		switch (format) {
		case ARALIA : case OPENPSA : case OPENPSA_ALBI :
			return true;
		default :
			return false;
		}
	}

	@Override
	public boolean verify(AlbiErrorHandler errorHandler, AlbiProperties props) {
		return false;
	}
}
