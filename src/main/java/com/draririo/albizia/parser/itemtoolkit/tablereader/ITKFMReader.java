/*
 * Turns each row of a spreadsheet failure-model table into an ITKFailureModel that holds a name, a
 * description, an Expression law and a plain-text trace of the row's parameters, stored by name in
 * row order. doTreatmentRow, the per-row hook overridden from ITKTableReader, reads the type
 * column and decides from the per-system flag map whether uncertainty applies. It then hands off
 * to createExpression, which picks a built-in law through a static type table and fills the law's
 * arguments. Each argument goes through the column-level createExpression, which either wraps the
 * value in a random deviate built from its StD, Interpretation and Distribution columns or falls
 * back to a constant, and both paths append to one shared trace builder. Unknown types are
 * reported to the error handler and replaced by an exponential law. Periodic tests are built
 * directly as arithmetic over the mission time taken from the store.
 */
package com.draririo.albizia.parser.itemtoolkit.tablereader;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.expression.Expression;
import com.draririo.albizia.expression.ExpressionBuiltIn;
import com.draririo.albizia.expression.ExpressionConstant;
import com.draririo.albizia.expression.ExpressionFunction;
import com.draririo.albizia.expression.ExpressionMissionTime;
import com.draririo.albizia.expression.ExpressionRandomDeviate;
import com.draririo.albizia.parser.itemtoolkit.ITKException;
import com.draririo.albizia.store.Store;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Parser to read the ItemToolkit Failure Model table and create a map of Failure Models
 */
public class ITKFMReader extends ITKTableReader
{

    /** ItemToolkit table column name */
    public static final String ATTR_FAILURE_MODEL_NAME    = "Failure model ITK Name";

    /** ItemToolkit table column name */
    public static final String ATTR_FAILURE_MODEL_DETAILS = "Failure model ITK Details";

    /** Map (key FM name) containing all the failure models defined in the file */
    Map<String, ITKFailureModel> _mapNameToFM;

    /** Map (ID system, flag uncertainty activated) flag holding system ID => uncertainty displayed */
    Map<Integer, Boolean> _mapIDSystemToActivateUncertainty;

    /** The store, whose mission time the laws use */
    private final Store _store;

    /**
     * Creates a new instance
     *
     * @param base the excel file being read
     * @param error the error handler
     * @param store the store whose mission time the laws use
     * @param mapIDSystemToUncertainty flag id system => uncertainty displayed
     * @throws IOException if base file not readable
     */
    public ITKFMReader(Workbook base, AlbiErrorHandler error, Store store,
                       Map<Integer, Boolean> mapIDSystemToUncertainty) throws IOException
    {
        super(base, error);
        _store = store;
        // A LinkedHashMap keeps failure models in the order their rows are first treated. A
        // repeated name replaces the model but keeps its first position.
        _mapNameToFM = new LinkedHashMap<>();

        // The map is kept as given, not copied, so later changes by the caller are seen when rows
        // are treated. Systems absent from it get no uncertainty.
        _mapIDSystemToActivateUncertainty = mapIDSystemToUncertainty;
    }

    public Map<String, ITKFailureModel> getMapNameToFM()
    {
        // Returns the live map, so callers see models added by later rows and can modify its
        // contents.
        return _mapNameToFM;
    }

    /**
     * Shortcut for table id
     */
    @Override
    public String getIDTable()
    {
        // This identifier is passed as the table source in every ITKException this reader raises.
        return "FT_Failure_Models";
    }

