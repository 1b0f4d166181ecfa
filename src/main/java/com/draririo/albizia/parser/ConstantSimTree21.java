/*
 * Gathers the text markers and numeric codes of the SimTree 2.1 compatibility file on top of the
 * OPSA names. The header, section and footer markers are comment-style lines, and each data
 * section pairs a section name with a version key and a reference version number.
 */
package com.draririo.albizia.parser;

/**
 * All extensions of opsa In SimTree API V2.1
 */
public interface ConstantSimTree21 extends ConstantOPSA
{

	// file header markers
	String HEADER_START = "/* SimTree compatibility file";
	/**
	 * Begins with HEADER_START, so a prefix match on HEADER_START also accepts this full header
	 * line.
	 */
	String HEADER_FULL = "/* SimTree compatibility file V2.1000 */";
	String HEADER_DATA = "/* @Boolean-Equations";

	String DATA_KEY_REMARK = "Remark";
	String DATA_KEY_TYPE = "Type";
	String DATA_KEY_DRAW = "DrawType";
	String DATA_KEY_VALUE = "Value";
	String DATA_KEY_LAW = "Law";
	String DATA_KEY_MACRO = "Macro";
	String DATA_KEY_ATTRIB = "Attribut";
	String DATA_KEY_EVENTS = "Events";

	// Plane data
	String DATA_KEY_PLANE = "Plane";
	String DATA_KEY_ORIENTATION = "Orientation";
	String DATA_KEY_ORIGIN = "Origin";

	// object Parameters
	String DATA_PARAMS = "Parameters";
	String DATA_PARAM_VERSION = "Param-Version";
	double DATA_PARAM_VERSION_REF = 0.1;

	// object Attributs
	String DATA_ATTRIBS = "Event-Attributs";
	String DATA_ATTRIB_VERSION = "Attribut-Version";
	double DATA_ATTRIB_VERSION_REF = 0.0;

	// Normal BasicEvents
	String DATA_EVENTS = "BasicEvents";
	String DATA_EVENT_VERSION = "Event-Version";
	double DATA_EVENT_VERSION_REF = 0.1;

	String DATA_CCFS = "CCFGroups";
	String DATA_CCF_VERSION = "CCF-Version";
	double DATA_CCF_VERSION_REF = 0.0;

	String DATA_CONFIGS = "ConfigEvents";
	String DATA_CONFIG_VERSION = "ConfigEvent-Version";
	double DATA_CONFIG_VERSION_REF = 0.0;

	String FOOTER_END = "/* @End";

	// parameter
	int PARAM_TYPE_OTHER = 0;
	/**
	 * These PARAM_TYPE_ fields are integer codes from OTHER at 0 to BOOL at 5, while ConstantFT9
	 * and ConstantOPSArlShop give the same field names string values.
	 */
	int PARAM_TYPE_PROBA = 1;
	int PARAM_TYPE_RATE = 2;
	int PARAM_TYPE_DURATION = 3;
	int PARAM_TYPE_FACTOR = 4;
	int PARAM_TYPE_BOOL = 5;

	// attributes type (simtree)
	int ATTRIB_TYPE_ALIAS = 0;
	int ATTRIB_TYPE_NUMBER = 1;
	int ATTRIB_TYPE_STRING = 2;
	int ATTRIB_TYPE_ENUM = 3;

	// basic event (normal) type is 0
	int BEVT_TYPE_BASIC = 0;
	int BEVT_TYPE_DEFAULT = 1;
	int BEVT_TYPE_EXPAND = 2;
	int BEVT_TYPE_COND = 3;
	int BEVT_TYPE_DORMANT = 4;

	// plane orientation
	char PLANE_ORIENTATION_PORTRAIT = '0';
	/**
	 * Orientation codes are the characters '0' and '1', not the numbers 0 and 1, so a char read
	 * from the file compares to them directly.
	 */
	char PLANE_ORIENTATION_LANDSCAPE = '1';

}
