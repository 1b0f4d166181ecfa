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
 * Markov Chain with the RP repair policy.
 */
public class ExpressionMarkovRP extends ExpressionMarkovAbstract {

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

	/** Expression export name used for import/export. */
	public static final String EXPORT_NAME = "markov-rp";

	/**
	 * Creates a new instance of {@link ExpressionMarkovRP}.
	 * 
	 * @param aTime
	 *            Time expression
	 * @param aArgs
	 *            Arguments expressions
	 */
	public ExpressionMarkovRP(final Expression aTime, final List<Expression> aArgs) {
		// Other expressions are passed through unchanged to ExpressionMarkovAbstract.
		super(aTime, aArgs);
	}

	/**
	 * Creates a new instance of {@link ExpressionMarkovRP}.
	 * 
	 * @param aTime
	 *            Time Expression
	 * @param aArgs
	 *            Arguments Expressions
	 */
	public ExpressionMarkovRP(final Expression aTime, final Expression... aArgs) {
		this(aTime, Arrays.asList(aArgs));
	}

	/** Used only by getCopy(). */
	protected ExpressionMarkovRP() {
	}

	/**
	 * Returns true once an error has been reported. A wrong argument count returns at once, before
	 * the checks that take arguments by position.
	 */
	@Override
	public boolean verify(final AlbiErrorHandler aError, final AlbiProperties aProp) {

		final int aNbArgs = getArgs().size();

		if (aNbArgs != 6) {
			aError.addError(new WarningExpression(Resources.formatMsg("EXPR_VERIFY_NUMBER_ARGS", Integer.valueOf(aNbArgs)),
					true));
			return true;
		}

		// IDX_M, IDX_N, IDX_LAMBDA_ON, IDX_LAMBDA_OFF, IDX_ALPHA, IDX_GAMMA, IDX_MTTF, IDX_MDT
		final boolean res = verify(aError, IDX_M, IDX_N, IDX_LAMBDA_ON, IDX_LAMBDA_OFF, IDX_ALPHA, IDX_GAMMA, -1, -1);

		// The shared checks get -1 in both trailing slots because this policy has no such
		// arguments. super.verify runs only if no error was found so far.
		return res || super.verify(aError, aProp);
	}

	@Override
	public ExpressionMarkovRP getCopy(final CopyUtility aCopyUtility, final Store aRootStore) {
		final ExpressionMarkovRP dst = new ExpressionMarkovRP();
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

		// Generate graph
		final int nbStates = N - M + 2;
		// There is no repair, so the only transitions are the nbStates - 1 failure steps forward.
		// Example: N=4, M=2 gives 4 states and 3 transitions.
		final MarkGraph graph = new MarkGraph(1, null, nbStates, nbStates - 1);

		for (int i = 0; i < nbStates; i++) {
			// State
			final int X = i;
			final int id = i + 1;
			final MarkState state = new MarkState(id, null);
			graph.addState(state);

			// Add transition from State(i) -> State(i+1)
			if (i + 1 < nbStates) {
				// From state X the rate is M*lambda_active + (N-M-X)*lambda_star. At the last
				// forward step X = N-M, so only the active term is left.
				final Expression expr = new ExpressionFunction(ExpressionFunction.Type.ADD, new ExpressionFunction(ExpressionFunction.Type.MUL, new ExpressionConstant(M), lambda_Actif), new ExpressionFunction(ExpressionFunction.Type.MUL, new ExpressionConstant(N - M - X), lambda_star));
				final MarkTrans tr = new MarkTrans(id, id, id + 1, expr);
				graph.addTrans(tr);
			}
		}

		// Set initial states
		final double gamma = getArg(IDX_GAMMA).getValue();
		// Initial state is step 1
		MarkState state = graph.getStateFromID(1);
		// Gamma moves from state 1 to the last state, so the two initial probabilities add up to
		// 1. This needs N >= M so that the two ids differ.
		state.setInitialProbability(1 - gamma);
		// Failed state is step nbStates
		state = graph.getStateFromID(nbStates);
		state.setInitialProbability(gamma);

		// Available states
		for (int i = 1; i < nbStates; i++) {
			// Every state except the last, failed one counts as available.
			state = graph.getStateFromID(i);
			state.setAvailable(true);
		}

		markStore.addGraph(graph);

		return markStore;
	}
}