    /**
     * Creates the Failure Mode
     */
    @Override
    public void doTreatmentRow(Row row) throws IOException
    {
        int systemID = getIntValue(row, "System ID");
        String name = getStringValue(row, "Name");
        String description = getStringValue(row, "Description");
        String typeStr = getStringValue(row, "Type");
        // Rows without a name or a type are skipped silently, with no model and no error. The
        // description may be null.
        if (name == null || typeStr == null)
        {
            return;
        }

        // is uncertainty activated at least once for the system
        boolean withUncertainty = _mapIDSystemToActivateUncertainty.containsKey(systemID)
                && _mapIDSystemToActivateUncertainty.get(systemID);

        // Every helper called below appends its part of the readable trace to this builder,
        // starting with the type line. The finished text becomes the model's old law.
        StringBuilder oldLaw = new StringBuilder();
        Expression expression = createExpression(oldLaw, row, typeStr, name, withUncertainty);

        ITKFailureModel fm = new ITKFailureModel(name, description, expression, oldLaw.toString());
        // A later row with the same name overwrites the earlier model.
        _mapNameToFM.put(name, fm);
    }

    private Expression createExpression(StringBuilder oldLaw, Row row, String typeStr, String nameFM,
                                        boolean withUncertainty)
    {
        // For a DORMANT row without uncertainty, the trace reads "Type: DORMANT" followed by one
        // "Param: value" line per column read, for example "MTTR: 4.0".
        oldLaw.append("Type: ").append(typeStr).append('\n');

        // PERIODICTEST is not in the type table, so it must be caught before the lookup. Otherwise
        // it would be reported as an unavailable law.
        if (typeStr.equals("PERIODICTEST"))
        {
            return createPeriodicTestExpr(oldLaw, row, typeStr, nameFM, withUncertainty);
        }

        ExpressionBuiltIn.Type type = _mapStrFMToType.get(typeStr);

        // For an unmapped type, the error is recorded and an EXP law is used. createOldExpression
        // only appends the type's raw parameters to the trace; the expressions it builds are
        // discarded.
        if (type == null)
        {
            _error.addError(new ITKException(true, getIDTable(), row.getRowNum(),
                    Resources.formatMsg("ITEMTOOLKIT_LAW_NOT_AVAILABLE", typeStr, nameFM)));
            type = ExpressionBuiltIn.Type.EXP;
            createOldExpression(oldLaw, row, typeStr, withUncertainty);
        }
        else if (type == ExpressionBuiltIn.Type.DRM && getDoubleValue(row, "DORMANT-MTTR") == 0.0)
        {
            // A DORMANT row with zero MTTR switches to EXPDRM. That law reads the same three
            // columns but also takes the mission time.
            type = ExpressionBuiltIn.Type.EXPDRM;
        }

        // The same mission-time expression object is shared by every law built from this store.
        Expression missionTime = _store.getExpressionMissionTime();

        List<Expression> args = new ArrayList<>();
        // Each case fills args in the position order its law expects. A type with no case here
        // would reach ExpressionBuiltIn with an empty argument list.
        switch (type)
        {
        case EXP:
            // exp(lambda, t)
            Expression paramLambda = new ExpressionConstant(0.001);
            // The rate is fixed at 0.001 rather than read from the row. No table entry maps to
            // EXP, so this case is reached only through the unknown-type fallback.
            args.add(0, paramLambda);
            args.add(1, missionTime);
            break;
        case CST:
            // FIXED reads its unavailability and frequency columns. The other CST types (NORMAL,
            // GAMMA, BETA, LOGNORMAL, UNIFORM) use a random deviate over their own distribution
            // parameters as the unavailability, with zero frequency.
            if (typeStr.equals("FIXED"))
            {
                // CONSTANT(p0, p1)
                Expression paramCst1 = createExpression(oldLaw, typeStr, row, "FIXED-Unavailability",
                        withUncertainty);
                Expression paramCst2 = createExpression(oldLaw, typeStr, row,
                        "FIXED-Failure Frequency", withUncertainty);
                args.add(0, paramCst1);
                args.add(1, paramCst2);
            }
            else
            {
                // unavailability & freq = 0.0
                args.add(0, createUncertaintyForEvent(oldLaw, row, typeStr, withUncertainty));
                args.add(1, new ExpressionConstant(0.0));

            }
            break;
        case GLM:
            // GLM(p0, p1, T)
            Expression paramGLM1;
            Expression paramGLM2;
            // RATE takes the failure and repair rates directly. MTTF passes inverse=true so each
            // time becomes a rate: an MTTF of 1000 gives 0.001 and an MTTR of 10 gives 0.1.
            if (typeStr.equals("RATE"))
            {
                paramGLM1 = createExpression(oldLaw, typeStr, row, "RATE-Failure Rate", withUncertainty);
                paramGLM2 = createExpression(oldLaw, typeStr, row, "RATE-Repair Rate", withUncertainty);
            }
            else
            {
                // propagation with the inverse of unavailability & freq
                paramGLM1 = createExpression(oldLaw, typeStr, row, "MTTF-MTTF", withUncertainty, true);
                paramGLM2 = createExpression(oldLaw, typeStr, row, "MTTF-MTTR", withUncertainty, true);

            }
            // The first GLM argument is always the constant 0.0, followed by the two rates and the
            // mission time.
            args.add(0, new ExpressionConstant(0.0));
            args.add(1, paramGLM1);
            args.add(2, paramGLM2);
            args.add(3, missionTime);
            break;

        case DRM:
            // DRM(p0, p1, p2)
            Expression paramDor1 = createExpression(oldLaw, typeStr, row, "DORMANT-Failure Rate",
                    withUncertainty);
            Expression paramDor2 = createExpression(oldLaw, typeStr, row, "DORMANT-MTTR",
                    withUncertainty);
            // The inspection interval never receives uncertainty; the column-level
            // createExpression excludes this column by name.
            Expression paramDor3 = createExpression(oldLaw, typeStr, row,
                    "DORMANT-Inspection Interval", withUncertainty);
            args.add(0, paramDor1);
            args.add(1, paramDor2);
            args.add(2, paramDor3);
            break;
        case EXPDRM:
            // EXPDRM(p0, p1, p2, T)
            Expression paramExpDor1 = createExpression(oldLaw, typeStr, row, "DORMANT-Failure Rate",
                    withUncertainty);
            Expression paramExpDor2 = createExpression(oldLaw, typeStr, row, "DORMANT-MTTR",
                    withUncertainty);
            Expression paramExpDor3 = createExpression(oldLaw, typeStr, row,
                    "DORMANT-Inspection Interval", withUncertainty);
            // EXPDRM takes the inspection interval second and the MTTR third, the reverse of the
            // DRM order above. Keep these positions independent of the DRM case.
            args.add(0, paramExpDor1);
            args.add(1, paramExpDor3);
            args.add(2, paramExpDor2);
            args.add(3, missionTime);
            break;
        case WEB:
            // WEB(p0, p1, p2, T)
            Expression paramWeb1 = createExpression(oldLaw, typeStr, row,
                    "WEIBULL-Characteristic Life", withUncertainty);
            Expression paramWeb2 = createExpression(oldLaw, typeStr, row, "WEIBULL-Slope",
                    withUncertainty);
            Expression paramWeb3 = createExpression(oldLaw, typeStr, row, "WEIBULL-Location",
                    withUncertainty);
            // Both Weibull variants map to WEB and read the same three columns, so the 2-parameter
            // form still reads a Location value.
            args.add(0, paramWeb1);
            args.add(1, paramWeb2);
            args.add(2, paramWeb3);
            args.add(3, missionTime);
            break;
        default:
            break;
        }
        return new ExpressionBuiltIn(type, args);
    }

