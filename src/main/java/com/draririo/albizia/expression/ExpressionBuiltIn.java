/*
 * Models built-in probability laws (exponential, GLM, Weibull variants, periodic-test laws,
 * constants and laws that wrap other laws) as expressions whose argument list has a fixed layout
 * per Type. The constructor checks the argument count against the Type, and verify reports
 * warnings through the error handler. prepareCompute either fills a time-to-value map for some
 * types from a set of times or clears it when that set is null or empty. evaluate() reads the time
 * argument and hands it to evaluate(T), which looks in that map before using a closed formula.
 * getLbdValue, getUFIValue, getSingularPoints and addUnreliableTimes derive further quantities,
 * and printDAG and isCompatible serve export. prepareCompute and setFactorLambda set the state
 * that later calls read, so they must run before evaluation for a map or a factor to apply.
 */
package com.draririo.albizia.expression;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiExpression;
import com.draririo.albizia.api.AlbiExpressionParsable;
import com.draririo.albizia.api.AlbiProperties;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.store.Store;
import com.draririo.albizia.util.CopyUtility;
import com.draririo.albizia.util.math.Function;
import com.draririo.albizia.util.math.Integral;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Logger;

public class ExpressionBuiltIn extends ExpressionWithArgs implements AlbiExpressionParsable, ExpressionWithLambda {

    /**
     * Used for the out-of-range factor property warning in prepareCompute and for the
     * missing-algorithm warning in getUFIValue.
     */
    private static final Logger _logger = Logger.getLogger(ExpressionBuiltIn.class.getName());

    // pour integration temporaire non fiable
    private static boolean EXPDRM_EVAL_SIMPLIFY = Boolean.getBoolean(Resources.PROP_EXPR_EXPDRM_SIMPLIFY);

    /**
     * Shared export name of GPT, FPT, EPT and SPT, so these four differ in output only by their
     * argument count.
     */
    public static final String KEY_WORD_PERIODIC_TEST = "periodic-test";

    /* indices des arguments par type de loi */
    public static final int IDX_CST_Q = 0;
    /**
     * The methods below read _args with literal indices that match these values; for example CST
     * reads its probability at 0 and its second value at 1.
     */
    public static final int IDX_CST_W = 1;
    /**
     * EXP layout: rate at 0, time at 1, matching the Type count of 2 and the time index of 1.
     */
    public static final int IDX_EXP_LBD = 0;
    public static final int IDX_EXP_TIME = 1;
    /**
     * GLM layout: initial probability g at 0, rate at 1 (read through getPrivateLambda), second
     * rate at 2, time at 3.
     */
    public static final int IDX_GLM_GAMMA = 0;
    public static final int IDX_GLM_LBD = 1;
    public static final int IDX_GLM_MU = 2;
    public static final int IDX_GLM_TIME = 3;
    /**
     * WEB layout: scale at 0, shape at 1, start delay t0 at 2, time at 3; a WEBS law reaches this
     * layout with t0 set to 0.
     */
    public static final int IDX_WEB_ALPHA = 0;
    public static final int IDX_WEB_BETA = 1;
    public static final int IDX_WEB_T0 = 2;
    public static final int IDX_WEB_TIME = 3;
    // borne inferieure des parametres eta/beta de Weibull
    static final double LIMIT_WEB_ARG = 1e-09;
    /**
     * SPT layout: rate at 0, test period at 1, first test date at 2, time at 3.
     */
    public static final int IDX_STP_LBD = 0;
    public static final int IDX_STP_T = 1;
    public static final int IDX_STP_T0 = 2;
    public static final int IDX_STP_TIME = 3;
    /**
     * EPT layout: rate at 0, repair rate at 1, test period at 2, first test date at 3, time at 4.
     */
    public static final int IDX_ETP_LBD = 0;
    public static final int IDX_ETP_MU = 1;
    public static final int IDX_ETP_T = 2;
    public static final int IDX_ETP_T0 = 3;
    public static final int IDX_ETP_TIME = 4;
    /**
     * GPT layout of twelve arguments; indices 0 to 8 are shared with FPT, omega1 sits at 9, omega2
     * at 10 and time at 11.
     */
    public static final int IDX_GTP_LBD = 0;
    public static final int IDX_GTP_LBD2 = 1;
    public static final int IDX_GTP_MU = 2;
    public static final int IDX_GTP_TAU = 3;
    public static final int IDX_GTP_THETA = 4;
    public static final int IDX_GTP_GAMMA = 5;
    public static final int IDX_GTP_PI = 6;
    public static final int IDX_GTP_X = 7;
    public static final int IDX_GTP_SIGMA = 8;
    public static final int IDX_GTP_OMEGA1 = 9;
    public static final int IDX_GTP_OMEGA2 = 10;
    public static final int IDX_GTP_TIME = 11;
    /**
     * FPT has no omega1, so its single omega moves to 9 and time to 10, one slot lower than the
     * GPT layout.
     */
    public static final int IDX_FTP_OMEGA = 9;
    public static final int IDX_FTP_TIME = 10;
    /**
     * CMT layout, read by evaluate as rate, then the date MT, then an added probability Q.
     */
    public static final int IDX_CMT_LBD = 0;
    public static final int IDX_CMT_MT = 1;
    public static final int IDX_CMT_Q = 2;
    /**
     * DRM layout; evaluate reads rate, MTTR and delay in this order, and none of them is the
     * mission time.
     */
    public static final int IDX_DRM_LBD = 0;
    public static final int IDX_DRM_MTTR = 1;
    public static final int IDX_DRM_T = 2;
    /**
     * EXPDRM layout; the value at 2 is read only when EXPDRM_EVAL_SIMPLIFY is false.
     */
    public static final int IDX_EXD_LBD = 0;
    public static final int IDX_EXD_T = 1;
    public static final int IDX_EXD_TMAX = 2;
    public static final int IDX_EXD_TIME = 3;
    /**
     * NRD layout: rate at 0 and duration at 1; evaluate gives exp(-rate*duration).
     */
    public static final int IDX_NRD_MU = 0;
    public static final int IDX_NRD_T = 1;
    public static final int IDX_ALM_LBD = 0;
    public static final int IDX_ALM_MU = 1;
    /**
     * BTI layout: start t0 at 0, duration at 1, wrapped law at 2, and at 3 the mission-time
     * expression that evaluate and getUFIValue cast and reset.
     */
    public static final int IDX_BTI_T0 = 0;
    public static final int IDX_BTI_T = 1;
    public static final int IDX_BTI_LAW = 2;
    public static final int IDX_BTI_TIME = 3;
    /**
     * FACTOR multiplies the law at 1 by the value at 0, and CONCAT adds the laws at 0 and 1.
     */
    public static final int IDX_FACTOR_FACTOR = 0;
    public static final int IDX_FACTOR_LAW = 1;
    public static final int IDX_CONCAT_LAW1 = 0;
    public static final int IDX_CONCAT_LAW2 = 1;
    /**
     * WEBP layout: initial age, eta, beta, first period start T0, period T1, the rate passed as
     * alpha, the boolean read as ara1p, the scaling coeff, and time.
     */
    public static final int IDX_WEBP_AGE0 = 0;
    public static final int IDX_WEBP_ETA = 1;
    public static final int IDX_WEBP_BETA = 2;
    public static final int IDX_WEBP_T0 = 3;
    public static final int IDX_WEBP_T = 4;
    public static final int IDX_WEBP_EFF = 5;
    public static final int IDX_WEBP_ARA1 = 6;
    public static final int IDX_WEBP_COEFF = 7;
    public static final int IDX_WEBP_TIME = 8;
    /**
     * WEBP11 layout: as WEBP up to the period, then mp and mc (checked within 0..1 and cast to
     * int) with their rates, coeff and time.
     */
    public static final int IDX_WEBP11_AGE0 = 0;
    public static final int IDX_WEBP11_ETA = 1;
    public static final int IDX_WEBP11_BETA = 2;
    public static final int IDX_WEBP11_T0 = 3;
    public static final int IDX_WEBP11_T = 4;
    public static final int IDX_WEBP11_MP = 5;
    public static final int IDX_WEBP11_ALPHAP = 6;
    public static final int IDX_WEBP11_MC = 7;
    public static final int IDX_WEBP11_ALPHAC = 8;
    public static final int IDX_WEBP11_COEFF = 9;
    public static final int IDX_WEBP11_TIME = 10;
    /**
     * WEBD layout: initial age, eta, beta, rate mu, scaling coeff and time.
     */
    public static final int IDX_WEBD_AGE0 = 0;
    public static final int IDX_WEBD_ETA = 1;
    public static final int IDX_WEBD_BETA = 2;
    public static final int IDX_WEBD_MU = 3;
    public static final int IDX_WEBD_COEFF = 4;
    public static final int IDX_WEBD_TIME = 5;

