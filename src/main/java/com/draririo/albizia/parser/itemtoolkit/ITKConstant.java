/*
 * Declares the string constants that name ItemToolKit workbook sheets, column headers and the
 * values expected in type cells. Interface fields are implicitly public static final, so any class
 * can read them directly or by implementing the interface. The groups cover sheet names, generic
 * columns, failure-model parameter columns and model names, uncertainty settings, CCF models,
 * event and gate headers and types, and system or project columns.
 */
package com.draririo.albizia.parser.itemtoolkit;

/**
 * All the necessary constants describing the names of the sheets involved
 * in the ItemToolKit formalism.
 * 
 */
public interface ITKConstant {

	/**
	 * "FT_" is a prefix of SHEET_PREFIX_95 and of every sheet name below except SHEET_PROJECT, so
	 * a startsWith check against this value alone also matches those sheets.
	 */
	String SHEET_PREFIX = "FT_";
	String SHEET_PREFIX_95 = "FT_CHILDREN_";
	String SHEET_PROJECT = "IT_Project";
	String SHEET_SYSTEM = "FT_System";
	String SHEET_CCF_MODELS = "FT_CCF_Models";
	String SHEET_FAILURE_MODELS = "FT_Failure_Models";
	String SHEET_GATES = "FT_Gates";
	String SHEET_EVENTS = "FT_Events";
	String SHEET_EVENTS_GLOBAL = "FT_Global_Events";

	// Generic columns
	String COL_ID = "ID";
	/**
	 * COL_PART_NUMBER ("Part Number") and COL_PARTNUMBER ("PartNumber") further down are different
	 * header texts, so they match different columns.
	 */
	String COL_PARENT_ID = "Parent ID";
	String COL_SYSTEM_ID = "System ID";
	String COL_NAME = "Name";
	String COL_DESCRIPTION = "Description";
	String COL_NOTES = "Notes";
	String COL_TYPE = "Type";
	String COL_FAILURE_MODEL_ID = "Failure Model ID";
	String COL_FAILURE_MODEL_NAME = "Failure Model Name";
	String COL_REF_ID = "Reference ID";
	String COL_LCN = "LCN";
	String COL_PART_NUMBER = "Part Number";

	// Failure models columns.
	String FIXED_Q = "FIXED-Unavailability";
	String FIXED_W = "FIXED-Failure Frequency";

	String RATE_LAMBDA = "RATE-Failure Rate";
	String RATE_REPAIR = "RATE-Repair Rate";

	String MTTF_MTTF = "MTTF-MTTF";
	String MTTF_MTTR = "MTTF-MTTR";

	String DORMANT_Q = "DORMANT-Failure Rate";
	String DORMANT_MTTR = "DORMANT-MTTR";
	String DORMANT_INSP = "DORMANT-Inspection Interval";

	String WEIBULL_ALPHA = "WEIBULL-Characteristic Life";
	String WEIBULL_BETA = "WEIBULL-Slope";
	String WEIBULL_LOCATION = "WEIBULL-Location";

	String PERIODICTEST_INTERVAL = "Test Interval";
	String PERIODICTEST_EFFICIENCY = "Test Efficiency";
	String PERIODICTEST_COEFF = "Safety Coefficiency";

	// Other failure models columns.
	String NORMAL_MEAN = "NORMAL-Mean";
	String NORMAL_SCALE = "NORMAL-Scale";

	String GAMMA_SCALE = "GAMMA-Scale";
	String GAMMA_SHAPE = "GAMMA-Shape";

	String BETA_BETA1 = "BETA-Beta1";
	String BETA_BETA2 = "BETA-Beta2";

	String LOGNORMAL_MEAN = "LOGNORMAL-Mean";
	String LOGNORMAL_SCALE = "LOGNORMAL-Scale";

	/**
	 * LOG_UNIFORM ("LOG-UNIFORM") is the hyphenated header prefix, while LOGUNIFORM further down
	 * ("LOGUNIFORM") is the model-name value, so the two strings never compare equal.
	 */
	String LOG_UNIFORM = "LOG-UNIFORM";
	String LOG_UNIFORM_LOWER_LIMIT = "LOG-UNIFORM-Lower Limit";
	String LOG_UNIFORM_UPPER_LIMIT = "LOG-UNIFORM-Upper LImit";

	String STANDBY_OP_FAILURE_RATE = "STANDBY-Operation Failure Rate";
	String STANDBY_FAILURE_RATE = "STANDBY-Failure Rate";
	String STANDBY_REPAIR_RATE = "STANDBY-Repair Rate";
	String STANDBY_NBR_COMP = "STANDBY-Total Number of Components";

	String BINOMIAL_FAILURES = "BINOMIAL-Failures";
	String BINOMIAL_TRIALS = "BINOMIAL-Trials";
	String BINOMIAL_PROB_FAILURE = "BINOMIAL-Probability of failure";

	String CHISQUARED_ALLOWABLE_NBR_FAILS = "CHISQUARED-Allowable No Of Failures";

	String POISSON_FAILURE_RATE = "POISSON-Failure Rate";
	String POISSON_NBR_SPARES = "POISSON-No of Spares";