    /**
     * Reads one numeric parameter column, appends its short name and value to the trace, and
     * returns either a random deviate or a constant. When inverse is set, the result is 1 divided
     * by the value.
     */
    private Expression createExpression(StringBuilder oldLaw, String typeStr, Row row,
                                        String colName, boolean withUncertainty, boolean inverse)
    {
        // strip the type prefix from the column name to get the parameter name
        String paramName = colName;
        // The type prefix is cut by the length of the column's actual prefix. For example,
        // "WEIBULL-Slope" under "WEIBULL - 2 Parameters" loses 7 characters and becomes "-Slope".
        if ("WEIBULL - 2 Parameters".equals(typeStr) || "WEIBULL - 3 Parameters".equals(typeStr))
        {
            paramName = paramName.substring("WEIBULL".length());
        }
        else if ("UNIFORM".equals(typeStr) || "LOGUNIFORM".equals(typeStr))
        {
            // UNIFORM and LOGUNIFORM columns both start with "LOG-UNIFORM". So "LOG-UNIFORM-Upper
            // LImit" becomes "-Upper LImit".
            paramName = paramName.substring("LOG-UNIFORM".length());
        }
        else if ("CHISQUARE".equals(typeStr))
        {
            paramName = paramName.substring("CHISQUARED".length());
        }
        else if ("PERIODICTEST".equals(typeStr))
        {
            // PERIODICTEST reads its failure rate from the "RATE-..." column.
            paramName = paramName.substring("RATE".length());
        }
        else
        {
            // Precondition: the column name starts with the type string and is at least as long.
            // For example, "DORMANT-MTTR" with type DORMANT gives "-MTTR"; a shorter column would
            // make substring throw.
            paramName = paramName.substring(typeStr.length());
        }
        // Removes every leading dash, so "-MTTR" becomes "MTTR".
        while (paramName.startsWith("-"))
        {
            paramName = paramName.substring(1);
        }
        oldLaw.append(paramName).append(": ");
        if (withUncertainty && !colName.equals("DORMANT-Inspection Interval")) // no uncertainty
                                                                               // for the inspection
                                                                               // interval
        {
            double val1 = getDoubleValue(row, colName);
            // The StD, Interpretation and Distribution columns are looked up under two candidate
            // names. For "DORMANT-MTTR" these are "DORMANT-MTTR StD" and "DORMANT--MTTR StD".
            double val2 = getDoubleValue(row, createListPossibleColNames(colName, "StD"));
            String interp = getStringValue(row,
                    createListPossibleColNames(colName, "Interpretation"));
            String distrib = getStringValue(row,
                    createListPossibleColNames(colName, "Distribution"));

            Expression expr = createRandomDeviateExpr(val1, val2, interp, distrib);
            // A null deviate means the distribution is unmapped or not convertible. Execution then
            // falls through to the constant path, so the trace shows only the plain value.
            if (expr != null)
            {
                oldLaw.append(distrib).append('(').append(val1).append(',').append(val2)
                        .append(") [").append(interp).append(']').append('\n');
                if (inverse)
                {
                    // A sampled deviate cannot be inverted while parsing, so for inverse it is
                    // wrapped as the expression 1 / deviate.
                    return new ExpressionFunction(ExpressionFunction.Type.DIV, new ExpressionConstant(1L), expr);
                }
                return expr;
            }
        }
        double val = getDoubleValue(row, colName);
        oldLaw.append(val).append('\n');
        // Under Java double division, inverting a zero value yields positive infinity rather than
        // an exception.
        return new ExpressionConstant(inverse ? 1.0 / val : val);
    }

