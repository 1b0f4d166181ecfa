/*
 * Holds the element and attribute names of the OPSA XML format as String constants. Fields of an
 * interface are implicitly public, static and final, so ConstantFT9, ConstantOPSAlbizia,
 * ConstantOPSArlShop and ConstantSimTree21, which extend it, and any class implementing one of
 * them can use these names unqualified. The values are grouped by role: model structure, events
 * and gates, logical and arithmetic operators, math functions, comparisons, probability laws and
 * deviates.
 */
package com.draririo.albizia.parser;

/**
 * All data define in OPSA (XML)
 */
public interface ConstantOPSA
{
	String OPSA_MEF = "opsa-mef";
	
	String FAULTTREE_DEFINE 	= "define-fault-tree";
	String COMPONENT_DEFINE = "define-component";
	
	String NAME = "name";
	
	String VALUE = "value";
	
	String TYPE = "type";
	
	String MODEL = "model";
	
	String LEVEL = "level";
	
	String MIN = "min";
	
	String MAX = "max";
	
	String ROLE = "role";
	
	String PRIVATE = "private";
	
	String LABEL = "label";
	
	String ATTRIBUTES = "attributes";
	
	String ATTRIBUTE = "attribute";
	
	// probability law definition
	String DISTRIBUTION 	= "distribution";
	
	String PARAMETER_DEFINE = "define-parameter";
	
	String PARAMETER = "parameter";
	
	String EVENT 			= "event";
	
	String BASICEVT_DEFINE 		= "define-basic-event";
	
	String BASICEVT 			= "basic-event";
	
	String HOUSEEVT_DEFINE = "define-house-event";
	
	String HOUSEEVT = "house-event";
	
	// data gate
	String GATE_DEFINE = "define-gate";
	String GATE = "gate";
	
	// logical operator definition
	String OR = "or";
	
	String AND = "and";
	
	String NOT = "not";
	
	String XOR = "xor";
	
	String IFF = "iff";
	
	String IMPLY = "imply";
	
	String ATLEAT = "atleast";
	
	String CARD = "cardinality";
	
	String NOR = "nor";
	
	String NAND = "nand";
	
	String ITE = "ite";
	
	String EXISTS = "exists";
	
	String FORALL = "forall";
	
	// child of "define-parameter"
	String CONSTANT = "constant";
	
	/**
	 * These names describe a common-cause group together: the group element, its member list, and
	 * its factor list with single factors.
	 */
	String CCF_DEFINE 	= "define-CCF-group";
	
	String MEMBERS = "members";
	
	String FACTORS 	= "factors";
	
	String FACTOR = "factor";
	
	// All arguments types.
	String BOOL = "bool";
	
	String INT = "int";
	
	/**
	 * Same text as ATTR_NUMBER in the FT9 and rlShop interfaces.
	 */
	String FLOAT 		= "float";
	
	String BIN = "bin";
	
	// data
	String MISSION_TIME 	= "system-mission-time";
	
	/**
	 * Same text as BUILTIN_XTERN further down, so a comparison by value cannot tell which of the
	 * two constants was meant.
	 */
	String EXTERN_FUNCTION = "extern-function";
	
	// float/int arithmetic operator definition.
	String NEG = "neg";
	
	String ADD = "add";
	
	String SUB = "sub";
	
	String MUL = "mul";
	
	String DIV = "div";
	
	String PI = "pi";
	
	String INFINITY = "infinity";
	
	// standard math prefix functions
	String ABS = "abs";
	
	String ACOS = "acos";
	
	String ASIN = "asin";
	
	String ATAN = "atan";
	
	String COS = "cos";
	
	String COSH = "cosh";
	
	String EXP = "exp";
	
	String LOG = "log";
	
	String LOG10 = "log10";
	
	String MOD = "mod";
	
	String POW = "pow";
	
	String SIN = "sin";
	
	String SINH = "sinh";
	
	String TAN = "tan";
	
	String TANH = "tanh";
	
	String SQRT 		= "sqrt";
	
	String CEIL = "ceil";
	
	String FLOOR = "floor";
	
	// probability math operator definition.
	String MEAN 		= "mean";
	
	// bool/int/float: compare operator definition
	String EQ = "eq";
	
	String DF = "df";
	
	String LT = "lt";
	
	String GT = "gt";
	
	String LEQ = "leq";
	
	String GEQ = "geq";
	
	// Custom Function libraries operator definition.
	String SWITCH = "switch";
	
	String CASE = "case";
	
	// law probability definition
	String BUILTIN_EXP = "exponential";
	
	/**
	 * Law names keep their capitals, such as GLM and Weibull, unlike the lower-case operator names
	 * above, so an exact String.equals match needs the same case.
	 */
	String BUILTIN_GLM = "GLM";
	
	String BUILTIN_WEB = "Weibull";
	
	String BUILTIN_PT = "periodic-test";
	
	String BUILTIN_XTERN = "extern-function";
	
	// deviate laws
	String DEVIATE_UNIFORM 	= "uniform-deviate";
	
	String DEVIATE_NORMAL 		= "normal-deviate";
	
	String DEVIATE_LOGNORMAL 	= "lognormal-deviate";
	
	String DEVIATE_GAMMA = "gamma-deviate";
	
	String DEVIATE_BETA 		= "beta-deviate";
	
	String DEVIATE_RATECHI2 	= "ratechi2-deviate";
	
	/**
	 * Unlike the other deviate names, this one has no -deviate suffix.
	 */
	String DEVIATE_HISTOGRAM 	= "histogram";
}
