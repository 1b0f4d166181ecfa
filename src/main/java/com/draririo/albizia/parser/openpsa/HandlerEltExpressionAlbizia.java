/*
 * Extends the expression handler with further elements: markov references, markov-matrix and
 * markov-ra built from the mission time and the children, an infinity constant and a ratechi2
 * deviate. Names added in isKeywordExpression are built first in createExpression, and every other
 * name falls back to the parent. The extern-function path also gains empiric and predefine-tests,
 * which take the first child as a time expression and pass the rest on; other extern names go to
 * the parent's built-in lookup by name.
 */
package com.draririo.albizia.parser.openpsa;

import com.draririo.albizia.Resources;
import com.draririo.albizia.expression.Expression;
import com.draririo.albizia.expression.ExpressionEmpiric;
import com.draririo.albizia.expression.ExpressionFunction;
import com.draririo.albizia.expression.ExpressionPredefineTests;
import com.draririo.albizia.expression.ExpressionRandomDeviate;
import com.draririo.albizia.expression.markov.ExpressionMarkov;
import com.draririo.albizia.expression.markov.ExpressionMarkovMatrix;
import com.draririo.albizia.expression.markov.ExpressionMarkovRA;
import com.draririo.albizia.markov.MarkStore;
import com.draririo.albizia.parser.ConstantOPSAlbizia;

import java.util.Iterator;
import java.util.List;

import org.xml.sax.SAXException;

class HandlerEltExpressionAlbizia extends HandlerEltExpression implements ConstantOPSAlbizia
{
	/**
	 * Kept with its specific type so markov references can reach the owner's _markovs map.
	 */
	HandlerOPSAlbizia _owner;
	HandlerEltExpressionAlbizia(HandlerOPSAlbizia owner)
	{
		super(owner);
		_owner = owner;
	}
	@Override
	public boolean isKeywordExpression(String name)
	{
		if("markov".equals(name))
			return true;
		if("markov-matrix".equals(name))
			return true;
		if("markov-ra".equals(name))
			return true;
		if("infinity".equals(name))
			return true;
		if("ratechi2-deviate".equals(name))
			return true;
		return super.isKeywordExpression(name);
	}
	@Override
	protected Expression createExpression(HandlerAbstract.DataElt elt) throws SAXException
	{
		String name = elt.getName();
		switch(name)
		{
		case "markov-matrix":
		{
			return new ExpressionMarkovMatrix(getStore().getExpressionMissionTime(), getExpressionChildren());
		}
		case "markov-ra":
		{
			return new ExpressionMarkovRA(getStore().getExpressionMissionTime(), getExpressionChildren());
		}
		case "infinity":
		{
			return new ExpressionFunction(ExpressionFunction.Type.INFINITY);
		}
		case "markov":
		{
			String dataName = elt.getAttribut("name");
			// Markov definitions gathered by the owner are looked up first, then the store; an
			// unknown name reports an error and yields null.
			MarkStore markov = _owner._markovs.get(dataName);
			if(markov == null)
				markov = getStore().getMarkov(dataName);
			if(markov == null)
			{
				error(Resources.formatMsg("OPSAEXT_MARKOV_UNKNOW",dataName) );
				return null;
			}
			return new ExpressionMarkov(markov, getStore().getExpressionMissionTime());
		}
		case "ratechi2-deviate":
		{
			return createExpressionRandomDeviate(ExpressionRandomDeviate.Type.RATECHI2);
		}
		}
		return super.createExpression(elt);
	}
	@Override
	protected Expression createExpressionBuild(HandlerAbstract.DataElt elt) throws SAXException
	{
		String name = elt.getName();
		if("extern-function".equals(name))
		{
			Iterator<Expression> iargs;
			List<Expression> sons = getExpressionChildren();
			// Unlike the parent, extern-function is resolved here without the unknown-built-in
			// warning.
			name = elt.getAttribut("name");
			if("empiric".equals(name))
			{
				int nbrArgs = sons.size();
				// One time expression followed by triples whose first item is a time: e.g. 7
				// children give the time expression and two triples, while 6 fail because (6-1)%3
				// is 2.
				if(nbrArgs >= 4 && (nbrArgs-1)%3 == 0)
				{
					iargs = sons.iterator();
					Expression timeExpr = iargs.next();
					// Removing through the iterator drops the time expression from the shared
					// children list, so ExpressionEmpiric receives it separately and the list
					// holds only the triples.
					iargs.remove();
					double currentTime = Math.nextAfter(0.0, -1.0); // just below 0 so that a time of 0 is accepted
					while(iargs.hasNext())
					{
						Expression arg_t = iargs.next();
						// The other two members of each triple are skipped and only the time is
						// checked; the count rule guarantees they exist.
						iargs.next();
						iargs.next();
						if(!arg_t.isConstant())
							error(Resources.formatMsg("OPSA_EXPR_EMPIRIC_TIME", arg_t.toString()));
						double valueTime = arg_t.getValue();
						// Times must be constant and strictly increasing: 0 then 5 pass, 5 then 5
						// report OPSA_EXPR_EMPIRIC_TIMES, and a negative first time fails against
						// the start value.
						if(valueTime <= currentTime)
							error(Resources.formatMsg("OPSA_EXPR_EMPIRIC_TIMES", arg_t.toString(), valueTime, currentTime));
						currentTime = valueTime;
					}
					return new ExpressionEmpiric(timeExpr, sons);
				}
				error(Resources.formatMsg("OPSA_EXPR_EMPIRIC_NBR", nbrArgs));
			}
			if("predefine-tests".equals(name))
			{
				int nbrArgs = sons.size();
				// At least eleven children are required; the first is removed as the time
				// expression, the same way as for empiric.
				if(nbrArgs >= 11)
				{
					iargs = sons.iterator();
					Expression timeExpr = iargs.next();
					iargs.remove();
					return new ExpressionPredefineTests(timeExpr, sons);
				}
				error(Resources.formatMsg("OPSA_EXPR_PREDEFINE_TESTS_NBR", nbrArgs));
			}
			// Other extern names are looked up directly among the built-ins by their name
			// attribute.
			return createExpressionBuild(name, elt);
		}
		return super.createExpressionBuild(elt);
	}
}