    private Expression createExpression(StringBuilder oldLaw, String typeStr, Row row,
                                        String colName, boolean withUncertainty)
    {
        // Overload for parameters used as read, without inversion.
        return createExpression(oldLaw, typeStr, row, colName, withUncertainty, false);
    }

    private Expression createRandomDeviateExpr(double val1, double val2, String interp,
                                               String distrib)
    {
        // Distribution names missing from the uncertainty table return null, which makes the
        // caller use the constant value.
        ExpressionRandomDeviate.Type type = _mapStrUncToType.get(distrib);
        if (type == null)
        {
            return null; // not managed in albi
        }

        switch (type)
        {
        case NLOG:
            // The interpretation string goes into each helper's last parameter. The Beta and Gamma
            // helpers compare it against "Mean & StD".
            return createNLogDistrib(val1, val2, type, interp);
        case BETA:
            return createBetaDistrib(val1, val2, type, interp);
        case GAMMA:
            return createGammaDistrib(val1, val2, type, interp);
        default:
            return null;
        }
    }

    private Expression createNLogDistrib(double val1, double val2, ExpressionRandomDeviate.Type type,
                                         String distrib)
    {
        // Both LogNormal variants end here. The error is recorded against getLine() rather than
        // the row, and the null return makes the caller keep the nominal value.
        _error.addError(new ITKException(true, getIDTable(), getLine(), Resources
                .formatMsg("ITEMTOOLKIT_DISTRIBUTION_NOT_CONVERTIBLE", distrib, type.getExportName(),
                        "Alpha & Beta")));
        // TODO: convert mean&stdDev -> alpha & beta
        return null;
    }

