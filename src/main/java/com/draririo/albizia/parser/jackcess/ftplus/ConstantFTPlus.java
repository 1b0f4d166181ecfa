/*
 * Declares shared string constants, grouped by the inline comments into table names, format tags,
 * field names, probability-law names, gate kinds and CCF kinds. Fixed lists bundle each indexed
 * series so callers can loop over them instead of naming every constant. Every member is
 * implicitly public, static and final because it is declared in an interface. Several constants
 * share the same text, so a string value alone cannot tell which constant it came from.
 */
package com.draririo.albizia.parser.jackcess.ftplus;

import java.util.Arrays;
import java.util.List;

public interface ConstantFTPlus {

	// Tablenames
	String TABLE_EVENT = "Events";
	String TABLE_GATES = "Gates";
	String TABLE_GENERIC = "Generic Models";
	String TABLE_CCF = "Common Cause Failures";

	// Format
	String FORMAT_FT10 = "FT10";
	String FORMAT_FT8_GATES = "FT8_Gates";
	/**
	 * The two FT8 format tags differ in letter case after the underscore, and String.equals is
	 * case-sensitive, so a match needs the exact constant.
	 */
	String FORMAT_FT8_EVENTS = "FT8_EVENTS";

	// Fields :
	String FIELD_NAME = "Name";

	String FIELD_SYMBOLTYPE = "Symbol Type";
	String FIELD_LAW = "Failure Model Type";
	String FIELD_TYPE = "Type";

	String FIELD_DESCR = "Description";

	// name of the field in EVENT table to select with model
	String FIELD_CCF = "CCF Model Name";
	String FIELD_GENERIC = "Generic Model Name";

	String FIELD_LOGNORMAL = "Lognormal";
	String FIELD_UNIFORM = "Uniform";

	// generic
	String FIELD_EVENTS = "Events";
	/**
	 * FIELD_EVENTS above has the same text as TABLE_EVENT, so the two compare equal.
	 */
	String FIELD_PAGEFLAG = "Page Flag";

	// Gates
	String FIELD_DEPENDANTGATESNUMBER = "Number of Dependent Gates";

	// Event flags
	String FIELD_COND = "Conditional";
	/**
	 * FIELD_DRM shares its text with LAW_DRM, so the value "Dormant" matches both constants.
	 */
	String FIELD_DRM = "Dormant";
	String FIELD_EXPAND = "Undeveloped";
	String FIELD_HOUSE = "House";

	// Parameters law Event:
	String FIELD_EVENT_PARAM0 = "Failure Model Parameter 0";
	String FIELD_EVENT_PARAM1 = "Failure Model Parameter 1";
	String FIELD_EVENT_PARAM2 = "Failure Model Parameter 2";
	String FIELD_EVENT_PARAM3 = "Failure Model Parameter 3";
	String FIELD_EVENT_PARAM4 = "Failure Model Parameter 4";
	String FIELD_EVENT_PARAM5 = "Failure Model Parameter 5";
	String FIELD_EVENT_PARAM6 = "Failure Model Parameter 6";

	/**
	 * Seven entries in index order 0 to 6. Arrays.asList returns a fixed-size list, so calling add
	 * or remove on this shared constant throws UnsupportedOperationException.
	 */
	List<String> ALL_PARAM_EVENT_FIELDS = Arrays.asList(FIELD_EVENT_PARAM0, FIELD_EVENT_PARAM1, FIELD_EVENT_PARAM2,
			FIELD_EVENT_PARAM3, FIELD_EVENT_PARAM4, FIELD_EVENT_PARAM5, FIELD_EVENT_PARAM6);


	// Probability model distributions
	String FIELD_DISTRIBUTION0 = "Failure Model Distribution 0";
	String FIELD_DISTRIBUTION1 = "Failure Model Distribution 1";
	String FIELD_DISTRIBUTION2 = "Failure Model Distribution 2";

	// Parameters laws Generic:
	String FIELD_PARAM0 = "Parameter 0";
	String FIELD_PARAM1 = "Parameter 1";
	String FIELD_PARAM2 = "Parameter 2";
	String FIELD_PARAM3 = "Parameter 3";
	String FIELD_PARAM4 = "Parameter 4";
	String FIELD_PARAM5 = "Parameter 5";
	String FIELD_PARAM6 = "Parameter 6";
	
	/**
	 * Holds the same seven texts, in the same order, as FIELD_GENERIC_PARAM0 to
	 * FIELD_GENERIC_PARAM6 declared below.
	 */
	List<String> ALL_PARAMS_GENERICS_FIELDS = Arrays.asList(FIELD_PARAM0, FIELD_PARAM1, FIELD_PARAM2, FIELD_PARAM3,
			FIELD_PARAM4, FIELD_PARAM5, FIELD_PARAM6);

