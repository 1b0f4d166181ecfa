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

/**
 * Markov Chain with the RRR repair policy.
 */
public class ExpressionMarkovRRR extends ExpressionMarkovAbstract {

	/** Index of parameter M (Number of needed components). */
	public static final int IDX_M = 0;
	/** Index of parameter N (Number of components). */
	public static final int IDX_N = 1;
	/** Index of parameter lambda if active. */
	public static final int IDX_LAMBDA_ON = 2;
	/** Index of parameter lambda if deactive. */
	public static final int IDX_LAMBDA_OFF = 3;
	/** Index of parameter Alpha. */
	public static final int IDX_ALPHA = 4;
	/** Index of parameter Gamma. */
	public static final int IDX_GAMMA = 5;
	/** Index of parameter TReconf. */
	public static final int IDX_TRECONF = 6;
	/** Index of parameter MDT. */
	public static final int IDX_MDT = 7;

	/** Expression export name used for import/export. */
	public static final String EXPORT_NAME = "markov-rrr";

	/**
	 * Creates a new instance of {@link ExpressionMarkovRRR}.
	 * 
	 * @param aTime
	 *            Time expression
	 * @param aArgs
	 *            Arguments expressions
	 */
	public ExpressionMarkovRRR(final Expression aTime, final List<Expression> aArgs) {
		super(aTime, aArgs);
	}

	/**
	 * Creates a new instance of {@link ExpressionMarkovRRR}.
	 * 
	 * @param aTime
	 *            Time Expression
	 * @param aArgs
	 *            Arguments Expressions
	 */
	public ExpressionMarkovRRR(final Expression aTime, final Expression... aArgs) {
		this(aTime, Arrays.asList(aArgs));
	}

	/** Used only by getCopy(). */
	protected ExpressionMarkovRRR() {
	}

	/**
	 * Returns true once an error has been reported. A wrong argument count returns at once, before
	 * the checks that take arguments by position.
	 */
	@Override
	public boolean verify(final AlbiErrorHandler aError, final AlbiProperties aProp) {

		final int aNbArgs = getArgs().size();

		if (aNbArgs != 8) {
			aError.addError(new WarningExpression(Resources.formatMsg("EXPR_VERIFY_NUMBER_ARGS", Integer.valueOf(aNbArgs)),
					true));
			return true;
		}

		boolean res = verify(aError, IDX_M, IDX_N, IDX_LAMBDA_ON, IDX_LAMBDA_OFF, IDX_ALPHA, IDX_GAMMA, IDX_TRECONF, IDX_MDT);

		// Can be dynamically limited?
		res |= verifyLimit(aError, IDX_M, IDX_N, 39);
		
		// Standard verification
		return res || super.verify(aError, aProp);
	}

	@Override
	public ExpressionMarkovRRR getCopy(final CopyUtility aCopyUtility, final Store aRootStore) {
		final ExpressionMarkovRRR dst = new ExpressionMarkovRRR();
		dst.copy(this, aCopyUtility, aRootStore);
		return dst;
	}

	@Override
	public String getExportName() {
		return EXPORT_NAME;
	}

	/**
	 * @return the number of state for the Markov chain
	 */
	public int getNbState() {
		// The cast truncates toward zero, so an N of 4.9 is read as 4.
		return (int) getArg(IDX_N).getValue();
	}