    private Expression createBetaDistrib(double val1, double val2, ExpressionRandomDeviate.Type type,
                                         String distrib)
    {
        List<Expression> args = new ArrayList<>();
        double a, b;
        if (distrib.equals("Mean & StD"))
        {
            // With interpretation "Mean & StD", the two values are turned into shape parameters. A
            // mean of 0.5 and val2 of 0.05 give a = (0.5·0.25 − 0.025)/0.05 = 2 and b = 2·0.5/0.5
            // = 2.
            a = ((1 - val1) * Math.pow(val1, 2) - val2 * val1) / val2;
            b = a * (1 - val1) / val1;
        }
        else
        {
            // Any other interpretation takes the two columns as the Beta parameters directly.
            a = val1;
            b = val2;
        }
        args.add(new ExpressionConstant(a));
        args.add(new ExpressionConstant(b));
        return new ExpressionRandomDeviate(type, args);
    }

    private Expression createGammaDistrib(double val1, double val2, ExpressionRandomDeviate.Type type,
                                          String distrib)
    {
        List<Expression> args = new ArrayList<>();
        double k, b;
        if (distrib.equals("Mean & StD"))
        {
            // A mean of 2 with val2 of 1 gives k = 4 and b = 0.5, whose product k·b returns the
            // mean of 2.
            k = Math.pow(val1, 2) / val2;
            b = val2 / val1;
        }
        else
        {
            k = val1;
            b = val2;
        }
        args.add(new ExpressionConstant(k));
        args.add(new ExpressionConstant(b));
        return new ExpressionRandomDeviate(type, args);
    }

    /**
     * Builds λ·c·(T mod I)·e + λ·c·T·(1−e): the tested share of failures accumulates only since
     * the last test, while the untested share accumulates over the whole mission time. With
     * λ=1e-5, c=1, I=100, e=1 and T=250, the value is 1e-5·50 = 5e-4.
     */
    private Expression createPeriodicTestExpr(StringBuilder oldLaw, Row row, String typeStr,
                                              String nameFM, boolean withUncertainty)
    {
        // get lambda
        Expression lambda = createExpression(oldLaw, typeStr, row, "RATE-Failure Rate",
                withUncertainty);
        // The failure rate comes from the "RATE-Failure Rate" column, so these rows must carry
        // that column. The same λ expression object is placed in both products.
        Expression time = _store.getExpressionMissionTime();
        double val;
        // get test interval required
        val = getDoubleValue(row, "Test Interval");
        ExpressionConstant interval = new ExpressionConstant(val);
        // The three test constants go into the trace with a three-space indent. They never receive
        // uncertainty.
        oldLaw.append("   ").append("Test Interval").append(": ").append(val).append('\n');
        // get Safety Coeff
        val = getDoubleValue(row, "Safety Coefficiency");
        ExpressionConstant safetyCoeff = new ExpressionConstant(val);
        oldLaw.append("   ").append("Safety Coefficiency").append(": ").append(val).append('\n');
        // get test efficiency
        val = getDoubleValue(row, "Test Efficiency");
        ExpressionConstant testEff = new ExpressionConstant(val);
        oldLaw.append("   ").append("Test Efficiency").append(": ").append(val).append('\n');

        // T mod interval gives the time elapsed since the most recent test.
        ExpressionFunction moduloPart = new ExpressionFunction(ExpressionFunction.Type.MOD, time, interval);
        ExpressionFunction leftMultiPart = new ExpressionFunction(ExpressionFunction.Type.MUL, lambda, safetyCoeff,
                moduloPart, testEff);
        ExpressionFunction minusEffPart = new ExpressionFunction(ExpressionFunction.Type.SUB,
                new ExpressionConstant(1L), testEff);
        ExpressionFunction rightMultiPart = new ExpressionFunction(ExpressionFunction.Type.MUL, lambda, safetyCoeff,
                time, minusEffPart);
        return new ExpressionFunction(ExpressionFunction.Type.ADD, leftMultiPart, rightMultiPart);
    }