    /* ************************************************************************ */
    /**
     * Types de lois built-in
     */
    public static enum Type {
        /* limited result syntax */
        EXP("exponential", 2, 1),
        /**
         * Each constant carries its export name, the exact argument count the constructor demands,
         * and the index of the mission-time argument or -1 when there is none. For example GLM
         * needs 4 arguments with time at 3, while CST needs 2 and has none.
         */
        GLM("GLM", 4, 3),
        WEB("Weibull", 4, 3),
        /**
         * GPT and FPT share the periodic-test keyword; FPT takes one argument fewer because it has
         * no omega1.
         */
        GPT(KEY_WORD_PERIODIC_TEST, 12, 11),
        FPT(KEY_WORD_PERIODIC_TEST, 11, 10),
        EPT(KEY_WORD_PERIODIC_TEST, 5, 4),
        SPT(KEY_WORD_PERIODIC_TEST, 4, 3),
        // time delay
        BTI("bound-time", 4, -1),
        // facteur devant une LdF quelconque
        FACTOR("factor", 2, -1),
        // concatenation de 2 LdF
        CONCAT("concat", 2, -1),
        /* extended syntax */
        CST0("constant", 1, -1),
        /**
         * CST0 takes only the probability; CST adds a second value that getUFIValue returns as is
         * and that printDAG and isCompatible test for zero.
         */
        CST("constant", 2, -1),
        CMT("CMT", 3, -1),
        DRM("dormant", 3, -1),
        /* AGLM avec uniquement lambda et mu */
        AGLM("GLM-asymptotic", 2, -1),
        /* NRD (non repaired delay) avec uniquement mu et delay */
        NRD("NRD", 2, -1),
        /**
         * Declares time at index 3 even though evaluate only reads index 2 when the simplify flag
         * is false.
         */
        EXPDRM("exponential-dormant", 4, 3),
        // pure Weibull
        WEBS("Weibull", 3, 2),
        // Weibull Periodic
        WEBP("Weibull-periodic", 9, 8),
        /**
         * WEBP11 shares the export name of WEBP and is told apart only by its 11 arguments against
         * 9.
         */
        WEBP11("Weibull-periodic", 11, 10),
        // Weibull detected failures
        WEBD("Weibull-detected", 6, 5);

        /**
         * Package-private, so the constructor reads _nbr directly while other classes go through
         * the getters below.
         */
        int _nbr;
        int _timeArgIdx;
        String _name;

        private Type(String name, int nbr, int timeIdx) {
            _name = name;
            _nbr = nbr;
            _timeArgIdx = timeIdx;
        }

        public int getNbrArg() {
            return _nbr;
        }

        public String getExportName() {
            return _name;
        }

        /**
         * Gives -1 for types without a time argument, including BTI, although evaluate() reads
         * BTI's time from argument 3.
         */
        public int getMissionTimeArgIndex() {
            return _timeArgIdx;
        }

    };

    /**
     * Fixed by the constructor; after construction it is never WEBS, because WEBS is rewritten as
     * WEB.
     */
    Type _type;

    /* ************************************************************************ */
    public ExpressionBuiltIn(Type type, List<Expression> args) {
        // The superclass holds the arguments as _args, which this constructor then edits and
        // checks.
        super(args);
        // WEBS is checked against its own count of 3 before conversion, then turned into WEB by
        // inserting a constant start delay of 0 at index 2. For example WEBS(alpha, beta, T)
        // becomes WEB(alpha, beta, 0, T).
        if (type == Type.WEBS) {
            if (type._nbr != args.size()) {
                throw new IllegalArgumentException();
            }

            // transformation a la volee
            type = Type.WEB;
            _args.add(2, new ExpressionConstant(0.0d));
        }

        _type = type;
        // A count mismatch for any type, including a converted WEBS that now needs 4, throws
        // IllegalArgumentException with no message.
        if (_type._nbr != _args.size()) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Varargs form of the list constructor, with the same count check and WEBS conversion.
     */
    public ExpressionBuiltIn(Type type, Expression... args) {
        this(type, Arrays.asList(args));
    }

    // utilise pour la copie
    private ExpressionBuiltIn(Type type) {
        // Sets only the type and skips the count check; getCopy fills the arguments through
        // copy(), and the private cache fields keep their initial values.
        _type = type;
    }

    /* ************************************************************************ */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        // Arguments are compared by super.equals; this override adds only the type, so two laws
        // with equal arguments but different types differ.
        if (!super.equals(obj)) {
            return false;
        }

        ExpressionBuiltIn other = (ExpressionBuiltIn) obj;
        if (this._type != other._type) {
            return false;
        }

        return true;
    }

    @Override
    public ExpressionBuiltIn getCopy(CopyUtility util, Store store) {
        // The copy starts with no precomputed map, the default factor algorithm and no factor
        // link, so prepareCompute has to run on it before those take effect.
        ExpressionBuiltIn dst = new ExpressionBuiltIn(_type);
        dst.copy(this, util, store);
        return dst;
    }

    /**
     * @return the _type
     */
    public Type getType() {
        return _type;
    }

    @Override
    public int getMissionTimeArgIndex() {
        return _type.getMissionTimeArgIndex();
    }

    /* ************************************************************************ */
    /**
     * Retourne le nombre d'arguments de cette loi
     *
     * @return le nombre d'arguments de cette loi
     */
    @Override
    public final int getNbOfArguments() {
        // Counts the stored arguments, so a converted WEBS law reports 4.
        return _args.size();
    }

    /**
     * Retourne l'expression de l'argument d'indice idx
     *
     * @param idx Indice de l'argument (0,...)
     * @return Expression de l'argument
     */
    @Override
    public final AlbiExpression getArg(int idx) {
        // Index follows the per-type layout of the IDX constants; an index outside the list throws
        // from List.get.
        return _args.get(idx);
    }

    @Override
    public boolean isDistribution() {
        // Every type reports itself as a distribution, including FACTOR, CONCAT and BTI, which
        // wrap other laws.
        return true;
    }

    /* ************************************************************************ */
    private final boolean verifyWeb(Expression expr, AlbiErrorHandler errorHandler) {
        // A time-dependent argument is reported and returns true before its value is read.
        // Otherwise a value of 0 or below is reported, so Weibull scale and shape must be strictly
        // positive.
        if (expr.isTimeDependant()) {
            errorHandler.addError(new WarningExpression(Resources.formatMsg("EXPR_VERIFY_TIME_DEPEND", expr.toString())));
            return true;
        }

        double value = expr.getValue();
        if (value <= 0.0d) {
            errorHandler.addError(new WarningExpression(Resources.formatMsg("EXPR_VERIFY_WEB", expr.toString(), value)));
            return true;
        }

        return false;
    }

    private final boolean verifyTau(Expression expr, AlbiErrorHandler errorHandler) {
        // Same two checks as verifyWeb for a test period, but uses the date message key and passes
        // the extra true flag to the warning.
        if (expr.isTimeDependant()) {
            errorHandler.addError(new WarningExpression(Resources.formatMsg("EXPR_VERIFY_TIME_DEPEND", expr.toString())));
            return true;
        }

        double value = expr.getValue();
        if (value <= 0.0d) {
            errorHandler.addError(new WarningExpression(Resources.formatMsg("EXPR_VERIFY_DATE", expr.toString(), value), true));
            return true;
        }

        return false;
    }

