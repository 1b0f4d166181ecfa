/*
 * Adds the rlShop-specific keys to the OPSA names; each key is wrapped in single quotes and ends
 * with the APPL_SPECIFIC tail @aw', such as 'datasrc-userflag@aw'. ConstantFT9 declares many of
 * the same field names with @ft9' values, so a class implementing both interfaces cannot use a
 * shared name like LOG_FLAG without qualifying it.
 */
package com.draririo.albizia.parser;

public interface ConstantOPSArlShop extends ConstantOPSA
{
	// logical file constant definition
	String APPL_SPECIFIC = "@aw'";
	String LOG_FLAG = "'datasrc-userflag@aw'";
	String LOG_EXPORT = "'aralia-export@aw'";
	String GRAPHICS = "'graphics@aw'";
	
	// attributes definition
	String ATTR_DEFINE 	= "define-attribute";
	String ATTR_ALIAS 	= "alias";
	String ATTR_ENUM = "enum";
	String ATTR_NUMBER 	= "float";
	String ATTR_STRING = "string";

	// parameters
	// MACRO: equivalent to expressions "opsa:Equ_def"
	String PARAM_MACRO		= "'parameter-shortcut@aw'";
	String PARAM_TYPE = "'parameter-type@aw'";
	String PARAM_TYPE_BOOL = "boolean";
	String PARAM_TYPE_DURATION = "duration";
	String PARAM_TYPE_FACTOR = "factor";
	String PARAM_TYPE_OTHER = "other";
	String PARAM_TYPE_PROBA = "probability";
	String PARAM_TYPE_RATE = "rate";

	// basic event
	String BEVT_SYMBOL = "'basic-event-symbol@aw'";
	// value of rlshop file and arali-export:gate type
	String BEVT_SYMBOL_BE = "basic-event";
	String BEVT_SYMBOL_NBE = "non-basic-event";
	String BEVT_SYMBOL_EXP = "expand";
	String BEVT_SYMBOL_COND = "condition";
	String BEVT_SYMBOL_DORM = "dormant-failure";

	String BEVT_NULL = "'null@aw'";
}