    private Expression createUncertaintyForEvent(StringBuilder oldLaw, Row row, String typeStr,
                                                 boolean withUncertainty)
    {
        // Covers every CST type other than FIXED. Each parameter can itself become a random
        // deviate when uncertainty is on, so the result may be a deviate with deviate arguments.
        List<Expression> exprs = new ArrayList<>();
        ExpressionRandomDeviate.Type type;
        if (typeStr.equals("NORMAL"))
        {
            type = ExpressionRandomDeviate.Type.NORM;
            exprs.add(createExpression(oldLaw, typeStr, row, "NORMAL-Mean", withUncertainty));
            exprs.add(createExpression(oldLaw, typeStr, row, "NORMAL-Scale", withUncertainty));
        }
        else if (typeStr.equals("GAMMA"))
        {
            type = ExpressionRandomDeviate.Type.GAMMA;
            exprs.add(createExpression(oldLaw, typeStr, row, "GAMMA-Scale", withUncertainty));
            exprs.add(createExpression(oldLaw, typeStr, row, "GAMMA-Shape", withUncertainty));
        }
        else if (typeStr.equals("BETA"))
        {
            type = ExpressionRandomDeviate.Type.BETA;
            exprs.add(createExpression(oldLaw, typeStr, row, "BETA-Beta1", withUncertainty));
            exprs.add(createExpression(oldLaw, typeStr, row, "BETA-Beta2", withUncertainty));
        }
        else if (typeStr.equals("LOGNORMAL"))
        {
            type = ExpressionRandomDeviate.Type.NLOG;
            exprs.add(createExpression(oldLaw, typeStr, row, "LOGNORMAL-Mean", withUncertainty));
            exprs.add(createExpression(oldLaw, typeStr, row, "LOGNORMAL-Scale", withUncertainty));
            // LOGNORMAL gets a third, fixed constant argument that is not read from the row.
            exprs.add(new ExpressionConstant(0.9));
        }
        else if (typeStr.equals("UNIFORM"))
        {
            type = ExpressionRandomDeviate.Type.UNIF;
            exprs.add(
                    createExpression(oldLaw, typeStr, row, "LOG-UNIFORM-Lower Limit", withUncertainty));
            exprs.add(
                    createExpression(oldLaw, typeStr, row, "LOG-UNIFORM-Upper LImit", withUncertainty));
        }
        else
        {
            // Only reached for a type outside the five above. The caller would then place null as
            // the first CST argument.
            return null;
        }
        return new ExpressionRandomDeviate(type, exprs);
    }

