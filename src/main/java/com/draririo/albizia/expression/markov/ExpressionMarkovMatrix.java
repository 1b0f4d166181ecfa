/*
 * Expression that builds a Markov store from an explicit matrix. Argument 0 is the state count n,
 * followed by n×n transition rates in row order, then n initial probabilities (Pr), then n
 * availability flags (Eff). verify checks that layout and the values before deferring to the
 * inherited checks. getTransitions, getPr and getEff slice the same argument list that createStore
 * reads to build one graph of n states.
 */
package com.draririo.albizia.expression.markov;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiProperties;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.expression.Expression;
import com.draririo.albizia.markov.MarkGraph;
import com.draririo.albizia.markov.MarkState;
import com.draririo.albizia.markov.MarkStore;
import com.draririo.albizia.markov.MarkTrans;
import com.draririo.albizia.store.Store;
import com.draririo.albizia.util.CopyUtility;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class ExpressionMarkovMatrix extends ExpressionMarkovAbstract
{
	public static final String EXPORT_NAME = "markov-matrix";
	
	public ExpressionMarkovMatrix(Expression time, List<Expression> args)
	{
		super(time, args);
	}
	
	public ExpressionMarkovMatrix(Expression time, Expression... args)
	{
		this(time, Arrays.asList(args));
	}
	
	protected ExpressionMarkovMatrix()
	{
	}

	/**
	 * Returns true when a problem was found. The inherited verify runs only when these checks
	 * pass, because the final or short-circuits.
	 */
	@Override
	public boolean verify(AlbiErrorHandler errorHandler, AlbiProperties props) 
	{
		int nbArgs = getArgs().size();
		
		if (nbArgs < 5)
		{
			errorHandler.addError(new WarningExpression(Resources.formatMsg("EXPR_VERIFY_NUMBER_ARGS", nbArgs), true));
			return true;
		}
		
		Expression nbStatesExpr = getArgs().get(0);
		double nbStatesVal = nbStatesExpr.getValue();
		
		// The state count must be a whole, nonzero number.
		if (nbStatesVal % 1 != 0 || nbStatesVal == 0)
		{
			errorHandler.addError(new WarningExpression(Resources.formatMsg("EXPR_VERIFY_MARKOV_STATES", nbStatesVal), true));
			return true;
		}
		int nbStates = (int)nbStatesVal;
		
		// Apart from the count, the arguments must form n+2 rows of n: the matrix rows plus Pr and
		// Eff. Example: n = 2 needs 1 + 2×4 = 9 arguments, and (9 - 1)/2 = 4 = n + 2.
		nbArgs--;
		if (nbArgs % nbStates != 0)
		{
			errorHandler.addError(new WarningExpression(Resources.formatMsg("EXPR_VERIFY_MARKOV_STATES", nbStatesVal), true));
			return true;
		}
		int rows = nbArgs / nbStates;
		
		if (rows - 2 != nbStates)
		{
			errorHandler.addError(new WarningExpression(Resources.formatMsg("EXPR_VERIFY_NUMBER_ARGS", nbArgs + 1), true));
			return true;
		}
		
		boolean result = false;
		
		Iterator<Expression> iArgs = getArgs().iterator();
		// Skips the state count so the iterator starts at the first rate.
		iArgs.next();
		
		// Every rate is checked, including the diagonal entries that createStore does not turn
		// into transitions.
		for (int i = 0; i < nbStates; i++)		// Transitions matrix
		{
			for (int j = 0; j < nbStates; j++)
			{
				Expression expr = iArgs.next();
				result |= this.verifyRate(expr, errorHandler);
			}
		}
		
		double sum = 0;
		for (int i = 0; i < nbStates; i++)		// Pr
		{
			Expression expr = iArgs.next();
			result |= this.verifyPrba(expr, errorHandler);
			sum += expr.getValue();
		}
		// The Pr values must sum to 1, within rounding error.
		if (Math.abs(sum - 1.0) > nbStates * Math.ulp(1.0))
		{
			errorHandler.addError(new WarningExpression(Resources.formatMsg("EXPR_VERIFY_MARKOV_SUM", "Pr", sum), true));
			result = true;
		}
		
		for (int i = 0; i < nbStates; i++)		// Eff
		{
			Expression expr = iArgs.next();
			result |= this.verifyPrba(expr, errorHandler);
		}
				
		return result || super.verify(errorHandler, props);
	}
	
	public int getNbState()
	{
		return (int)getArgs().get(0).getValue();
	}
	
	/**
	 * The sub-list bounds follow the layout; for n = 3, the transitions are arguments 1 to 9, Pr
	 * is 10 to 12 and Eff is 13 to 15.
	 */
	public List<Expression> getTransitions()
	{
		int n = getNbState();
		return getArgs().subList(1, n*n+1);
	}
	
	public List<Expression> getPr()
	{
		int n = getNbState();
		return getArgs().subList(1+n*n, n * (n+1) + 1);
	}
	
	public List<Expression> getEff()
	{
		int n = getNbState();
		return getArgs().subList(1+n * (n+1), n * (n+2) + 1);
	}
	
	@Override
	public ExpressionMarkovMatrix getCopy(CopyUtility util, Store store)
	{
		ExpressionMarkovMatrix dst = new ExpressionMarkovMatrix();
		dst.copy(this, util, store);
		return dst;
	}

	@Override
	public String getExportName() 
	{
		return EXPORT_NAME;
	}
	
	/**
	 * States get ids 1..n. Each off-diagonal rate becomes a transition from row state i to column
	 * state j. Its id is n(i-1)+j, the entry's 1-based position in the matrix; for example, n = 3,
	 * i = 2, j = 3 gives 6.
	 */
	@Override
	protected MarkStore createStore(AlbiStore albiStore, String name) 
	{
		MarkStore markStore = new MarkStore(name);
		
		int nbStates = getNbState();
		
		Iterator<Expression> iArgs = getTransitions().iterator();
		
		MarkGraph graph = new MarkGraph(1, null, nbStates, nbStates*nbStates);

		for (int i = 1; i <= nbStates; i++)
		{
			MarkState state = new MarkState(i, null);
			graph.addState(state);

			for (int j = 1; j <= nbStates; j++)
			{
				// The diagonal entry is still consumed so the iterator stays aligned with the row
				// order.
				Expression expr = iArgs.next();
				
				if (i != j)
				{
					int id = nbStates * (i-1) + j;
					int srcID = i;
					int tgtID = j;
					MarkTrans tr = new MarkTrans(id, srcID, tgtID, expr);
					graph.addTrans(tr);
				}
			}
		}
		
		iArgs = getPr().iterator();
		for (int i = 1; i <= nbStates; i++)
		{
			MarkState state = graph.getStateFromID(i);
			Expression expr = iArgs.next();
			state.setInitialProbability(expr.getValue());
		}
		
		iArgs = getEff().iterator();
		for (int i = 1; i <= nbStates; i++)
		{
			MarkState state = graph.getStateFromID(i);
			Expression expr = iArgs.next();
			// Only an Eff value exactly equal to 1 marks the state available.
			state.setAvailable(expr.getValue() == 1);
		}
		
		markStore.addGraph(graph);
		
		return markStore;
	}

}