	// Parameters Format Gate FT10:
	String FIELD_GATES_FT10_PARAM0 = "Input  0 Type and Name";
	/**
	 * Each text in this series has two spaces between Input and the index, so an exact-string
	 * lookup must keep that spacing.
	 */
	String FIELD_GATES_FT10_PARAM1 = "Input  1 Type and Name";
	String FIELD_GATES_FT10_PARAM2 = "Input  2 Type and Name";
	String FIELD_GATES_FT10_PARAM3 = "Input  3 Type and Name";
	String FIELD_GATES_FT10_PARAM4 = "Input  4 Type and Name";
	String FIELD_GATES_FT10_PARAM5 = "Input  5 Type and Name";
	String FIELD_GATES_FT10_PARAM6 = "Input  6 Type and Name";
	String FIELD_GATES_FT10_PARAM7 = "Input  7 Type and Name";
	String FIELD_GATES_FT10_PARAM8 = "Input  8 Type and Name";
	String FIELD_GATES_FT10_PARAM9 = "Input  9 Type and Name";
	String FIELD_GATES_FT10_PARAM10 = "Input  10 Type and Name";
	String FIELD_GATES_FT10_PARAM11 = "Input  11 Type and Name";
	String FIELD_GATES_FT10_PARAM12 = "Input  12 Type and Name";
	String FIELD_GATES_FT10_PARAM13 = "Input  13 Type and Name";
	String FIELD_GATES_FT10_PARAM14 = "Input  14 Type and Name";
	String FIELD_GATES_FT10_PARAM15 = "Input  15 Type and Name";
	String FIELD_GATES_FT10_PARAM16 = "Input  16 Type and Name";
	String FIELD_GATES_FT10_PARAM17 = "Input  17 Type and Name";

	/**
	 * Eighteen entries, indices 0 through 17 in order, so a list position equals the number in
	 * that field's text.
	 */
	List<String> ALL_FIELDS_GATES_FT10 = Arrays.asList(FIELD_GATES_FT10_PARAM0, FIELD_GATES_FT10_PARAM1, FIELD_GATES_FT10_PARAM2,
			FIELD_GATES_FT10_PARAM3, FIELD_GATES_FT10_PARAM4, FIELD_GATES_FT10_PARAM5, FIELD_GATES_FT10_PARAM6, FIELD_GATES_FT10_PARAM7,
			FIELD_GATES_FT10_PARAM8, FIELD_GATES_FT10_PARAM9, FIELD_GATES_FT10_PARAM10, FIELD_GATES_FT10_PARAM11, FIELD_GATES_FT10_PARAM12,
			FIELD_GATES_FT10_PARAM13, FIELD_GATES_FT10_PARAM14, FIELD_GATES_FT10_PARAM15, FIELD_GATES_FT10_PARAM16, FIELD_GATES_FT10_PARAM17);
	
	// PArameter voting gate format FT10
	String FIELD_GATES_VOTE_NUMBER = "Vote Number";

	// Parameters Format Gate FT8
	String FIELD_GATES_FT8_PARAM0_G = "Input Gate  0 Name";
	/**
	 * The FT8 series also has two spaces before the index and is split into gate inputs and event
	 * inputs, nine of each (0 to 8).
	 */
	String FIELD_GATES_FT8_PARAM1_G = "Input Gate  1 Name";
	String FIELD_GATES_FT8_PARAM2_G = "Input Gate  2 Name";
	String FIELD_GATES_FT8_PARAM3_G = "Input Gate  3 Name";
	String FIELD_GATES_FT8_PARAM4_G = "Input Gate  4 Name";
	String FIELD_GATES_FT8_PARAM5_G = "Input Gate  5 Name";
	String FIELD_GATES_FT8_PARAM6_G = "Input Gate  6 Name";
	String FIELD_GATES_FT8_PARAM7_G = "Input Gate  7 Name";
	String FIELD_GATES_FT8_PARAM8_G = "Input Gate  8 Name";
	
	String FIELD_GATES_FT8_PARAM0_E = "Input Event  0 Name";
	String FIELD_GATES_FT8_PARAM1_E = "Input Event  1 Name";
	String FIELD_GATES_FT8_PARAM2_E = "Input Event  2 Name";
	String FIELD_GATES_FT8_PARAM3_E = "Input Event  3 Name";
	String FIELD_GATES_FT8_PARAM4_E = "Input Event  4 Name";
	String FIELD_GATES_FT8_PARAM5_E = "Input Event  5 Name";
	String FIELD_GATES_FT8_PARAM6_E = "Input Event  6 Name";
	String FIELD_GATES_FT8_PARAM7_E = "Input Event  7 Name";
	String FIELD_GATES_FT8_PARAM8_E = "Input Event  8 Name";