    /**
     * Some of the distributions are not represented here.
     */
    private void createOldExpression(StringBuilder oldLaw, Row row, String typeStr,
                                     boolean withUncertainty)
    {
        // Each result is discarded; the calls serve only to append parameter lines to the trace.
        // With uncertainty on, they still read the StD and distribution columns, and a LogNormal
        // deviate still reports its conversion error.
        switch (typeStr)
        {
        case "STANDBY":
            createExpression(oldLaw, typeStr, row, "STANDBY-Operation Failure Rate", withUncertainty);
            createExpression(oldLaw, typeStr, row, "STANDBY-Failure Rate", withUncertainty);
            createExpression(oldLaw, typeStr, row, "STANDBY-Repair Rate", withUncertainty);
            createExpression(oldLaw, typeStr, row, "STANDBY-Total Number of Components",
                    withUncertainty);
            break;
        case "BINOMIAL":
            createExpression(oldLaw, typeStr, row, "BINOMIAL-Failures", withUncertainty);
            createExpression(oldLaw, typeStr, row, "BINOMIAL-Trials", withUncertainty);
            createExpression(oldLaw, typeStr, row, "BINOMIAL-Probability of failure", withUncertainty);
            break;
        case "CHISQUARE":
            createExpression(oldLaw, typeStr, row, "CHISQUARED-Allowable No Of Failures", withUncertainty);
            break;
        case "POISSON":
            createExpression(oldLaw, typeStr, row, "POISSON-Failure Rate", withUncertainty);
            createExpression(oldLaw, typeStr, row, "POISSON-No of Spares", withUncertainty);
            break;
        case "LOGUNIFORM":
            createExpression(oldLaw, typeStr, row, "LOG-UNIFORM-Lower Limit", withUncertainty);
            createExpression(oldLaw, typeStr, row, "LOG-UNIFORM-Upper LImit", withUncertainty);

            break;
        default:
            break;
        }
    }