	// Failure models enum.
	String FIXED = "FIXED";
	String RATE = "RATE";
	String MTTF = "MTTF";
	String DORMANT = "DORMANT";

	/**
	 * Unlike the "WEIBULL-" column prefix, these values put spaces around the hyphen, so a header
	 * prefix cannot be derived from them by adding a hyphen.
	 */
	String WEIBULL2PARAM = "WEIBULL - 2 Parameters";
	String WEIBULL3PARAM = "WEIBULL - 3 Parameters";
	String PERIODICTEST = "PERIODICTEST";

	String NORMAL = "NORMAL";
	String GAMMA = "GAMMA";
	String BETA = "BETA";
	String LOGNORMAL = "LOGNORMAL";
	String UNIFORM = "UNIFORM";
	String STANDBY = "STANDBY";
	String BINOMIAL = "BINOMIAL";
	String CHISQUARE = "CHISQUARE";
	String POISSON = "POISSON";
	String LOGUNIFORM = "LOGUNIFORM";

	// Uncertainty parsing.
	String UNC_STD = "StD";
	String UNC_DISTRIBUTION = "Distribution";
	String UNC_INTERPRETATION = "Interpretation";

	String UNC_LOGNORMAL = "LogNormal";
	String UNC_TRUNC_LOGNORMAL = "Truncated LogNormal";
	String UNC_STD_BETA = "Standard Beta";
	String UNC_GAMMA = "Gamma";

	String UNC_MEAN_STD = "Mean & StD";
	String UNC_MEDIAN_SIGMA = "Median & Sigma";
	String UNC_ALPHA_BETA = "Alpha & Beta";
	String UNC_SHAPE_SCALE = "Shape & Scale";

	// CCF Parsing.
	String CCF_TYPE_BETA = "Beta";
	String COL_BETA_FACTOR = "Beta Factor";

	String CCF_TYPE_MGL = "MGL";
	String COL_MGL_BETA = "MGL Beta";
	String COL_MGL_GAMMA = "MGL Gamma";
	String COL_MGL_DELTA = "MGL Delta";

	/**
	 * The Alpha model has no column constant here, unlike the Beta, MGL and BFR models.
	 */
	String CCF_TYPE_ALPHA = "Alpha";

	String CCF_TYPE_BFR = "BFR Beta";
	String COL_BFR22 = "BFR Beta 22";
	String COL_BFR33 = "BFR Beta 33";
	String COL_BFR44 = "BFR Beta 44";

	// Events model headers.
	String COL_MODEL_NAME = "Model Name";
	String COL_USE_CCF = "Use CCF";
	String COL_CCF_NAME = "CCF Model Name";
	String COL_REPEAT_EVENT_SRC = "Repeat Event Source ID";
	String COL_LOGIC_MODE = "Logic Mode";

	// Event types.
	String EVT_TYPE_BASIC = "BASIC";
	String EVT_TYPE_HOUSE = "HOUSE";
	/**
	 * EVT_TYPE_DORMANT has the same value as the failure-model name DORMANT, and EVT_TYPE_REPEAT
	 * the same as GATE_TYPE_REPEAT, so a lookup by value alone cannot tell which group a string
	 * came from.
	 */
	String EVT_TYPE_DORMANT = "DORMANT";
	String EVT_TYPE_UNDEVELOPED = "UNDEVELOPED";
	String EVT_TYPE_REPEAT = "REPEAT";
	String EVT_TYPE_CONDITIONAL = "CONDITIONAL";

	String EVT_LOGIC_WORKING = "WORKING";
	String EVT_LOGIC_FAILED = "FAILED";

	// Gates model headers.
	String COL_VOTE = "Vote";
	String COL_REPEAT_GATE_SOURCE_ID = "Repeat Gate Source ID";
	String COL_PROJECT_GATE_ID = "Project Txred Gate ID";

	// Gate types.
	String GATE_TYPE_AND = "AND";
	String GATE_TYPE_OR = "OR";
	String GATE_TYPE_VOTE = "VOTE";
	String GATE_TYPE_NOT = "NOT";
	String GATE_TYPE_XOR = "XOR";
	String GATE_TYPE_INHIBIT = "INHIBIT";
	String GATE_TYPE_NULL = "NULL";
	String GATE_TYPE_NULL_BLANK = "";
	String GATE_TYPE_PRIORITARY_AND = "PRIORITY AND";
	String GATE_TYPE_REPEAT = "REPEAT";
	String GATE_TYPE_TRANSFER = "TRANSFER";
	
	String COL_PERFORM_UNCERTAINTY = "Perform Uncertainty";
	String COL_PATHNAME = "PathName";
	String COL_TITLE = "Title";
	String COL_PARTNUMBER = "PartNumber";
	String COL_CIRCUITREF = "Circuit Reference";
	String COL_ANALYST = "Analyst";
	String COL_FUNCTION_DESC = "Function Description";
	String COL_COMPILED_BY = "Compiled By";
	String COL_APPROVED_BY = "Approved By";
	String COL_TARGET = "Target Rate";
}