    @Override
    public boolean verify(AlbiErrorHandler errorHandler, AlbiProperties props) {
        // Each check is OR-ed into result, so every check of a case runs and reports even after an
        // earlier one fails.
        boolean result = false;
        switch (_type) {
            // Only the probability at index 0 is checked here; the second CST value is not.
            case CST0:
            case CST:
                result |= verifyPrba(_args.get(0), errorHandler);
                break;
            case EXP:
                result |= verifyRate(_args.get(0), errorHandler);
                break;
            // Checks g as a probability and both rates; the time argument is not checked here.
            case GLM:
                result |= verifyPrba(_args.get(0), errorHandler);
                result |= verifyRate(_args.get(1), errorHandler);
                result |= verifyRate(_args.get(2), errorHandler);
                break;
            // Scale and shape must be positive, and the start delay at index 2 is checked as a
            // date.
            case WEB:
                result |= verifyWeb(_args.get(0), errorHandler);
                result |= verifyWeb(_args.get(1), errorHandler);
                result |= verifyDate(_args.get(2), errorHandler);
                break;
            // The constructor rewrites WEBS into WEB, so this case is reached only by an instance
            // that did not go through that constructor.
            case WEBS:
                // interdit
                throw new IllegalArgumentException();
            case WEBP:
                result |= verifyDate(_args.get(0), errorHandler);
                result |= verifyWeb(_args.get(1), errorHandler);
                result |= verifyWeb(_args.get(2), errorHandler);
                result |= verifyDate(_args.get(3), errorHandler);
                result |= verifyTau(_args.get(4), errorHandler);
                result |= verifyRate(_args.get(5), errorHandler);
                result |= verifyBool(_args.get(6), errorHandler);
                result |= verifyRate(_args.get(7), errorHandler);
                break;
            case WEBP11:
                result |= verifyDate(_args.get(0), errorHandler);
                result |= verifyWeb(_args.get(1), errorHandler);
                result |= verifyWeb(_args.get(2), errorHandler);
                result |= verifyDate(_args.get(3), errorHandler);
                result |= verifyTau(_args.get(4), errorHandler);
                // mp and mc must lie in [0, 1]; prepareCompute and evaluate then cast them to int,
                // so any value below 1 becomes 0.
                result |= verifyValues(_args.get(5), errorHandler, 0., 1.);
                result |= verifyRate(_args.get(6), errorHandler);
                result |= verifyValues(_args.get(7), errorHandler, 0., 1.);
                result |= verifyRate(_args.get(8), errorHandler);
                result |= verifyRate(_args.get(9), errorHandler);
                break;
            case WEBD:
                result |= verifyDate(_args.get(0), errorHandler);
                result |= verifyWeb(_args.get(1), errorHandler);
                result |= verifyWeb(_args.get(2), errorHandler);
                result |= verifyRate(_args.get(3), errorHandler);
                result |= verifyRate(_args.get(4), errorHandler);
                break;
            case SPT:
                result |= verifyRate(_args.get(0), errorHandler);
                result |= verifyTau(_args.get(1), errorHandler);
                result |= verifyDate(_args.get(2), errorHandler);
                break;
            case EPT:
                result |= verifyRate(_args.get(0), errorHandler);
                result |= verifyRate(_args.get(1), errorHandler);
                result |= verifyTau(_args.get(2), errorHandler);
                result |= verifyDate(_args.get(3), errorHandler);
                break;
            // GPT checks its omega2 first and then falls into the checks it shares with FPT; for
            // FPT, index 9 holds its single omega.
            case GPT:
                result |= verifyPrba(_args.get(10), errorHandler); // omega2
                // @fall-through
            case FPT:
                result |= verifyRate(_args.get(0), errorHandler); // lambda
                result |= verifyRate(_args.get(1), errorHandler); // lambdaStar
                result |= verifyRate(_args.get(2), errorHandler); // mu
                result |= verifyTau(_args.get(3), errorHandler); // tau
                result |= verifyDate(_args.get(4), errorHandler); // theta
                result |= verifyPrba(_args.get(5), errorHandler); // gammaStar
                result |= verifyDate(_args.get(6), errorHandler); // pi
                result |= verifyBool(_args.get(7), errorHandler); // avail start (X)
                result |= verifyPrba(_args.get(8), errorHandler); // sigma
                result |= verifyPrba(_args.get(9), errorHandler); // omega1

                { // pi <= tau
                    // Uses the value forms of verifyDate, so no warning comes from here. For
                    // example a period of 100 and a pi of 150 give a single warning and set
                    // result.
                    double tau = verifyDate(_args.get(3).getValue());
                    double pi = verifyDate(_args.get(6).getValue());
                    if (pi > tau) {
                        errorHandler.addError(new WarningExpression(Resources.formatMsg("EXPR_VERIFY_GPT_PI", toString(), pi, tau), true));
                        result = true;
                    }
                }
                break;
            case CMT:
                result |= verifyRate(_args.get(0), errorHandler);
                result |= verifyDate(_args.get(1), errorHandler);
                result |= verifyPrba(_args.get(2), errorHandler);
                break;
            case DRM:
                result |= verifyRate(_args.get(0), errorHandler);
                result |= verifyDate(_args.get(1), errorHandler);
                result |= verifyDate(_args.get(2), errorHandler);
                break;
            case EXPDRM:
                result |= verifyRate(_args.get(0), errorHandler);
                result |= verifyDate(_args.get(1), errorHandler);
                // tmax is checked only when the simplify flag is off, because only then does
                // evaluate read it.
                if (!EXPDRM_EVAL_SIMPLIFY) {
                    Expression tmaxExpr = _args.get(2);
                    if (verifyDate(tmaxExpr, errorHandler)) {
                        result = true;
                    } else if (Double.isInfinite(tmaxExpr.getValue())) {
                        errorHandler.addError(new WarningExpression(Resources.formatMsg("EXPR_VERIFY_DATE", tmaxExpr, Double.POSITIVE_INFINITY)));
                        result = true;
                    }
                }
                break;
            case NRD:
                result |= verifyRate(_args.get(0), errorHandler);
                result |= verifyDate(_args.get(1), errorHandler);
                break;
            case AGLM:
                result |= verifyRate(_args.get(0), errorHandler);
                result |= verifyRate(_args.get(1), errorHandler);
                break;
            // Only the duration is checked here; t0, the wrapped law and the time argument are
            // not.
            case BTI:
                result |= verifyDate(_args.get(1), errorHandler);
                break;
            case FACTOR:
                result |= verifyFactor(_args.get(0), errorHandler);
                // With the internal-rate algorithm, the wrapped law must accept a factor on its
                // rate (see isRealExpressionWithLambda), otherwise the factor has nowhere to go
                // and a warning is added.
                if (props.getIntegerProperty(PROP_EXPR_FACTOR_W, EXPR_FACTOR_W_DEFAULT) == EXPR_FACTOR_W_LBD_INTERN) {
                    // verify algo 3
                    ExpressionWithLambda exprWithLbd = verifyExpressionWithLambda(_args.get(1));
                    if (exprWithLbd == null) {
                        errorHandler.addError(new WarningExpression(Resources.formatMsg("EXPR_VERIFY_FACTOR_LBL", toString()), true));
                        result = true;
                    }
                }
                break;
            default:
                break;
        }

        // super.verify is called first, so the superclass checks always run; result was computed
        // beforehand, so the OR cannot skip any check.
        return super.verify(errorHandler, props) || result;
    }

    /* ************************************************************* */
    /** Gestion de facteurs devant des lois avec taux */
    private int _factorAlgoW = EXPR_FACTOR_W_DEFAULT;
    /**
     * Set from outside by an enclosing FACTOR law through setFactorLambda; while it is non-null,
     * getPrivateLambda multiplies rate arguments by its current value.
     */
    private Expression _factorExpressionLambda = null;

    /**
     * Test si l'expression represente un taux de cas de panne.
     */
    private ExpressionWithLambda verifyExpressionWithLambda(Expression expr) {
        // Returns null both for expressions that are not ExpressionWithLambda and for those whose
        // isRealExpressionWithLambda is false.
        if (expr instanceof ExpressionWithLambda) {
            ExpressionWithLambda result = (ExpressionWithLambda) expr;
            if (result.isRealExpressionWithLambda()) {
                return result;
            }
        }

        return null;
    }

    @Override
    public boolean isRealExpressionWithLambda() {
        // Each listed type reads its rate through getPrivateLambda, so a factor set by
        // setFactorLambda changes its result.
        switch (getType()) {
            case EXP:
            case GLM:
            case SPT:
            case EPT:
            case GPT:
            case FPT:
            case CMT:
            case DRM:
            case AGLM:
                return true;
            default:
                return false;
        }
    }

    @Override
    public void setFactorLambda(Expression expression) {
        // Stores the expression, not its value, so the factor is evaluated again at each
        // getPrivateLambda call and follows time if it depends on it; null removes the factor.
        _factorExpressionLambda = expression;
    }