	@Override
	protected MarkStore createStore(final AlbiStore aAlbiStore, final String aStoreName) {
		final MarkStore markStore = new MarkStore(aStoreName);

		final int N = getNbState();
		final int M = (int) getArg(IDX_M).getValue();
		// Lambda *actif*
		final Expression lambda_Actif = getLambdaActif(IDX_ALPHA, IDX_LAMBDA_ON, IDX_LAMBDA_OFF);
		// lambda *
		final Expression lambda_star = (Expression) getArg(IDX_LAMBDA_OFF);
		// tr
		final Expression tr = getTReconf(IDX_TRECONF);
		// mu (MDT)
		final Expression mu = getMDT(IDX_MDT);

		// Generate graph
		final int nbStates = 2 * (N - M) + 2;
		// Odd ids are available states with X = (id-1)/2. Each even id is the down state reached
		// from the odd id just before it. Example: N=3, M=2 gives 4 states and, with mu and tr
		// set, 8 transitions.
		final MarkGraph graph = new MarkGraph(1, null, nbStates, nbStates * 3 - 4);

		// Runs N-M times and adds one odd/even pair per pass. With N = M it is skipped and only
		// states 1 and 2 are built.
		for (int i = 0; i < nbStates - 2; i += 2) {
			// State
			final int X = i / 2;
			int id = i + 1;
			MarkState state = new MarkState(id, null);
			graph.addState(state);
			
			// Add transition mu from State(i or i+1) -> State(i-2)

			if (i > 1 && mu != null) {
				// i is always even, so i > 1 skips the first pair. Repair leads back to the odd
				// state of the previous pair.
				MarkTrans tr_mu = new MarkTrans(id, id, id - 2, mu);
				graph.addTrans(tr_mu);
			}

			// Add transition */0 from State(i)) -> State(i+1)
			Expression expr = new ExpressionFunction(ExpressionFunction.Type.MUL, new ExpressionConstant(M), lambda_Actif);
			MarkTrans tr_ = new MarkTrans(id, id, id + 1, expr);
			graph.addTrans(tr_);

			// Add transition 0/* from State(i)) -> State(i+2)
			expr = new ExpressionFunction(ExpressionFunction.Type.MUL, new ExpressionConstant(N - M - X), lambda_star);
			// Inside the loop X is at most N-M-1, so this factor is at least 1.
			tr_ = new MarkTrans(id, id, id + 2, expr);
			graph.addTrans(tr_);

			// State
			id = i + 2;
			state = new MarkState(id, null);
			graph.addState(state);
			
			// Add transition mu from State(i + 1) -> State(i)
			if (mu != null) {
				// Repair from a down state returns to the odd state of its own pair.
				MarkTrans tr_mu = new MarkTrans(id, id, id - 1, mu);
				graph.addTrans(tr_mu);
			}

			// Add transition tr from State(i + 1) -> State(i + 2)
			if (tr != null) {
				// A null reconfiguration time leaves the down state with only repair and
				// further-failure exits.
				tr_ = new MarkTrans(id, id, id + 1, tr);
				graph.addTrans(tr_);
			}

			// Add transition X/* from State(i+1) -> State(i+3)
			expr = new ExpressionFunction(ExpressionFunction.Type.ADD, new ExpressionFunction(ExpressionFunction.Type.MUL, new ExpressionConstant(M - 1), lambda_Actif), new ExpressionFunction(ExpressionFunction.Type.MUL, new ExpressionConstant(N - M - X), lambda_star));
			// Goes to the next pair's down state, skipping that pair's available state.
			tr_ = new MarkTrans(id, id, id + 2, expr);
			graph.addTrans(tr_);
		}

		// Add transition mu from State(nbStates-2 or nbStates-1) -> State(nbStates-3)
		int id = nbStates - 1;
		MarkState state = new MarkState(id, null);
		graph.addState(state);

		// Add transition mu from State(i or i+1) -> State(i-2)
		if (id > 1 && mu != null) {
			MarkTrans tr_mu = new MarkTrans(id, id, id - 2, mu);
			graph.addTrans(tr_mu);
		}

		// Add transition */0 from State(nbStates-1)) -> State(nbStats)
		Expression expr = new ExpressionFunction(ExpressionFunction.Type.MUL, new ExpressionConstant(M), lambda_Actif);
		// Here X = N-M, so the standby term would be zero and only the active rate is used.
		MarkTrans tr_ = new MarkTrans(id, id, id + 1, expr);
		graph.addTrans(tr_);

		// Add transition mu from State(nbStates) -> State(nbStates-1)
		id = nbStates;
		state = new MarkState(id, null);
		graph.addState(state);
		if (mu != null) {
			// mu
			MarkTrans tr_mu = new MarkTrans(id, id, id - 1, mu);
			graph.addTrans(tr_mu);
		}

		// Set initial states
		final double gamma = getArg(IDX_GAMMA).getValue();
		// Initial state is step 1
		MarkState state1 = graph.getStateFromID(1);
		// Gamma moves from state 1 to the last state, so the two initial probabilities add up to
		// 1.
		state1.setInitialProbability(1 - gamma);
		// Failed state is step nbStates
		state1 = graph.getStateFromID(nbStates);
		state1.setInitialProbability(gamma);

		// Available states
		for (int i = 0; i < nbStates - 2; i += 2) {
			final int id1 = i + 1;
			// Only odd ids are available. This loop and the line after it cover 1, 3, ...,
			// nbStates-1.
			final MarkState state_ = graph.getStateFromID(id1);
			state_.setAvailable(true);
		}

		// Last available state
		final int id1 = nbStates - 1;
		state1 = graph.getStateFromID(id1);
		state1.setAvailable(true);

		markStore.addGraph(graph);

		return markStore;
	}
}