	/**
	 * Position i here and in ALL_GATES_E_FIELDS_FT8 hold the gate and event fields with the same
	 * index. For example, position 3 gives "Input Gate  3 Name" and "Input Event  3 Name".
	 */
	List<String> ALL_FIELDS_G_FIELDS_FT8 = Arrays.asList(FIELD_GATES_FT8_PARAM0_G, FIELD_GATES_FT8_PARAM1_G,
			FIELD_GATES_FT8_PARAM2_G, FIELD_GATES_FT8_PARAM3_G, FIELD_GATES_FT8_PARAM4_G, FIELD_GATES_FT8_PARAM5_G,
			FIELD_GATES_FT8_PARAM6_G, FIELD_GATES_FT8_PARAM7_G, FIELD_GATES_FT8_PARAM8_G);

	List<String> ALL_GATES_E_FIELDS_FT8 = Arrays.asList(FIELD_GATES_FT8_PARAM0_E, FIELD_GATES_FT8_PARAM1_E, FIELD_GATES_FT8_PARAM2_E,
			FIELD_GATES_FT8_PARAM3_E, FIELD_GATES_FT8_PARAM4_E, FIELD_GATES_FT8_PARAM5_E, FIELD_GATES_FT8_PARAM6_E, FIELD_GATES_FT8_PARAM7_E,
			FIELD_GATES_FT8_PARAM8_E);

	// Parameters generic models
	String FIELD_GENERIC_PARAM0 = "Parameter 0";
	/**
	 * Values 0 to 6 repeat FIELD_PARAM0 to FIELD_PARAM6 exactly. FIELD_GENERIC_PARAM7 has no
	 * counterpart there.
	 */
	String FIELD_GENERIC_PARAM1 = "Parameter 1";
	String FIELD_GENERIC_PARAM2 = "Parameter 2";
	String FIELD_GENERIC_PARAM3 = "Parameter 3";
	String FIELD_GENERIC_PARAM4 = "Parameter 4";
	String FIELD_GENERIC_PARAM5 = "Parameter 5";
	String FIELD_GENERIC_PARAM6 = "Parameter 6";
	String FIELD_GENERIC_PARAM7 = "Parameter 7";

	// PArameters factors CCF
	String FIELD_CCF_FACTOR0 = "Factor 0";
	String FIELD_CCF_FACTOR1 = "Factor 1";
	String FIELD_CCF_FACTOR2 = "Factor 2";
	String FIELD_CCF_FACTOR3 = "Factor 3";

	/**
	 * Four entries, Factor 0 to Factor 3, in index order.
	 */
	List<String> ALL_FACTORS = Arrays.asList(FIELD_CCF_FACTOR0, FIELD_CCF_FACTOR1, FIELD_CCF_FACTOR2, FIELD_CCF_FACTOR3);

	// Probabilities models
	String LAW_EXP = "Rate";
	String LAW_FXD = "Fixed";
	String LAW_WEIB = "Weib";
	String LAW_DRM = "Dormant";
	String LAW_TAR = "Time at Risk";
	/**
	 * The order here is EXP, FXD, TAR, DRM, WEIB, which differs from the declaration order above,
	 * so index positions follow this list.
	 */
	List<String> ALL_LAWS = Arrays.asList(LAW_EXP, LAW_FXD, LAW_TAR, LAW_DRM, LAW_WEIB);

	// Logical gates
	String GATE_NOT = "NOT";
	String GATE_OR = "OR";
	String GATE_AND = "AND";
	String GATE_VOTE = "VOTE";
	String GATE_XOR = "XOR";

	/**
	 * Holds only the five logical gates. GATE_NULL and GATE_TRANSFER below are left out, so
	 * ALL_GATES.contains returns false for "NULL" or "TRANSFER".
	 */
	List<String> ALL_GATES = Arrays.asList(GATE_NOT, GATE_OR, GATE_AND, GATE_VOTE, GATE_XOR);

	// Null Gate & Transfer
	String GATE_NULL = "NULL";
	String GATE_TRANSFER = "TRANSFER";

	// CCF laws
	String CCF_ALPHA = "Alpha";
	String CCF_BETA = "Beta";
	String CCF_MGL = "MGL";
	
	
}