    /**
     * Inserts a second dash at the first dash, giving the alternate spelling of a column prefix:
     * "DORMANT-MTTR" becomes "DORMANT--MTTR". The LOG-UNIFORM columns split after the 11-character
     * prefix instead, and a name with no dash is returned unchanged.
     */
    private final String addChar(String colName)
    {
        int idxOfDash;
        if (colName.equals("LOG-UNIFORM-Lower Limit") || colName.equals("LOG-UNIFORM-Upper LImit"))
        {
            idxOfDash = "LOG-UNIFORM".length();
        }
        else
        {
            idxOfDash = colName.indexOf('-');
        }
        if (idxOfDash == -1)
        {
            return colName;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(colName.substring(0, idxOfDash));
        sb.append('-');
        sb.append(colName.substring(idxOfDash, colName.length()));
        return sb.toString();
    }

    /**
     * Returns exactly two candidates: the prefix followed by a space and the suffix, then the same
     * using the doubled-dash form. "RATE-Failure Rate" with "StD" gives "RATE-Failure Rate StD"
     * and "RATE--Failure Rate StD".
     */
    private final String[] createListPossibleColNames(String colNamePrefix, String colNameSuffix)
    {
        String[] colNames = new String[2];
        StringBuilder sb = new StringBuilder();
        sb.append(colNamePrefix);
        sb.append(' ');
        sb.append(colNameSuffix);
        colNames[0] = sb.toString();

        sb = new StringBuilder();
        String doubleDashColName = addChar(colNamePrefix);
        sb.append(doubleDashColName);
        sb.append(' ');
        sb.append(colNameSuffix);
        if (colNamePrefix.equals("LOG-UNIFORM-Lower Limit"))
        {
            // Only the lower-limit prefix has "Limit" rewritten to "LImit" in the second
            // candidate, giving "LOG-UNIFORM--Lower LImit StD".
            colNames[1] = sb.toString().replace("Limit", "LImit");
        }
        else
        {
            colNames[1] = sb.toString();
        }
        return colNames;
    }

    /**
     * Maps type column values to built-in laws. Several values share a law and are told apart
     * later by their string, while PERIODICTEST and the types handled by createOldExpression are
     * absent on purpose.
     */
    private static Map<String, ExpressionBuiltIn.Type> _mapStrFMToType;

    private static Map<String, ExpressionRandomDeviate.Type> _mapStrUncToType;

    /**
     * The static block runs at class initialization, before any instance exists, so both tables
     * are filled before doTreatmentRow can read them despite appearing after the methods.
     */
    static
    {
        // SETS THE DISTRIB CONVERTION TABLE
        _mapStrFMToType = new LinkedHashMap<>();
        _mapStrFMToType.put("FIXED", ExpressionBuiltIn.Type.CST);
        _mapStrFMToType.put("RATE", ExpressionBuiltIn.Type.GLM);
        _mapStrFMToType.put("DORMANT", ExpressionBuiltIn.Type.DRM);
        _mapStrFMToType.put("MTTF", ExpressionBuiltIn.Type.GLM);
        _mapStrFMToType.put("WEIBULL - 2 Parameters", ExpressionBuiltIn.Type.WEB);
        _mapStrFMToType.put("WEIBULL - 3 Parameters", ExpressionBuiltIn.Type.WEB);
        // distributions mapped to a constant law with a random deviate
        _mapStrFMToType.put("NORMAL", ExpressionBuiltIn.Type.CST);
        _mapStrFMToType.put("GAMMA", ExpressionBuiltIn.Type.CST);
        _mapStrFMToType.put("BETA", ExpressionBuiltIn.Type.CST);
        _mapStrFMToType.put("LOGNORMAL", ExpressionBuiltIn.Type.CST);
        _mapStrFMToType.put("UNIFORM", ExpressionBuiltIn.Type.CST);

        // UNCERTAINTY
        _mapStrUncToType = new LinkedHashMap<>();
        // Keys must match the Distribution column text exactly, case included. Both LogNormal
        // spellings lead to the non-convertible path.
        _mapStrUncToType.put("LogNormal", ExpressionRandomDeviate.Type.NLOG);
        _mapStrUncToType.put("Truncated LogNormal", ExpressionRandomDeviate.Type.NLOG);
        _mapStrUncToType.put("Gamma", ExpressionRandomDeviate.Type.GAMMA);
        _mapStrUncToType.put("Standard Beta", ExpressionRandomDeviate.Type.BETA);
    }

    /**
     * Creates a Failure Mode
     */
    public static class ITKFailureModel
    {

        /**
         * predefined FM
         */
        public static final ITKFailureModel DEFAULT_FM;

        static
        {
            // 1E-3 default value, no uncertainty
            DEFAULT_FM = new ITKFailureModel("Auto_Generated_FM",
                    "This FailureMode is autogenerated", new ExpressionBuiltIn(ExpressionBuiltIn.Type.EXP,
                            new ExpressionConstant(1E-3), new ExpressionMissionTime()),
                    null);
        }

        /**
         * Event name
         */
        private String _name;

        /**
         * Event description
         */
        private String _desc;

        /**
         * Law
         */
        private Expression _law;

        /**
         * Old Law
         */
        private String _oldLaw;

        /**
         * Creates a new instance
         *
         * @param name name
         * @param desc description (can be null)
         * @param law the law
         * @param oldLaw the old law representation (can be null)
         */
        public ITKFailureModel(String name, String desc, Expression law, String oldLaw)
        {
            // The fields are set only here and have no setters, so a model's references stay fixed
            // after construction.
            _name = name;
            _desc = desc;
            _law = law;
            _oldLaw = oldLaw;
        }

        /**
         * @return the Failure Model name
         */
        public String getName()
        {
            return _name;
        }

        /**
         * @return the description
         */
        public String getDesc()
        {
            return _desc;
        }

        /**
         * @return the law
         */
        public Expression getLaw()
        {
            return _law;
        }

        /**
         * @return the old law representation if it was not found in the intrinsic laws
         */
        public String getOldLaw()
        {
            // Null for DEFAULT_FM. Each model built by this reader carries its trace, starting
            // with "Type: ".
            return _oldLaw;
        }
    }

}
