/*
 * Expression that builds a Markov chain from six scalar arguments, indexed by the IDX_ constants:
 * M, N, the on and off rates, alpha and gamma. verify checks the argument count and hands those
 * indices to the inherited verify. createStore turns them into one linear chain in which each
 * state moves to the next. Each step's rate is one multiple of the active rate smaller than the
 * step before.
 */
package com.draririo.albizia.expression.markov;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiProperties;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.expression.Expression;
import com.draririo.albizia.expression.ExpressionConstant;
import com.draririo.albizia.expression.ExpressionFunction;
import com.draririo.albizia.markov.MarkGraph;
import com.draririo.albizia.markov.MarkState;
import com.draririo.albizia.markov.MarkStore;
import com.draririo.albizia.markov.MarkTrans;
import com.draririo.albizia.store.Store;
import com.draririo.albizia.util.CopyUtility;

import java.util.Arrays;
import java.util.List;

public class ExpressionMarkovRA extends ExpressionMarkovAbstract
{
	public static final int IDX_M		  = 0;
	public static final int IDX_N		  = 1;
	public static final int IDX_LAMBDA_ON = 2;
	public static final int IDX_LAMBDA_OFF= 3;
	public static final int IDX_ALPHA     = 4;
	public static final int IDX_GAMMA	  = 5;
	
	public static final String EXPORT_NAME = "markov-ra";
	
	public ExpressionMarkovRA(Expression time, List<Expression> args)
	{
		super(time, args);
	}
	
	public ExpressionMarkovRA(Expression time, Expression... args)
	{
		this(time, Arrays.asList(args));
	}
	
	protected ExpressionMarkovRA()
	{
	}

	@Override
	public boolean verify(AlbiErrorHandler errorHandler, AlbiProperties props) 
	{
		int nbArgs = getArgs().size();
		
		if (nbArgs != 6)
		{
			errorHandler.addError(new WarningExpression(Resources.formatMsg("EXPR_VERIFY_NUMBER_ARGS", nbArgs), true));
			return true;
		}
		
		boolean res = verify(errorHandler, IDX_M, IDX_N, IDX_LAMBDA_ON, IDX_LAMBDA_OFF, IDX_ALPHA, IDX_GAMMA, -1, -1);
		
		// The inherited verify runs only when the per-argument checks found nothing.
		return res || super.verify(errorHandler, props);
	}
	
	@Override
	public ExpressionMarkovRA getCopy(CopyUtility util, Store store)
	{
		ExpressionMarkovRA dst = new ExpressionMarkovRA();
		dst.copy(this, util, store);
		return dst;
	}

	@Override
	public String getExportName() 
	{
		return EXPORT_NAME;
	}

	public int getNbState()
	{
		return (int)getArg(IDX_N).getValue();
	}

	@Override
	protected MarkStore createStore(AlbiStore albiStore, String name) 
	{
		MarkStore markStore = new MarkStore(name);
		
		int N = getNbState();
		int M = (int)getArg(IDX_M).getValue();

		Expression lambda_Actif = getLambdaActif(IDX_ALPHA, IDX_LAMBDA_ON, IDX_LAMBDA_OFF);

		// The chain has N - M + 2 states. For example, N = 4, M = 2 gives 4 states with
		// transitions 1→2 at 4λ, 2→3 at 3λ and 3→4 at 2λ, where λ is the rate from getLambdaActif.
		// The last state has no outgoing transition.
		int nbStates = N - M + 2;

		MarkGraph graph = new MarkGraph(1, null, nbStates, nbStates-1);

		for (int i = 0; i < nbStates; i++)
		{
			int id = i + 1;
			MarkState state = new MarkState(id, null);
			graph.addState(state);

			if (i+1 < nbStates)
			{
				Expression expr = new ExpressionFunction(ExpressionFunction.Type.MUL,
									new ExpressionConstant(N-i),
									lambda_Actif);

				int srcID = id;
				int tgtID = id+1;

				// Each transition reuses its source state's id.
				MarkTrans tr = new MarkTrans(id, srcID, tgtID, expr);
				graph.addTrans(tr);
			}
		}
		
		// Gamma splits the initial probability between the first state (1 - gamma) and the last
		// state (gamma).
		double gamma = getArg(IDX_GAMMA).getValue();
		MarkState state;
		state = graph.getStateFromID(1);

		state.setInitialProbability(1 - gamma);
		state = graph.getStateFromID(nbStates);

		state.setInitialProbability(gamma);
		
		// Every state except the last is marked available.
		for (int i = 1; i < nbStates; i++)
		{
			MarkState state1 = graph.getStateFromID(i);
			state1.setAvailable(true);
		}

		markStore.addGraph(graph);
		
		return markStore;
	}

}