    /* ************************************************************* */    
    @Override
    public void prepareCompute(AlbiStore store, SortedSet<Double> times, AlbiProperties props) {
        // A null or empty time set means reset: precomputed maps are dropped and any factor link
        // to a wrapped law is removed.
        boolean bRaZ = (times == null) || (times.size() == 0);

        // recalcul lambda uniquement si besoin   
        if (_type == Type.FACTOR) {
            // Read again on every call, so a change of the property applies from the next
            // prepareCompute.
            _factorAlgoW = props.getIntegerProperty(PROP_EXPR_FACTOR_W, EXPR_FACTOR_W_DEFAULT);

            switch (_factorAlgoW) {
                case EXPR_FACTOR_W_W: // facteur x exp | x Wei 
                case EXPR_FACTOR_W_LBD: // facteur x lambda
                    break;
                // Passes the factor expression into the wrapped law so that law scales its own
                // rate; evaluate then returns the wrapped value without multiplying again.
                case EXPR_FACTOR_W_LBD_INTERN: // facteur x expression de taux
                    ExpressionWithLambda exprWithLbd = verifyExpressionWithLambda(_args.get(1));
                    // The link is set here before the wrapped law is prepared below, so its check
                    // for a time-dependent factor sees the new factor.
                    if (exprWithLbd != null) {
                        if (bRaZ) {
                            exprWithLbd.setFactorLambda(null);
                        } else {
                            exprWithLbd.setFactorLambda(_args.get(0));
                        }
                    }
                    break;
                // Chooses W when the wrapped law is a constant, a CST0, or a CST whose second
                // value is constant, and LBD otherwise. For example factor(2, constant(q, 0))
                // selects W.
                case EXPR_FACTOR_W_AUTO: // guess !
                    _factorAlgoW = EXPR_FACTOR_W_LBD;   // sortie par defaut
                    Expression L = _args.get(1);
                    if (L instanceof ExpressionConstant) {
                        // direct cst
                        _factorAlgoW = EXPR_FACTOR_W_W;
                    } else if (L instanceof ExpressionBuiltIn) {
                        final ExpressionBuiltIn LBI = (ExpressionBuiltIn) L;
                        switch (LBI.getType()) {
                            case CST0:
                                _factorAlgoW = EXPR_FACTOR_W_W;
                                break;
                            case CST:
                                if (LBI._args.get(1).isConstant()) {
                                    _factorAlgoW = EXPR_FACTOR_W_W;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                // An unknown value stays in _factorAlgoW, so getUFIValue later takes its default
                // branch; the warning is skipped on reset.
                default:
                    // mauvaise propriete ?
                    if (!bRaZ) {
                        _logger.warning("'" + PROP_EXPR_FACTOR_W + "' property with value out-of-the-range [1-3; 100]");
                    }
                    break;
            }
        }

        switch (_type) {
            // Computes all requested times in one computeWeibullPeriodic call, with the same
            // floors and int casts as evaluate, which then only looks values up.
            case WEBP11: {
                if (bRaZ) {
                    _hashCompute = null;
                } else {
                    final double t1 = verifyDate(_args.get(4).getValue());
                    final double t0 = verifyDate(_args.get(3).getValue());
                    final int mp = (int) verifyValues(_args.get(5).getValue(), 0d, 1d);
                    final double alphap = verifyRate(_args.get(6).getValue());
                    final int mc = (int) verifyValues(_args.get(7).getValue(), 0d, 1d);
                    final double alphac = verifyRate(_args.get(8).getValue());
                    double eta = _args.get(1).getValue();
                    if (eta < LIMIT_WEB_ARG) {
                        eta = LIMIT_WEB_ARG;
                    }
                    double beta = _args.get(2).getValue();
                    if (beta < LIMIT_WEB_ARG) {
                        beta = LIMIT_WEB_ARG;
                    }
                    final double age0 = verifyDate(_args.get(0).getValue());
                    final double coeff = verifyRate(_args.get(9).getValue());

                    _hashCompute = AlgoComputeWeibull.computeWeibullPeriodic(
                            t0, t1,
                            eta, beta, mp, alphap, mc, alphac, age0, coeff,
                            times);
                }
                break;
            }
            case WEBD: {
                if (bRaZ) {
                    _hashCompute = null;
                } else {
                    // Values go to computeWeibullDetected as read, with coeff passed as its own
                    // argument rather than folded into eta.
                    final double mu = verifyRate(_args.get(3).getValue());
                    final double eta = _args.get(1).getValue();
                    final double beta = _args.get(2).getValue();
                    final double age0 = verifyDate(_args.get(0).getValue());
                    final double coeff = verifyRate(_args.get(4).getValue());

                    _hashCompute = AlgoComputeWeibull.computeWeibullDetected(eta, beta, mu, age0, coeff, times);
                }
                break;
            }
            case EPT:
            case GPT:
            case FPT:
                // No map is built on reset, when a time-dependent factor is attached (its value
                // changes with time), or for EPT and FPT when the specific property makes evaluate
                // use computeFullTestPeriodic instead of the generalised algorithm.
                if (bRaZ) {
                    _hashCompute = null;
                } else if (_factorExpressionLambda != null && _factorExpressionLambda.isTimeDependant()) {
                    _hashCompute = null;
                } else if (_type != Type.GPT && Boolean.getBoolean(Resources.PROP_EXPR_FPT_SPECIFIC)) {
                    _hashCompute = null;
                } else {
                    double lambda, lambdaStar, mu, tau, theta, gamma, pi, x, sigma, omega1, omega2;
                    switch (_type) {
                        // Same fixed values as evaluate uses for EPT: lambdaStar equals lambda, no
                        // pi, gamma or omega, available at start and sigma 1.
                        case EPT:
                            lambda = verifyRate(getPrivateLambda(0));
                            lambdaStar = lambda;
                            mu = verifyRate(_args.get(1).getValue());    // mu
                            tau = verifyDate(_args.get(2).getValue());   // tau
                            theta = verifyDate(_args.get(3).getValue()); // theta
                            gamma = 0.d;                                     // gammaStar
                            pi = 0.d;                                        // pi
                            x = 1.d;                                         // avail start=true
                            sigma = 1.d;                                     // sigma=1
                            omega1 = 0.d;                                    // omega1
                            omega2 = 0.d;                                    // omega2
                            break;
                        case GPT:
                            lambda = verifyRate(getPrivateLambda(0));
                            lambdaStar = verifyRate(getPrivateLambda(1));
                            mu = verifyRate(_args.get(2).getValue());    // mu
                            tau = verifyDate(_args.get(3).getValue());   // tau
                            theta = verifyDate(_args.get(4).getValue()); // theta
                            gamma = verifyPrba(_args.get(5).getValue()); // gammaStar
                            pi = verifyDate(_args.get(6).getValue());    // pi
                            x = verifyBool(_args.get(7).getValue());     // avail start
                            sigma = verifyPrba(_args.get(8).getValue()); // sigma
                            omega1 = verifyPrba(_args.get(9).getValue()); // omega1
                            omega2 = verifyPrba(_args.get(10).getValue());// omega2
                            break;
                        // FPT has no omega1, so it is 0 and the omega at index 9 is passed as
                        // omega2, as in evaluate.
                        case FPT:
                            lambda = verifyRate(getPrivateLambda(0));
                            lambdaStar = verifyRate(getPrivateLambda(1));
                            mu = verifyRate(_args.get(2).getValue());    // mu
                            tau = verifyDate(_args.get(3).getValue());   // tau
                            theta = verifyDate(_args.get(4).getValue()); // theta
                            gamma = verifyPrba(_args.get(5).getValue()); // gammaStar
                            pi = verifyDate(_args.get(6).getValue());    // pi
                            x = verifyBool(_args.get(7).getValue());     // avail start
                            sigma = verifyPrba(_args.get(8).getValue()); // sigma
                            omega1 = 0.d;                                    // omega1
                            omega2 = verifyPrba(_args.get(9).getValue()); // omega2
                            break;
                        // Unreachable, since the enclosing case admits only EPT, GPT and FPT.
                        default:
                            assert (false);
                            _hashCompute = null;
                            return;
                    }
                    // The map is keyed by the Double values of the given time set, so evaluate
                    // hits it only for exactly those times.
                    _hashCompute = AlgoComputeTestPeriodic.computeGeneralisedTestPeriodic2(
                            lambda, lambdaStar,
                            mu, tau, theta,
                            gamma, pi,
                            x, sigma, omega1, omega2,
                            times);
                }
                break;
            // BTI keeps no map, and the wrapped law at index 2 is not prepared here.
            case BTI:
                _hashCompute = null;
                break;
            case FACTOR:
                // Recursivite de l'algo de gestion avec expression imbriquees
                _args.get(1).prepareCompute(store, times, props);
                _hashCompute = null;
                break;
            case CONCAT:
                _args.get(0).prepareCompute(store, times, props);
                _args.get(1).prepareCompute(store, times, props);
                _hashCompute = null;
                break;
            // All other types compute their value directly in evaluate(T).
            default:
                _hashCompute = null;
                break;
        }
    }

    /**
     * Keyed by exact time; null when no precomputation applies. A lookup with any other double
     * falls back to the per-type formula.
     */
    private HashMap<Double, Double> _hashCompute = null;

    /**
     * With a factor attached, the result is the factor times the argument; for example a factor of
     * 2 and a rate of 1e-4 give 2e-4. Callers pass 0 for lambda and 1 for lambdaStar or the GLM
     * rate.
     */
    private double getPrivateLambda(int idx) {
        if (_factorExpressionLambda == null) {
            return _args.get(idx).getValue();
        } else {
            double value = _factorExpressionLambda.getValue();
            return value * _args.get(idx).getValue();
        }
    }

    /**
     * A map entry for T wins; a missing map or key falls through to the formula of the type.
     */
    private double evaluate(double T) {
        if (_hashCompute != null) {
            Double result = _hashCompute.get(T);
            if (result != null) {
                return result;
            }
        }

        switch (_type) {
            case CST0:
            case CST:
                // Constant laws ignore T and return the probability at index 0.
                return verifyPrba(_args.get(0).getValue());
            case EXP: {
                // 1 - exp(-lbd*T); for example lbd 1e-3 and T 1000 give 1 - e^-1, about 0.632.
                double lbd = verifyRate(getPrivateLambda(0));
                return 1.0d - Math.exp(-lbd * T);
            }
            // Starts at g when T is 0 and tends to l/(l+m); for example g 0 and l = m = 1 give
            // about 0.5 for large T.
            case GLM: {
                double g = verifyPrba(_args.get(0).getValue());
                double l = verifyRate(getPrivateLambda(1));
                double m = verifyRate(_args.get(2).getValue());

                if (!Double.isInfinite(l)) {
                    if (!Double.isInfinite(m)) {
                        // Handles l + m = 0 before the division, where the law stays at g.
                        if (l + m == 0.0d) {
                            return g;
                        }
                        return l / (l + m) - (l - g * (l + m)) / (l + m) * Math.exp(-(l + m) * T);
                    } else {
                        return 0d;
                    }
                } else if (!Double.isInfinite(m)) {
                    return 1d;
                } else {
                    return Double.NaN;
                }
            }
            case WEB: {
                double alpha = _args.get(0).getValue();
                if (alpha < LIMIT_WEB_ARG) {
                    alpha = LIMIT_WEB_ARG;
                }
                double beta = _args.get(1).getValue();
                if (beta < LIMIT_WEB_ARG) {
                    beta = LIMIT_WEB_ARG;
                }
                double t0 = verifyDate(_args.get(2).getValue());
                // Before t0 the elapsed time is 0, so the value is 0. For example alpha 100, beta
                // 2, t0 0 and T 100 give 1 - e^-1, about 0.632, clamped to [0, 1].
                double t = (T < t0) ? 0.0d : (T - t0);
                double value = 1 - Math.exp(-Math.pow(t / alpha, beta));
                if (value < 0.0d) {
                    value = 0.0d;
                }
                if (value > 1.0d) {
                    value = 1.0d;
                }
                return value;
            }
            case WEBS: {
                // impossible
                throw new IllegalArgumentException();
            }
            case WEBP: {
                final boolean ara1p = verifyBool(_args.get(6).getValue()) == 1.0d;
                final double T1 = verifyDate(_args.get(4).getValue());
                final double T0 = verifyDate(_args.get(3).getValue());
                final double alpha = verifyRate(_args.get(5).getValue());
                double eta = _args.get(1).getValue();
                if (eta < LIMIT_WEB_ARG) {
                    eta = LIMIT_WEB_ARG;
                }
                double beta = _args.get(2).getValue();
                if (beta < LIMIT_WEB_ARG) {
                    beta = LIMIT_WEB_ARG;
                }
                final double age0 = verifyDate(_args.get(0).getValue());
                final double coeff = verifyRate(_args.get(7).getValue());
                // Dividing eta by coeff^(1/beta) multiplies (t/eta)^beta by coeff; for example
                // coeff 4 and beta 2 halve eta.
                if (coeff > 0.0d) {
                    eta *= Math.pow(coeff, -1.0d / beta);
                }

                // Up to T0 the cumulative hazard runs from age0 to T + age0 with no age reduction.
                if (T <= T0) {
                    // pas de reduction d'age
                    double a = Math.pow(T + age0, beta) - Math.pow(age0, beta);
                    double b = Math.pow(eta, beta);
                    double value = 1 - Math.exp(-a / b);
                    if (value < 0.0d) {
                        value = 0.0d;
                    }
                    if (value > 1.0d) {
                        value = 1.0d;
                    }
                    return value;
                } else {
                    // n counts started periods; for example T0 100, T1 50 and T 180 give n = 2, so
                    // the current interval starts at 150. The hazard runs from that start to T,
                    // both shifted back by the age reduction delta.
                    final double n = 1 + (int) ((T - T0) / T1);
                    final double delta = AlgoComputeWeibull.computeWeibullPeriodicAgeRedution(ara1p, n, alpha, T1, T0, age0);

                    final double a = Math.pow(T - delta, beta) - Math.pow(T0 + (n - 1d) * T1 - delta, beta);
                    final double b = Math.pow(eta, beta);
                    final double value = 1d - Math.exp(-a / b);
                    if (value < 0.d) {
                        return 0.d;
                    } else if (value > 1.d) {
                        return 1.d;
                    } else {
                        return value;
                    }
                }
            }
            // No closed form is used: a single-time set is passed to the same algorithm as
            // prepareCompute, so this path costs one full call per time.
            case WEBP11: {
                final double T1 = verifyDate(_args.get(4).getValue());
                final double T0 = verifyDate(_args.get(3).getValue());
                final int mp = (int) verifyValues(_args.get(5).getValue(), 0d, 1d);
                final double alphap = verifyRate(_args.get(6).getValue());
                final int mc = (int) verifyValues(_args.get(7).getValue(), 0d, 1d);
                final double alphac = verifyRate(_args.get(8).getValue());
                double eta = _args.get(1).getValue();
                if (eta < LIMIT_WEB_ARG) {
                    eta = LIMIT_WEB_ARG;
                }
                double beta = _args.get(2).getValue();
                if (beta < LIMIT_WEB_ARG) {
                    beta = LIMIT_WEB_ARG;
                }
                final double age0 = verifyDate(_args.get(0).getValue());
                final double coeff = verifyRate(_args.get(9).getValue());

                TreeSet<Double> times = new TreeSet<Double>();
                times.add(T);

                HashMap<Double, Double> hashCompute = AlgoComputeWeibull.computeWeibullPeriodic(
                        T0, T1,
                        eta, beta, mp, alphap, mc, alphac, age0, coeff,
                        times);
                return hashCompute.get(T);
            }
            case WEBD: {
                final double mu = verifyRate(_args.get(3).getValue());
                double eta = _args.get(1).getValue();
                if (eta < LIMIT_WEB_ARG) {
                    eta = LIMIT_WEB_ARG;
                }
                double beta = _args.get(2).getValue();
                if (beta < LIMIT_WEB_ARG) {
                    beta = LIMIT_WEB_ARG;
                }
                final double age0 = verifyDate(_args.get(0).getValue());
                final double coeff = verifyRate(_args.get(4).getValue());
                if (coeff > 0.0d) {
                    eta *= Math.pow(coeff, -1.0d / beta);
                }

                final double etaf = eta;
                final double betaf = beta;
                // The integrand exp(((x+age0)/eta)^beta + mu*x) is integrated from 0 to T by the
                // trapezoid rule with T truncated to int steps, for example 1000 steps for T =
                // 1000.5.
                Function fun = new Function() {
                    @Override
                    public double f(double x) {
                        return Math.exp(Math.pow((x + age0) / etaf, betaf) + mu * x);
                    }
                };

                final double intregral = Integral.trapezoid(fun, 0, T, (int) T);
                final double a = Math.exp(-Math.pow((T + age0) / eta, beta) - mu * T);

                // 1 - exp(-H(T+age0) - mu*T) * (mu*integral + exp(H(age0))), where H(s) =
                // (s/eta)^beta, clamped to [0, 1].
                double value = 1.0d - a * (mu * intregral + Math.exp(Math.pow(age0 / eta, beta)));

                if (value < 0.0d) {
                    value = 0.0d;
                }
                if (value > 1.0d) {
                    value = 1.0d;
                }
                return value;
            }
            case SPT: {
                double lambda = verifyRate(getPrivateLambda(0));
                final double period = verifyDate(_args.get(1).getValue());   // tau
                final double t0 = verifyDate(_args.get(2).getValue()); // theta

                // Before the first test t0 the elapsed time is T itself; after it, the time since
                // the last test is used. For example t0 10, period 100 and T 250 give 40. An
                // infinite period keeps only the shift by t0.
                double t = T;
                if (t >= t0) {
                    t = T - t0;
                    if (!Double.isInfinite(period)) {
                        t = t - period * Math.floor(t / period);
                    }
                }

                double value = 1.0d - Math.exp(-lambda * t);
                return verifyPrba(value);
            }
            case EPT: {
                double lambda = verifyRate(getPrivateLambda(0));
                double lambdaStar = lambda;
                double mu = verifyRate(_args.get(1).getValue());         // mu
                double tau = verifyDate(_args.get(2).getValue());   // tau
                double theta = verifyDate(_args.get(3).getValue()); // theta
                double gamma = 0.d;                                     // gammaStar
                double pi = 0.d;                                        // pi
                double x = 1.d;                                         // avail start=true
                double sigma = 1.d;                                     // sigma=1
                double omega = 0.d;                                     // omega

                // The specific property picks computeFullTestPeriodic; otherwise the generalised
                // algorithm is called with omega1 = 0 and omega2 = 0.
                final boolean full = Boolean.getBoolean(Resources.PROP_EXPR_FPT_SPECIFIC);
                if (full) {
                    return AlgoComputeTestPeriodic.computeFullTestPeriodic(lambda,
                            lambdaStar, mu, tau, theta, gamma, pi, x, sigma, omega, T);
                } else {
                    return AlgoComputeTestPeriodic.computeGeneralisedTestPeriodic2(lambda,
                            lambdaStar, mu, tau, theta, gamma, pi, x, sigma, 0.d, omega, T);
                }
            }
            case GPT: {
                double lambda = verifyRate(getPrivateLambda(0));
                double lambdaStar = verifyRate(getPrivateLambda(1));
                double mu = verifyRate(_args.get(2).getValue());         // mu
                double tau = verifyDate(_args.get(3).getValue());   // tau
                double theta = verifyDate(_args.get(4).getValue()); // theta
                double gamma = verifyPrba(_args.get(5).getValue());     // gammaStar
                double pi = verifyDate(_args.get(6).getValue());        // pi
                double x = verifyBool(_args.get(7).getValue());         // avail start
                double sigma = verifyPrba(_args.get(8).getValue());     // sigma
                double omega1 = verifyPrba(_args.get(9).getValue());    // omega start
                double omega2 = verifyPrba(_args.get(10).getValue());   // omega end

                // GPT always uses the generalised algorithm, so the property does not affect it
                // here or in prepareCompute.
                return AlgoComputeTestPeriodic.computeGeneralisedTestPeriodic2(lambda,
                        lambdaStar, mu, tau, theta,
                        gamma, pi, x, sigma, omega1, omega2, T);
            }
            case FPT: {
                double lambda = verifyRate(getPrivateLambda(0));
                double lambdaStar = verifyRate(getPrivateLambda(1));
                double mu = verifyRate(_args.get(2).getValue());         // mu
                double tau = verifyDate(_args.get(3).getValue());   // tau
                double theta = verifyDate(_args.get(4).getValue()); // theta
                double gamma = verifyPrba(_args.get(5).getValue());     // gammaStar
                double pi = verifyDate(_args.get(6).getValue());        // pi
                double x = verifyBool(_args.get(7).getValue());         // avail start
                double sigma = verifyPrba(_args.get(8).getValue());     // sigma
                double omega = verifyPrba(_args.get(9).getValue());     // omega end

                // The full algorithm takes the single omega; the generalised one gets it as omega2
                // with omega1 = 0.
                final boolean full = Boolean.getBoolean(Resources.PROP_EXPR_FPT_SPECIFIC);
                if (full) {
                    return AlgoComputeTestPeriodic.computeFullTestPeriodic(lambda,
                            lambdaStar, mu, tau, theta, gamma, pi, x, sigma, omega, T);
                } else {
                    return AlgoComputeTestPeriodic.computeGeneralisedTestPeriodic2(lambda,
                            lambdaStar, mu, tau, theta, gamma, pi, x, sigma, 0.d, omega, T);
                }
            }
            case CMT: {
                // lambda, MT, Q
                double lbd = verifyRate(getPrivateLambda(0));
                double MT = verifyDate(_args.get(1).getValue());
                double Q = verifyPrba(_args.get(2).getValue());
                // Independent of T. For example Q 0.01, lbd 1e-4 and MT 100 give 0.01 + 0.00995,
                // about 0.02.
                return verifyPrba(Q + 1.0d - Math.exp(-lbd * MT));
            }
            case DRM: {
                // lambda, MTTR, delay
                double lambda = verifyRate(getPrivateLambda(0));
                double MTTR = verifyDate(_args.get(1).getValue());
                double delay = verifyDate(_args.get(2).getValue());
                // FC = [1-exp(-lambda*delay)]/[lambda*delay+lambda*MTTR*(1-exp(-lambda*delay))]

                double d = lambda * delay;
                double e = 1.d - Math.exp(-d);
                double m = lambda * MTTR * e;

                // With d = 0 the division e/(d+m) would be 0/0, so the limit 1 - 1/(1 +
                // lambda*MTTR) is used. For example lambda 0.01, MTTR 10 and delay 100 give d = 1,
                // e about 0.632, m about 0.0632 and a value about 0.405.
                double value = (d == 0.d) ? 1 - 1 / (1 + lambda * MTTR) : 1 - e / (d + m);
                return verifyPrba(value);
            }
            case EXPDRM: {
                double lambda = verifyRate(getPrivateLambda(0));
                final double period = verifyDate(_args.get(1).getValue());

                if (EXPDRM_EVAL_SIMPLIFY) {
                    // Mode de calcul non fiable : approximation de la date rapport a period
                    if (period > T) {
                        T = period;
                    }

                    return 1d - Math.exp(-lambda * T);
                } else {
                    final double tmax = verifyDate(_args.get(2).getValue());

                    // version integration non fiable
                    // f(T) = 1 - exp(-lbd*(period/tmax * T));
                    if (tmax < period) {
                        return 1d - Math.exp(-lambda * (period / tmax * T));
                    } else {
                        return 1d - Math.exp(-lambda * T);
                    }
                }
            }
            case NRD: {
                // mu, duree
                double mu = verifyRate(_args.get(0).getValue());
                double duree = verifyDate(_args.get(1).getValue());
                //FN = exp(-mu*duree)
                return Math.exp(-mu * duree);
            }
            case AGLM: {
                // lambda, mu
                double l = verifyRate(getPrivateLambda(0));
                double m = verifyRate(_args.get(1).getValue());

                // The GLM limit l/(l+m) with no time term, using the same infinite-rate rules as
                // GLM.
                if (!Double.isInfinite(l)) {
                    if (!Double.isInfinite(m)) {
                        return l / (l + m);
                    } else {
                        return 0.d;
                    }
                } else if (!Double.isInfinite(m)) {
                    return 1.d;
                } else {
                    return Double.NaN;
                }
            }
            case BTI: {
                final double t0 = _args.get(0).getValue();
                final double duree = verifyDate(_args.get(1).getValue());

                // Local time is clamped to [0, duration] after t0; for example t0 100 and duration
                // 50 give 0 at T 80, 20 at T 120 and 50 at T 200.
                double time = 0.d;
                if (T < t0) {
                    time = 0.d;
                } else if (T > t0 + duree) {
                    time = duree;
                } else {
                    time = T - t0;
                }

                // Argument 3 must be an ExpressionMissionTime or the cast throws; expressions
                // reading that instance see the local time during the call.
                ExpressionMissionTime emt = (ExpressionMissionTime) _args.get(3);
                try {
                    emt.setTime(time);
                    double value = _args.get(2).getValue();
                    return verifyPrba(value);
                } finally {
                    emt.setTime(T);
                }
            }
            case FACTOR: {
                // The factor is already inside the wrapped law's rate, so its value is used as is.
                if (_factorAlgoW == EXPR_FACTOR_W_LBD_INTERN) {
                    // Recursivite sur lambda de l'expression (gestion des cas avec time)
                    return verifyPrba(_args.get(1).evaluate());
                } else {
                    double factor = _args.get(0).getValue();
                    double value = _args.get(1).evaluate();
                    // Product of factor and wrapped value; for example 2 and 0.1 give 0.2.
                    return verifyPrba(value * factor);
                }
            }
            case CONCAT: {
                double value1 = _args.get(0).evaluate();
                double value2 = _args.get(1).evaluate();
                // Sum of both values passed through verifyPrba; for example 0.3 and 0.4 give 0.7.
                return verifyPrba(value1 + value2);
            }
            // Every Type constant has its own case above, so 0 comes back only for a constant with
            // no case.
            default:
                return 0;
        }
    }

    @Override
    protected double evaluate() {
        // recupere la date (parametre time unique)
        double T = 0.0d;
        // Literal indices match each Type's time index, except BTI, which still reads argument 3.
        // Types without time keep T = 0, which their formulas ignore; FACTOR and CONCAT ignore T
        // because they evaluate their arguments.
        switch (_type) {
            case EXP:
                T = verifyDate(_args.get(1).getValue());
                break;
            case GLM:
                T = verifyDate(_args.get(3).getValue());
                break;
            case WEB:
                T = verifyDate(_args.get(3).getValue());
                break;
            case WEBS:
                // cas impossible
                throw new IllegalArgumentException();
            case WEBP:
                T = verifyDate(_args.get(8).getValue());
                break;
            case WEBP11:
                T = verifyDate(_args.get(10).getValue());
                break;
            case WEBD:
                T = verifyDate(_args.get(5).getValue());
                break;
            case SPT:
                T = verifyDate(_args.get(3).getValue());
                break;
            case EPT:
                T = verifyDate(_args.get(4).getValue());
                break;
            case GPT:
                T = verifyDate(_args.get(11).getValue());
                break;
            case FPT:
                T = verifyDate(_args.get(10).getValue());
                break;
            case EXPDRM:
                T = verifyDate(_args.get(3).getValue());
                break;
            case BTI:
                T = verifyDate(_args.get(3).getValue());
                break;
            default:
                break;
        }

        return evaluate(T);
    }

    /**
     * Returns the instantaneous rate for types that have one and NaN otherwise; getLbdValue turns
     * NaN into the superclass value, and getUFIValue's default branch relies on it.
     */
    private double computeLbd() {
        switch (_type) {
            case EXP:
                return verifyRate(getPrivateLambda(0));
            case GLM:
                return verifyRate(getPrivateLambda(1));
            case WEBP: {
                final boolean ara1p = verifyBool(_args.get(6).getValue()) == 1.0d;
                final double T1 = verifyDate(_args.get(4).getValue());
                final double T0 = verifyDate(_args.get(3).getValue());
                final double alpha = verifyRate(_args.get(5).getValue());
                double eta = _args.get(1).getValue();
                if (eta < LIMIT_WEB_ARG) {
                    eta = LIMIT_WEB_ARG;
                }
                double beta = _args.get(2).getValue();
                if (beta < LIMIT_WEB_ARG) {
                    beta = LIMIT_WEB_ARG;
                }
                final double T = verifyDate(_args.get(8).getValue());
                final double age0 = verifyDate(_args.get(0).getValue());

                // Before T0, n is 0, so the age reduction is computed with no completed periods;
                // the rate is beta/eta^beta * (T - delta)^(beta-1).
                double n = 1 + (int) ((T - T0) / T1);
                if (T < T0) {
                    // pas de reduction d'age
                    n = 0.0d;
                }

                double delta = AlgoComputeWeibull.computeWeibullPeriodicAgeRedution(ara1p, n, alpha, T1, T0, age0);

                double coeff = verifyRate(_args.get(7).getValue());
                if (coeff > 0.0d) {
                    eta *= Math.pow(coeff, -1.0d / beta);
                }
                // taux : beta/eta^beta * t^(beta-1)
                return (beta / Math.pow(eta, beta)) * Math.pow(T - delta, beta - 1);
            }
            case WEBP11: {
                final double T1 = verifyDate(_args.get(4).getValue());
                final double T0 = verifyDate(_args.get(3).getValue());
                double eta = _args.get(1).getValue();
                if (eta < LIMIT_WEB_ARG) {
                    eta = LIMIT_WEB_ARG;
                }
                double beta = _args.get(2).getValue();
                if (beta < LIMIT_WEB_ARG) {
                    beta = LIMIT_WEB_ARG;
                }
                final double T = verifyDate(_args.get(10).getValue());
                final double age0 = verifyDate(_args.get(0).getValue());

                final double coeff = verifyRate(_args.get(9).getValue());
                if (coeff > 0.0d) {
                    eta *= Math.pow(coeff, -1.0d / beta);
                }

                // The age is age0 plus the time since the current interval started; for example T0
                // 100, T1 50, T 180 and age0 0 give n = 2 and an age of 30.
                final double n = 1 + (int) ((T - T0) / T1);
                if (T < T0) {
                    // pas de reduction d'age
                    return (beta / Math.pow(eta, beta)) * Math.pow(age0 + T, beta - 1);
                } else {
                    return (beta / Math.pow(eta, beta)) * Math.pow(age0 + T - T0 - (n - 1d) * T1, beta - 1);
                }

            }
            case WEBD: {
                double eta = _args.get(1).getValue();
                if (eta < LIMIT_WEB_ARG) {
                    eta = LIMIT_WEB_ARG;
                }
                double beta = _args.get(2).getValue();
                if (beta < LIMIT_WEB_ARG) {
                    beta = LIMIT_WEB_ARG;
                }
                final double T = verifyDate(_args.get(5).getValue());
                final double age0 = verifyDate(_args.get(0).getValue());
                final double coeff = verifyRate(_args.get(4).getValue());
                if (coeff > 0.0d) {
                    eta *= Math.pow(coeff, -1.0d / beta);
                }
                // taux : beta/eta^beta * t^(beta-1)
                return (beta / Math.pow(eta, beta)) * Math.pow(T + age0, beta - 1);
            }
            case SPT:
                return verifyRate(getPrivateLambda(0));
            case EPT:
                return verifyRate(getPrivateLambda(0));
            case GPT:
            case FPT:
                double lbd = verifyRate(getPrivateLambda(0));
                double pi = verifyDate(_args.get(6).getValue());
                // With a test duration pi > 0, the rate switches to lambdaStar while T lies in [t,
                // t + pi) for a test start t = theta + idx*tau. For example theta 100, tau 1000,
                // pi 10 and T 1105 match the test at 1100.
                if (pi > 0.0d) {
                    final double tau = verifyDate(_args.get(3).getValue());
                    final double T = verifyDate(_args.get(_type == Type.FPT ? 10 : 11).getValue());
                    final double theta = verifyDate(_args.get(4).getValue());

                    long idx = 0;
                    double t = theta;
                    // Test starts are recomputed from theta each time and the loop stops at the
                    // first start after T, so it runs about T/tau times.
                    while (T >= t) {
                        if (T < t + pi) {
                            // test en cours
                            lbd = verifyRate(getPrivateLambda(1));
                            break;
                        }

                        ++idx;
                        t = theta + idx * tau;
                    }
                }

                return lbd;
            case CMT:
                return verifyRate(getPrivateLambda(0));
            case DRM:
                return verifyRate(getPrivateLambda(0));
            case EXPDRM:
                return verifyRate(getPrivateLambda(0));
            case AGLM:
                return verifyRate(getPrivateLambda(0));
            case FACTOR:
                if (_factorAlgoW == EXPR_FACTOR_W_LBD_INTERN) {
                    // With the internal algorithm, the wrapped law already carries the factor, so
                    // its rate is returned.
                    return _args.get(1).getLbdValue();
                }
                break;
            default:
                break;
        }

        // Reached by CST, CST0, WEB, NRD, BTI, CONCAT and FACTOR outside the internal algorithm;
        // getLbdValue then asks the superclass.
        return Double.NaN;
    }

    @Override
    public double getLbdValue() {
        double lbd = computeLbd();
        if (Double.isNaN(lbd)) {
            return super.getLbdValue();
        }
        return lbd;
    }

    @Override
    public double getUFIValue() {
        switch (_type) {
            case CST0:
                return 0;
            case CST:
                // CST returns its second value directly, with no time dependence.
                return _args.get(1).getValue();
            case NRD:
                // mu, mission
                return 0.0d;
            case WEB: {
                double alpha = _args.get(0).getValue();
                if (alpha < LIMIT_WEB_ARG) {
                    alpha = LIMIT_WEB_ARG;
                }
                double beta = _args.get(1).getValue();
                if (beta < LIMIT_WEB_ARG) {
                    beta = LIMIT_WEB_ARG;
                }
                double t0 = verifyDate(_args.get(2).getValue());
                double time = verifyDate(_args.get(3).getValue());
                double t = (time < t0) ? 0.0d : (time - t0);
                // Weibull density (beta/alpha)(t/alpha)^(beta-1)exp(-(t/alpha)^beta) at the
                // delayed time; for example alpha 100, beta 1 and t 0 give 0.01.
                return (beta / alpha) * Math.pow(t / alpha, beta - 1) * Math.exp(-Math.pow(t / alpha, beta));
            }
            case WEBS: {
                // impossible
                throw new IllegalArgumentException();
            }
            case WEBP:
            case WEBP11:
            case WEBD:
                // algo approche
                return getLbdValue() * (1.0d - getValue());
            case BTI: {
                final double t0 = _args.get(0).getValue();
                final double duree = verifyDate(_args.get(1).getValue());
                double tps = verifyDate(_args.get(3).getValue());

                // Same local-time clamp and mission-time swap as evaluate, applied to the wrapped
                // law's getUFIValue, with the outer time restored in finally.
                double time = 0.d;
                if (tps < t0) {
                    time = 0.d;
                } else if (tps > t0 + duree) {
                    time = duree;
                } else {
                    time = tps - t0;
                }

                ExpressionMissionTime emt = (ExpressionMissionTime) _args.get(3);
                try {
                    emt.setTime(time);
                    return _args.get(2).getUFIValue();
                } finally {
                    emt.setTime(tps);
                }
            }
            case FACTOR: {
                switch (_factorAlgoW) {
                    case EXPR_FACTOR_W_W: {
                        // lambda = facteur * lambda0
                        // => W= lambda1/lambda0 * W0
                        double factor = _args.get(0).getValue();
                        double W_L = _args.get(1).getUFIValue();
                        // For example factor 2 and a wrapped value of 1e-4 give 2e-4.
                        return factor * W_L;
                    }
                    case EXPR_FACTOR_W_LBD: {
                        // lambda = facteur * lambda0    => W= lambda * (1-MU)
                        double factor = _args.get(0).getValue();
                        double Lbd_L = _args.get(1).getLbdValue();
                        // The wrapped rate times the factor, times (1 - this law's own value).
                        return factor * Lbd_L * (1.0d - this.getValue());
                    }
                    case EXPR_FACTOR_W_LBD_INTERN: {
                        // The factor is already applied inside the wrapped law.
                        return _args.get(1).getUFIValue();
                    }
                    default:
                        // pas d'algo a priori : on appelle les rewards des argument
                        _logger.warning("Pas d'algo de defini pour le calcul du W d'une loi factor");
                        double W_L1 = _args.get(0).getUFIValue();
                        double W_L2 = _args.get(1).getUFIValue();
                        return W_L1 + W_L2;
                }
            }
            case CONCAT: {
                double W_L1 = _args.get(0).getUFIValue();
                double W_L2 = _args.get(1).getUFIValue();
                // Sum of both wrapped values, matching the summed probability in evaluate.
                return W_L1 + W_L2;
            }
            default: {
                // Types with a rate get rate times (1 - value); a NaN rate ends in AssertionError
                // carrying the law's text.
                double lbd = computeLbd();
                if (!Double.isNaN(lbd)) {
                    return lbd * (1.0d - getValue());
                }
                throw new AssertionError(toString());
            }
        }
    }

    private Collection<Double> fillSingularPointsTestPeriodic(double minTime, double maxTime, double theta, double tau, double pi) {
        // formation d'un tableau de chaque test sur l'intervalle d'integration
        // arrondi superieur au maximum
        theta = verifyDate(theta);
        tau = verifyDate(tau);
        pi = verifyDate(pi);
        // Capacity estimate of about two points per period when pi > 0, plus 3; for example a
        // range of 250 and tau 100 give 2*2 + 3 = 7.
        Collection<Double> times = new ArrayList<Double>((int) ((maxTime - minTime) / tau) * (pi > 0.0d ? 2 : 1) + 3);

        // pi is capped at tau so an end point never passes the next start.
        if (pi > tau) {
            pi = tau;
        }

        long idx = 0;
        // Each start is recomputed as theta + idx*tau, so adding pi inside the loop and rounding
        // do not build up. For example theta 10, tau 100, pi 5 and range [0, 250] give 10, 15,
        // 110, 115, 210 and 215.
        for (double T = theta; T <= maxTime; ++idx, T = theta + idx * tau) {
            if (T >= minTime) {
                times.add(T);
            }
            if (pi > 0.0d) {
                T += pi;
                if (T >= minTime && T <= maxTime) {
                    times.add(T);
                }
            }
        }

        return times;
    }

    @Override
    public Collection<Double> getSingularPoints(double minTime, double maxTime) {
        Collection<Double> times = null;
        switch (_type) {
            case WEBP:
                // Raw argument values are passed; the helper applies verifyDate to theta, tau and
                // pi itself. Weibull periodic laws use T0 and T1 with no pi.
                times = fillSingularPointsTestPeriodic(minTime, maxTime, _args.get(3).getValue(), _args.get(4).getValue(), 0.0d);
                break;
            case WEBP11:
                times = fillSingularPointsTestPeriodic(minTime, maxTime, _args.get(3).getValue(), _args.get(4).getValue(), 0.0d);
                break;
            case SPT:
                times = fillSingularPointsTestPeriodic(minTime, maxTime, _args.get(2).getValue(), _args.get(1).getValue(), 0.0d);
                break;
            case EPT:
                times = fillSingularPointsTestPeriodic(minTime, maxTime, _args.get(3).getValue(), _args.get(2).getValue(), 0.0d);
                break;
            case GPT:
            case FPT:
                times = fillSingularPointsTestPeriodic(minTime, maxTime, _args.get(4).getValue(), _args.get(3).getValue(), _args.get(6).getValue());
                break;
            case BTI: {
                // The wrapped law's points over [0, delay] are shifted by t0, then t0 and t0 +
                // delay are added. For example t0 100, delay 50 and a wrapped point at 20 give
                // 100, 120 and 150, sorted without duplicates by the TreeSet.
                final double t0 = _args.get(0).getValue();
                final double delay = verifyDate(_args.get(1).getValue());
                times = new TreeSet<Double>();
                Collection<Double> internalTimes = _args.get(2).getSingularPoints(0., delay);
                if (internalTimes != null) {
                    for (double t : internalTimes) {
                        double T = t + t0;
                        if (T >= minTime && T <= maxTime) {
                            times.add(T);
                        }
                    }
                }

                double T = t0;
                if (T >= minTime && T <= maxTime) {
                    times.add(T);
                }
                T += delay;
                if (T >= minTime && T <= maxTime) {
                    times.add(T);
                }
            }
            break;
            case FACTOR:
                // FACTOR has the same points as the law it wraps.
                times = _args.get(1).getSingularPoints(minTime, maxTime);
                break;
            case CONCAT: {
                times = new TreeSet<Double>();
                Collection<Double> subTimes = null;
                subTimes = _args.get(0).getSingularPoints(minTime, maxTime);
                if (subTimes != null) {
                    times.addAll(subTimes);
                }
                subTimes = _args.get(1).getSingularPoints(minTime, maxTime);
                if (subTimes != null) {
                    times.addAll(subTimes);
                }
                // An empty merge becomes null, so a CONCAT with no points reports null like a
                // plain law.
                if (times.size() == 0) {
                    times = null;
                }
            }
            break;
            default:
                break;
        }

        return times;
    }

    @Override
    public void addUnreliableTimes(Set<Double> unreliableTimes, double maxTime) {
        // FACTOR and CONCAT only forward to the laws they wrap and add nothing themselves.
        if (_type == Type.FACTOR) {
            _args.get(1).addUnreliableTimes(unreliableTimes, maxTime);
            return;
        } else if (_type == Type.CONCAT) {
            _args.get(0).addUnreliableTimes(unreliableTimes, maxTime);
            _args.get(1).addUnreliableTimes(unreliableTimes, maxTime);
            return;
        }

        // tests periodiques uniquement
        if ((_type != Type.GPT) && (_type != Type.FPT)) {
            return;
        }

        // Each flag is tested for a non-zero value; omega1 is always false for FPT, which has no
        // such argument.
        final boolean avail = verifyBool(_args.get(7).getValue()) != 0.0d;
        final boolean gamma = verifyPrba(_args.get(5).getValue()) > 0.0d;
        final boolean omega1 = (_type == Type.GPT) && (verifyPrba(_args.get(9).getValue()) > 0.0d);

        if (avail && !gamma && !omega1) {
            // cas particulier test parfait sans fausse alerte : les points ne sont pas a compter
            return;
        }

        // Unlike fillSingularPointsTestPeriodic, pi is not capped at tau here.
        final double tau = verifyDate(_args.get(3).getValue());
        final double theta = verifyDate(_args.get(4).getValue());
        final double pi = verifyDate(_args.get(6).getValue());

        // For example theta 10, tau 100, pi 5, maxTime 250 and not available at start add 10, 15,
        // 110, 115, 210 and 215.
        long idx = 0;

        // Same recomputation from theta + idx*tau as in fillSingularPointsTestPeriodic. Starts are
        // unreliable when the law is unavailable at start or gamma is above 0. Ends at T + pi
        // count when the law is unavailable at start or, for GPT, omega1 is above 0, and only up
        // to maxTime.
        for (double T = theta; T <= maxTime; ++idx, T = theta + idx * tau) {
            if (!avail || gamma) {
                unreliableTimes.add(T);
            }
            if ((!avail || omega1) && T + pi <= maxTime) {
                unreliableTimes.add(T + pi);
            }
        }
    }

    /* ************************************************************************ */
    @Override
    public void printDAG(Appendable out, boolean first) throws IOException {
        // pour le KBFC ou CMT, ajout comportement specifique si 1er parametre = 0
        if (_type == Type.CST && _args.get(1) instanceof ExpressionConstant && _args.get(1).getValue() == 0.0d) {
            // A CST whose second value is the literal 0 is written with only its probability, the
            // same as CST0.
            out.append(_type.getExportName());
            out.append(" ");
            _args.get(0).printDAG(out, true);
            return;
        }

        // -1 means no argument is skipped.
        int idxArgException = -1;
        if (_type == Type.GPT) {
            // par defaut on ecrit GPT, sauf si omega1==0 ecriture en FPT
            if (_args.get(9) instanceof ExpressionConstant && _args.get(9).getValue() == 0.0d) {
                // Dropping omega1 leaves eleven arguments in the FPT layout under the shared
                // periodic-test keyword.
                idxArgException = 9;
            }
        }
        
        // temps mission laisse a la fin pour DAG
        switch (_type) {
            // cas standards
            case EXP:
            case GLM:
            case WEB:
            case WEBP:
            case WEBP11:
            case WEBD:
            case SPT:
            case EPT:
            case GPT:
            case FPT:
            case EXPDRM:
            case BTI:
                // When the last argument is the mission time, the short form is written: the name
                // and then the other arguments separated by spaces, with the time left out.
                // Otherwise the call form keeps every argument.
                if (_args.get(_args.size() - 1) instanceof ExpressionMissionTime) {
                    // format standard on emet le nom court spec et on laisse list args
                    out.append(_type.getExportName());
                    for (int i = 0; i < (_args.size() - 1); i++) {
                        if (i == idxArgException) {
                            continue;
                        }
                        out.append(" ");
                        _args.get(i).printDAG(out, true);
                    }
                    break;
                }
                printDAGSameFunction(out, idxArgException);
                break;

            // cas implicite
            case WEBS:
                // The constructor never leaves a law as WEBS.
                throw new IllegalArgumentException();

            // ecriture uniquement si les args ont des syntaxe compatible
            case FACTOR:
            case CONCAT:
                // Composite laws always use the call form so their nested laws keep their own
                // syntax.
                printDAGSameFunction(out, -1);
                break;

            // cas base LdF
            default:
                // The name is followed by the argument output of the superclass.
                out.append(_type.getExportName());
                super.printDAG(out, true);
                break;
        }
    }

    // une expression (dans la cas incluant necessairement une autre expression)
    // laquelle il faut conserver la syntaxe
    private void printDAGSameFunction(Appendable out, int idxArgException) throws IOException {
        // Writes "name( a, b )" and skips the excepted index; callers pass only -1 or 9, so the
        // skip never leaves a leading comma.
        out.append(_type.getExportName());
        out.append("( ");
        for (int i = 0; i < _args.size(); i++) {
            if (i == idxArgException) {
                continue;
            }
            if (i > 0) {
                out.append(", ");
            }
            _args.get(i).printDAG(out, true);
        }
        out.append(" )");
    }

    /* ************************************************************************ */
    @Override
    public boolean isCompatible(AlbiStore.Format format) {
        // For these three formats only the cases below can accept a law; any other type falls to
        // false.
        if ((format == AlbiStore.Format.SIMTREE21) || (format == AlbiStore.Format.FT9) || (format == AlbiStore.Format.OPENPSA_AW)) {
            switch (getType()) {
                case CST0:
                case CMT:
                case DRM:
                case NRD:
                case AGLM:
                    if (isWithSimpleArgs(false, false, format)) {
                        return true;
                    }
                    return false;
                case CST:
                    if (isWithSimpleArgs(false, false, format)) {
                        final Expression wArg = _args.get(1);
                        // A literal non-zero second value is rejected, matching printDAG, which
                        // writes CST only in the short form when that value is the literal 0.
                        if ((wArg instanceof ExpressionConstant) && (wArg.getValue() != 0.0d)) {
                            return false;
                        }

                        return true;
                    }
                    return false;
                case EXP:
                case GLM:
                case WEB:
                case SPT:
                case EPT:
                case FPT:
                    // sans reference Mission Time
                    if (isWithSimpleArgs(true, false, format)) {
                        return true;
                    } else {
                        return false;
                    }
                case WEBS:
                    throw new IllegalArgumentException();
                case GPT: {
                    // sans reference Mission Time
                    if (isWithSimpleArgs(true, false, format)) {
                        // A literal non-zero omega1 is rejected, since only a zero omega1 lets
                        // printDAG drop it.
                        final Expression omega1Arg = _args.get(9);
                        if ((omega1Arg instanceof ExpressionConstant) && (omega1Arg.getValue() != 0.0d)) {
                            return false;
                        }

                        return true;
                    } else {
                        return false;
                    }
                }
                case BTI:
                    // BTI uniquement avec pere de type initial et sans delais
                    if (isSimpleArg(_args.get(0), false, format)
                            && isSimpleArg(_args.get(1), false, format)
                            && (_args.get(3) instanceof ExpressionMissionTime)) {
                        Expression lawArg = _args.get(2);
                        if (!lawArg.isCompatible(format)) {
                            return false;
                        }
                        if ((lawArg instanceof ExpressionBuiltIn) && (((ExpressionBuiltIn) lawArg).getType() == Type.BTI)) {
                            return false;
                        }

                        return true;
                    } else {
                        return false;
                    }
                // WEBP, WEBP11, WEBD, EXPDRM, FACTOR and CONCAT reach this branch and are not
                // accepted in these formats.
                default:
                    break;
            }
            return false;
        } else if (format == AlbiStore.Format.OPENPSA_AA) {
            // OPENPSA_AA accepts every type, and so does any format not named above.
            return true;
        }

        return true;
    }

    /* ************************************************************************ */
}
