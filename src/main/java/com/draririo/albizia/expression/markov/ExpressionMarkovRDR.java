/*
 * Expression that builds a Markov chain from seven arguments: M, N, the on and off rates, alpha,
 * gamma and a reconfiguration value. verify checks the count, runs the inherited per-argument
 * checks, and passes M and N with the bound 39 to verifyLimit. createStore lays out states in
 * odd/even pairs and links them with rates built from the active rate, the raw off rate and the
 * reconfiguration expression. A final pair ends the chain.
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

public class ExpressionMarkovRDR extends ExpressionMarkovAbstract
{
	public static final int IDX_M		   = 0;
	public static final int IDX_N		   = 1;
	public static final int IDX_LAMBDA_ON  = 2;
	public static final int IDX_LAMBDA_OFF = 3;
	public static final int IDX_ALPHA      = 4;
	public static final int IDX_GAMMA	   = 5;
	public static final int IDX_TRECONF	   = 6;
	
	public static final String EXPORT_NAME = "markov-rdr";
		
	public ExpressionMarkovRDR(Expression time, List<Expression> args)
	{
		super(time, args);
	}
	
	public ExpressionMarkovRDR(Expression time, Expression... args)
	{
		this(time, Arrays.asList(args));
	}
	
	protected ExpressionMarkovRDR()
	{
	}

	@Override
	public boolean verify(AlbiErrorHandler errorHandler, AlbiProperties props) 
	{
		int nbArgs = getArgs().size();
		
		if (nbArgs != 7)
		{
			errorHandler.addError(new WarningExpression(Resources.formatMsg("EXPR_VERIFY_NUMBER_ARGS", nbArgs), true));
			return true;
		}
		
		boolean res = verify(errorHandler, IDX_M, IDX_N, IDX_LAMBDA_ON, IDX_LAMBDA_OFF, IDX_ALPHA, IDX_GAMMA, IDX_TRECONF, -1);
		res |= verifyLimit(errorHandler, IDX_M, IDX_N, 39);

		return res || super.verify(errorHandler, props);
	}
	
	@Override
	public ExpressionMarkovRDR getCopy(CopyUtility util, Store store)
	{
		ExpressionMarkovRDR dst = new ExpressionMarkovRDR();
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
		// lambda_star is the off-rate argument itself, not combined with alpha.
		Expression lambda_star = (Expression) getArg(IDX_LAMBDA_OFF);

		Expression tr = getTReconf(IDX_TRECONF);
		
		// Each X from 0 to N-M-1 gives an odd state 2X+1 and an even state 2X+2, and one more pair
		// closes the chain, making 2(N-M)+2 states. The value 2*nbStates-3 equals four transitions
		// per pair plus the final one, which is the count when a reconfiguration rate exists.
		int nbStates = 2*(N - M) + 2;

		MarkGraph graph = new MarkGraph(1, null, nbStates, 2*nbStates-3);

		for (int i = 0; i < nbStates-2; i+=2)
		{
			int X = i / 2;
			int id = i + 1;
			MarkState state = new MarkState(id, null);
			graph.addState(state);

			// The odd state goes to its even partner at M×λa and to the next odd state at
			// (N-M-X)×λ*. Both transitions carry the source state's id.
			Expression expr1 = new ExpressionFunction(ExpressionFunction.Type.MUL,
									new ExpressionConstant(M),
									lambda_Actif);

			int srcID = id;
			int tgtID = id+1;

			MarkTrans tr1 = new MarkTrans(id, srcID, tgtID, expr1);
			graph.addTrans(tr1);

			Expression expr2 = new ExpressionFunction(ExpressionFunction.Type.MUL,
									new ExpressionConstant(N - M - X),
									lambda_star);

			int srcID1 = id;
			int tgtID1 = id+2;

			MarkTrans tr2 = new MarkTrans(id, srcID1, tgtID1, expr2);
			graph.addTrans(tr2);

			int id1 = i + 2;
			MarkState state1 = new MarkState(id1, null);
			graph.addState(state1);

			// The even state goes to the next odd state at the reconfiguration rate, but only when
			// getTReconf returns one.
			if (tr != null)
			{
				int srcID2 = id1;
				int tgtID2 = id1+1;
	
				MarkTrans tr11 = new MarkTrans(id1, srcID2, tgtID2, tr);
				graph.addTrans(tr11);
			}

			// The even state also goes to the next even state at (M-1)×λa + (N-M-X)×λ*.
			Expression expr21 = new ExpressionFunction(ExpressionFunction.Type.ADD,
									new ExpressionFunction(ExpressionFunction.Type.MUL,
														  new ExpressionConstant(M - 1),
														  lambda_Actif),
								   new ExpressionFunction(ExpressionFunction.Type.MUL,
														  new ExpressionConstant(N - M - X),
														  lambda_star));

			int srcID2 = id1;
			int tgtID2 = id1+2;

			MarkTrans tr21 = new MarkTrans(id1, srcID2, tgtID2, expr21);
			graph.addTrans(tr21);
		}
			
		// In the final pair, state nbStates-1 goes to nbStates at M×λa, and nbStates has no
		// outgoing transition. Example N = 3, M = 2 gives 4 states: 1→2 at 2λa, 1→3 at λ*, 2→3 at
		// the reconfiguration rate, 2→4 at λa + λ*, and 3→4 at 2λa.
		int id = nbStates -1;
		MarkState state = new MarkState(id, null);
		graph.addState(state);

		Expression expr1 = new ExpressionFunction(ExpressionFunction.Type.MUL,
								new ExpressionConstant(M),
								lambda_Actif);
		
		int srcID = id;
		int tgtID = id+1;
		
		MarkTrans tr1 = new MarkTrans(id, srcID, tgtID, expr1);
		graph.addTrans(tr1);

		int id1 = nbStates;
		MarkState state1 = new MarkState(id1, null);
		graph.addState(state1);

		// State 1 gets initial probability 1 - gamma, and the last state gets gamma.
		double gamma = getArg(IDX_GAMMA).getValue();
		MarkState state2;

		state2 = graph.getStateFromID(1);
		state2.setInitialProbability(1 - gamma);
		state2 = graph.getStateFromID(nbStates);
		
		state2.setInitialProbability(gamma);
		
		// Only odd states are marked available, including nbStates-1, which is set after the loop.
		// Even states and the final state are not marked.
		for (int i = 0; i < nbStates-2; i += 2)
		{
			int id2 = i+1;
			MarkState state3 = graph.getStateFromID(id2);
			state3.setAvailable(true);
		}

		int id2 = nbStates-1;
			MarkState state3 = graph.getStateFromID(id2);
			state3.setAvailable(true);
	
		markStore.addGraph(graph);

		return markStore;
	}
}
