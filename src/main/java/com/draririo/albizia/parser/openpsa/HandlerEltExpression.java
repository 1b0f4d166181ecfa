/*
 * Builds an expression tree from an XML expression element and its nested expression elements as
 * SAX events arrive. Each nested expression element gets its own handler from the factory. Start
 * and end events are passed down to that child, and when the child reports it is finished its
 * result is appended to this handler's children list. When this handler's own closing tag arrives
 * with no child pending, createExpression turns the element name and the collected children into
 * an Expression, checking the child count for each kind. isKeywordExpression decides which element
 * names are accepted as nested expressions, and subclasses widen both it and createExpression.
 */
package com.draririo.albizia.parser.openpsa;

import com.draririo.albizia.Resources;
import com.draririo.albizia.expression.Expression;
import com.draririo.albizia.expression.ExpressionBuiltIn;
import com.draririo.albizia.expression.ExpressionConstant;
import com.draririo.albizia.expression.ExpressionFunction;
import com.draririo.albizia.expression.ExpressionParameter;
import com.draririo.albizia.expression.ExpressionRandomDeviate;
import com.draririo.albizia.store.Parameter;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

class HandlerEltExpression extends HandlerEltDefaultOPSA
{
	/**
	 * Result of this element; it stays null until the closing tag is handled, and afterwards too
	 * whenever createExpression returns null, as it does for bin.
	 */
	Expression _expr;
	/**
	 * True when this element is a switch, the only context in which case children are accepted.
	 */
	Boolean _bSwitchExpr;
	/**
	 * Results of finished child handlers in document order; the create methods hand this same list
	 * to the expressions they build, and some edit it in place first.
	 */
	List<Expression> _childrenExpr;
	HandlerEltExpression(HandlerOPSA owner)
	{
		super(owner);
	}
	@Override
	public HandlerElement startWith(HandlerAbstract.DataElt elt) throws SAXException
	{
		// Clears the nesting counter so isFinnish counts from this element's own start tag; the
		// children list and result are cleared too, so nothing carries over if the instance is
		// reused.
		reset();
		_bSwitchExpr = "switch".equals(elt.getName());
		_childrenExpr = new ArrayList<>();
		_expr = null;
		return this;
	}
	protected List<Expression> getExpressionChildren()
	{
		return _childrenExpr;
	}
	public Expression getExpression()
	{
		return _expr;
	}
	/**
	 * Element names accepted as nested expression children. A name listed here but not handled in
	 * createExpression yields a null result, which endElt expects only for bin, whose children are
	 * spliced into the parent instead.
	 */
	public boolean isKeywordExpression(String name)
	{
		if("bool".equals(name))
			return true;
		if("int".equals(name))
			return true;
		if("float".equals(name))
			return true;
		if("bin".equals(name))
			return true;
		if("parameter".equals(name))
			return true;
		if("system-mission-time".equals(name))
			return true;
		if("neg".equals(name))
			return true;
		if("add".equals(name))
			return true;
		if("sub".equals(name))
			return true;
		if("mul".equals(name))
			return true;
		if("div".equals(name))
			return true;
		if("pi".equals(name))
			return true;
		if("abs".equals(name))
			return true;
		if("acos".equals(name))
			return true;
		if("asin".equals(name))
			return true;
		if("atan".equals(name))
			return true;
		if("cos".equals(name))
			return true;
		if("cosh".equals(name))
			return true;
		if("exp".equals(name))
			return true;
		if("log".equals(name))
			return true;
		if("log10".equals(name))
			return true;
		if("mod".equals(name))
			return true;
		if("pow".equals(name))
			return true;
		if("sin".equals(name))
			return true;
		if("sinh".equals(name))
			return true;
		if("tan".equals(name))
			return true;
		if("tanh".equals(name))
			return true;
		if("sqrt".equals(name))
			return true;
		if("ceil".equals(name))
			return true;
		if("floor".equals(name))
			return true;
		if("min".equals(name))
			return true;
		if("max".equals(name))
			return true;
		if("mean".equals(name))
			return true;
		if("not".equals(name))
			return true;
		if("and".equals(name))
			return true;
		if("or".equals(name))
			return true;
		if("eq".equals(name))
			return true;
		if("df".equals(name))
			return true;
		if("lt".equals(name))
			return true;
		if("gt".equals(name))
			return true;
		if("leq".equals(name))
			return true;
		if("geq".equals(name))
			return true;
		if("ite".equals(name))
			return true;
		if("switch".equals(name))
			return true;
		if("exponential".equals(name))
			return true;
		if("GLM".equals(name))
			return true;
		if("Weibull".equals(name))
			return true;
		if("periodic-test".equals(name))
			return true;
		if("extern-function".equals(name))
			return true;
		if("uniform-deviate".equals(name))
			return true;
		if("normal-deviate".equals(name))
			return true;
		if("lognormal-deviate".equals(name))
			return true;
		if("gamma-deviate".equals(name))
			return true;
		if("beta-deviate".equals(name))
			return true;
		if("histogram".equals(name))
			return true;
		return false;
	}
	@Override
	protected void startPrivateElt(HandlerAbstract.DataElt elt) throws SAXException
	{
		String eltName = elt.getName();
		if(isKeywordExpression(eltName))
		{
			// Every nested expression gets a fresh handler from the factory, so the tree is built
			// recursively with one handler per element.
			_child = getFactory().createHEltExpression().startWith(elt);
		}
		else if(_bSwitchExpr && "case".equals(eltName))
		{
			// case is accepted only directly inside a switch; anywhere else it falls through to
			// treatUnknowElement.
			_child = getFactory().createHEltExpression().startWith(elt);
		}
		else
		{
			treatUnknowElement(elt.getName());
		}
	}
	@Override
	public void endElt(HandlerAbstract.DataElt elt) throws SAXException
	{
		// Decrements on every end tag, nested ones included, keeping the counter balanced against
		// startElt so that isFinnish reflects this element's own closing tag.
		endElt();
		if(_child != null)
		{
			// The end event is forwarded first so that, on the child's own closing tag, the child
			// builds its expression before this handler reads it below.
			_child.endElt(elt);
			if(_child.isFinnish())
			{
				// elt is the element just closed, which is the child's own element once the child
				// is finished; a bin child builds no expression, so its collected children are
				// added directly, e.g. a bin holding an int and a float adds two entries here
				// instead of one.
				if(elt.getName().equals("bin"))
					_childrenExpr.addAll(((HandlerEltExpression)_child).getExpressionChildren());
				else
					_childrenExpr.add(((HandlerEltExpression)_child).getExpression());
				_child = null;
			}
		}
		else if(isFinnish() && _expr == null)
		{
			// Built on this element's own closing tag when no child handler is pending; the null
			// check keeps it from being built twice.
			_expr = createExpression(elt);
		}
	}
	@Override
	protected void endPrivateElt(HandlerAbstract.DataElt elt) throws SAXException {}
	/**
	 * Dispatches on the element name and checks the collected children against what that kind
	 * needs; a name with no branch here returns null.
	 */
	protected Expression createExpression(HandlerAbstract.DataElt elt) throws SAXException
	{
		String name = elt.getName();
		if("float".equals(name))
		{
			double value = elt.getFloatAttribut("value");
			if(Double.isInfinite(value))
			{
				return new ExpressionFunction(ExpressionFunction.Type.INFINITY);
			}
			return new ExpressionConstant(value);
		}
		if("int".equals(name))
		{
			long value = elt.getLongAttribut("value");
			return new ExpressionConstant(value);
		}
		if("bool".equals(name))
		{
			boolean value = elt.getBoolAttribut("value");
			return new ExpressionConstant(value);
		}
		if("parameter".equals(name))
		{
			String dataName = elt.getAttribut("name");
			Parameter param = getParams().get(dataName);
			// An undefined parameter is reported as a warning. The store's parameter of that name is
			// used, or a new one is registered in the store, so a later reference with the same name
			// or the later definition finds that parameter.
			if(param == null)
			{
				warning(Resources.formatMsg("OPSA_PARAM_UNDEFINE", dataName));
				param = getStore().getParameter(dataName);
			}
			if(param == null)
			{
				param = new Parameter(dataName);
				getStore().setParameter(dataName, param);
			}
			return new ExpressionParameter(param);
		}
		if("system-mission-time".equals(name))
		{
			// Taken from the store instead of being built here.
			return getStore().getExpressionMissionTime();
		}
		if("neg".equals(name))
			return createExpressionNum(ExpressionFunction.Type.NEG);
		if("add".equals(name))
			return createExpressionNum(ExpressionFunction.Type.ADD);
		if("sub".equals(name))
			return createExpressionNum(ExpressionFunction.Type.SUB);
		if("mul".equals(name))
			return createExpressionNum(ExpressionFunction.Type.MUL);
		if("div".equals(name))
			return createExpressionNum(ExpressionFunction.Type.DIV);
		if("pi".equals(name))
			return new ExpressionFunction(ExpressionFunction.Type.PI);
		if("abs".equals(name))
			return createExpressionNum(ExpressionFunction.Type.ABS);
		if("acos".equals(name))
			return createExpressionNum(ExpressionFunction.Type.ACOS);
		if("asin".equals(name))
			return createExpressionNum(ExpressionFunction.Type.ASIN);
		if("atan".equals(name))
			return createExpressionNum(ExpressionFunction.Type.ATAN);
		if("cos".equals(name))
			return createExpressionNum(ExpressionFunction.Type.COS);
		if("cosh".equals(name))
			return createExpressionNum(ExpressionFunction.Type.COSH);
		if("exp".equals(name))
			return createExpressionNum(ExpressionFunction.Type.EXP);
		if("log".equals(name))
			return createExpressionNum(ExpressionFunction.Type.LOG);
		if("log10".equals(name))
			return createExpressionNum(ExpressionFunction.Type.LOG10);
		if("mod".equals(name))
			return createExpressionNum(ExpressionFunction.Type.MOD);
		if("pow".equals(name))
			return createExpressionNum(ExpressionFunction.Type.POW);
		if("sin".equals(name))
			return createExpressionNum(ExpressionFunction.Type.SIN);
		if("sinh".equals(name))
			return createExpressionNum(ExpressionFunction.Type.SINH);
		if("tan".equals(name))
			return createExpressionNum(ExpressionFunction.Type.TAN);
		if("tanh".equals(name))
			return createExpressionNum(ExpressionFunction.Type.TANH);
		if("sqrt".equals(name))
			return createExpressionNum(ExpressionFunction.Type.SQRT);
		if("ceil".equals(name))
			return createExpressionNum(ExpressionFunction.Type.CEIL);
		if("floor".equals(name))
			return createExpressionNum(ExpressionFunction.Type.FLOOR);
		if("min".equals(name))
			return createExpressionNum(ExpressionFunction.Type.MIN);
		if("max".equals(name))
			return createExpressionNum(ExpressionFunction.Type.MAX);
		if("mean".equals(name))
			return createExpressionNum(ExpressionFunction.Type.MEAN);
		if("not".equals(name))
			return createExpressionBool(ExpressionFunction.Type.NOT);
		if("and".equals(name))
			return createExpressionBool(ExpressionFunction.Type.AND);
		if("or".equals(name))
			return createExpressionBool(ExpressionFunction.Type.OR);
		if("eq".equals(name))
			return createExpressionBool(ExpressionFunction.Type.EQ);
		if("df".equals(name))
			return createExpressionBool(ExpressionFunction.Type.DF);
		if("lt".equals(name))
			return createExpressionNum(ExpressionFunction.Type.LT);
		if("gt".equals(name))
			return createExpressionNum(ExpressionFunction.Type.GT);
		if("leq".equals(name))
			return createExpressionNum(ExpressionFunction.Type.LEQ);
		if("geq".equals(name))
			return createExpressionNum(ExpressionFunction.Type.GEQ);
		if("ite".equals(name))
		{
			// Exactly three children are required, kept in document order; a wrong count reports
			// OPSA_EXPR_CHILDREN with =3.
			List<Expression> sons = getExpressionChildren();
			if(sons.size() == 3)
				return new ExpressionFunction(ExpressionFunction.Type.ITE, sons);
			error(Resources.formatMsg("OPSA_EXPR_CHILDREN", "<" + name + ">", "=3"));
		}
		if("case".equals(name))
		{
			// A case must have exactly two children; it only reaches here from inside a switch,
			// because startPrivateElt accepts case nowhere else.
			List<Expression> sons = getExpressionChildren();
			if(sons.size() == 2)
				return new ExpressionFunction(ExpressionFunction.Type.CASE, sons);
			error(Resources.formatMsg("OPSA_EXPR_CHILDREN", "<" + name + ">", "=2"));
		}
		if("switch".equals(name))
		{
			List<Expression> sons = getExpressionChildren();
			// Every child but the last must be a CASE function and the last is the fallback; e.g.
			// children case, case, float pass, while case, float, case stops at the float with
			// OPSA_EXPR_SWITCH_NOCASE and returns null.
			if(sons.size() != 0)
			{
				for(int i = 0; i < sons.size()-1; i++)
				{
					Expression son = sons.get(i);
					if(!(son instanceof ExpressionFunction) || ((ExpressionFunction)son).getType() != ExpressionFunction.Type.CASE)
					{
						error(Resources.formatMsg("OPSA_EXPR_SWITCH_NOCASE", son.toString()));
						return null;
					}
				}
				Expression son = sons.get(sons.size()-1);
				// A case in last position means no fallback value was given; this is reported
				// through error before the SWITCH is built.
				if((son instanceof ExpressionFunction) && ((ExpressionFunction)son).getType() == ExpressionFunction.Type.CASE)
					error(Resources.formatMsg("OPSA_EXPR_SWITCH_ELSE", son.toString()));
				return new ExpressionFunction(ExpressionFunction.Type.SWITCH, sons);
			}
			// An empty switch reports OPSA_EXPR_CHILDREN with >0.
			error(Resources.formatMsg("OPSA_EXPR_CHILDREN", "<" + name + ">", ">0"));
		}
		if("exponential".equals(name))
			return createExpressionBuild(elt);
		if("GLM".equals(name))
			return createExpressionBuild(elt);
		if("Weibull".equals(name))
			return createExpressionBuild(elt);
		if("periodic-test".equals(name))
			return createExpressionBuild(elt);
		// extern-function is resolved by its name attribute in createExpressionBuild.
		if("extern-function".equals(name))
			return createExpressionBuild(elt);
		if("uniform-deviate".equals(name))
			return createExpressionRandomDeviate(ExpressionRandomDeviate.Type.UNIF);
		if("normal-deviate".equals(name))
			return createExpressionRandomDeviate(ExpressionRandomDeviate.Type.NORM);
		if("lognormal-deviate".equals(name))
			return createExpressionRandomDeviate(ExpressionRandomDeviate.Type.NLOG);
		if("gamma-deviate".equals(name))
			return createExpressionRandomDeviate(ExpressionRandomDeviate.Type.GAMMA);
		if("beta-deviate".equals(name))
			return createExpressionRandomDeviate(ExpressionRandomDeviate.Type.BETA);
		if("histogram".equals(name))
			return createExpressionRandomDeviate(ExpressionRandomDeviate.Type.HISTOGRAM);
		return null;
	}
	/**
	 * A getNbrArg of -1 means one or more children and any other value demands exactly that many;
	 * e.g. a type with count 2 given three children reports OPSA_EXPR_CHILDREN with =2 and returns
	 * null.
	 */
	private Expression createExpressionNum(ExpressionFunction.Type type)  throws SAXException
	{
		int nbrArg = type.getNbrArg();
		List<Expression> sons = getExpressionChildren();
		if(nbrArg == -1 && sons.size() > 0)
			return new ExpressionFunction(type, sons);
		if(nbrArg >= 0 && sons.size() == nbrArg)
			return new ExpressionFunction(type, sons);
		if(nbrArg == -1)
			error(Resources.formatMsg("OPSA_EXPR_CHILDREN", "<" + type.getExportName() + ">", ">0"));
		else
			error(Resources.formatMsg("OPSA_EXPR_CHILDREN", "<" + type.getExportName() + ">", "=" + nbrArg));
		return null;
	}
	/**
	 * Validates the same way as createExpressionNum: -1 means one or more children, any other
	 * value an exact count.
	 */
	private Expression createExpressionBool(ExpressionFunction.Type type)  throws SAXException
	{
		int nbrArg = type.getNbrArg();
		List<Expression> sons = getExpressionChildren();
		if(nbrArg == -1 && sons.size() > 0)
			return new ExpressionFunction(type, sons);
		if(nbrArg >= 0 && sons.size() == nbrArg)
			return new ExpressionFunction(type, sons);
		if(nbrArg == -1)
			error(Resources.formatMsg("OPSA_EXPR_CHILDREN", "<" + type.getExportName() + ">", ">0"));
		else
			error(Resources.formatMsg("OPSA_EXPR_CHILDREN", "<" + type.getExportName() + ">", "=" + nbrArg));
		return null;
	}
	/**
	 * For extern-function a warning is issued and the name attribute replaces the element name as
	 * the built-in to look up; other names are looked up as they are.
	 */
	protected Expression createExpressionBuild(HandlerAbstract.DataElt elt) throws SAXException
	{
		String eltName = elt.getName();
		if("extern-function".equals(eltName))
		{
			warning(Resources.formatMsg("OPSA_EXPR_BUILDIN_UNKNOW", eltName));
			eltName = elt.getAttribut("name");
		}
		return createExpressionBuild(eltName, elt);
	}
	protected Expression createExpressionBuild(String eltName, HandlerAbstract.DataElt elt) throws SAXException
	{
		List<Expression> sons = getExpressionChildren();
		String findName = null;
		ExpressionBuiltIn.Type[] types = ExpressionBuiltIn.Type.values();
		// Scanning continues after a name match, so a name offered by several types with different
		// argument counts is resolved by the number of children; the first type matching both
		// wins.
		for(int i=0;i<types.length;i++)
		{
			if(types[i].getExportName().equals(eltName))
			{
				findName = eltName;
				if(types[i].getNbrArg() == sons.size())
					return new ExpressionBuiltIn(types[i], sons);
			}
		}
		// findName tells a known name with the wrong child count apart from a name no type
		// exports.
		if(findName != null)
			error(Resources.formatMsg("OPSA_EXPR_BUILDIN_ARGS", "<" + findName + ">", "!=" + sons.size()));
		else
			error(Resources.formatMsg("OPSA_EXPR_BUILDIN_UNKNOW", eltName));
		return null;
	}
	protected Expression createExpressionRandomDeviate(ExpressionRandomDeviate.Type type) throws SAXException
	{
		// An infinite count accepts any number of children; otherwise the int size is compared
		// with the float count, so e.g. 2 children against 2.0 pass.
		float nbrArg = type.getNbrArg();
		List<Expression> sons = getExpressionChildren();
		if(sons.size() != nbrArg)
			if(!Float.isInfinite(nbrArg))
			{
				error(Resources.formatMsg("OPSA_EXPR_CHILDREN", "<" + type.getExportName() + ">", "=" + nbrArg));
				return null;
			}
		// The insertion edits the shared children list in place before it is handed to the
		// deviate.
		if(type == ExpressionRandomDeviate.Type.HISTOGRAM)
		{
			// histogram deviate takes an extra constant 0 argument at index 1
			sons.add(1, new ExpressionConstant(0.0));
		}
		return new ExpressionRandomDeviate(type, sons);
	}
}
