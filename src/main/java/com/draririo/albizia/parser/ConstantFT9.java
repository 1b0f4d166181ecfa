package com.draririo.albizia.parser;

/**
 * Fault tree from file FT9.
 */
public interface ConstantFT9 extends ConstantOPSA
{
	// -------------------------------------------------------------------------
	// logical file constant definition
	
	String APPL_SPECIFIC = "@ft9'";
	
	String LOG_FLAG 	= "'datasrc-userflag@ft9'";
	String LOG_LNAME 	= "'local-name@ft9'";
	String LOG_ID 		= "'datasrc-id@ft9'";
	String LOG_EXPORT 	= "'aralia-export@ft9'";
	
	// attributes definition
	String ATTR_DEFINE 	= "define-attribute";
	/**
	 * Quoted names are keys; plain words such as "alias" or "float" are unquoted values.
	 */
	String ATTR_DEFAULT = "'default-attribute@ft9'";
	String ATTR_ALIAS 	= "alias";
	String ATTR_ENUM 	= "enum";
	/**
	 * Same value as ConstantOPSA.FLOAT.
	 */
	String ATTR_NUMBER 	= "float";
	String ATTR_STRING 	= "string";

	// parameters and basic event
	String PARAM_DEFAULT 	= "'default-parameter@ft9'";
	String PARAM_TYPE 		= "'parameter-type@ft9'";
	/**
	 * These strings equal the PARAM_TYPE_* values of ConstantOPSArlShop; ConstantSimTree21 uses
	 * ints under the same names.
	 */
	String PARAM_TYPE_BOOL = "boolean";
	String PARAM_TYPE_DURATION = "duration";
	String PARAM_TYPE_FACTOR = "factor";
	String PARAM_TYPE_OTHER = "other";
	String PARAM_TYPE_PROBA = "probability";
	String PARAM_TYPE_RATE = "rate";
	
	// MACRO: equivalent to expressions "opsa:Equ_def"
	String PARAM_MACRO 		= "'parameter-shortcut@ft9'";
	
	// constant local-basic-event for defining a basic event (Boolean with
	// probability)
	String PARAM_LOCAL_START = "'local-basic-event.";
	
	String BEVT_NULL 		= "'null-event@ft9'";
	String BEVT_DEFAULT 	= "'default-basic-event@ft9'";
	String BEVT_SYMBOL 		= "'basic-event-symbol@ft9'";
	/**
	 * Same values as BEVT_SYMBOL_* in ConstantOPSArlShop.
	 */
	String BEVT_SYMBOL_BE = "basic-event";
	String BEVT_SYMBOL_NBE = "non-basic-event";
	String BEVT_SYMBOL_EXP = "expand";
	String BEVT_SYMBOL_COND = "condition";
	String BEVT_SYMBOL_DORM = "dormant-failure";
	
	// House events
	String HEVT_DEFAULT = "'default-house-event@ft9'";
	
	// gates
	String GATE_DEFAULT = "'default-gate@ft9'";
	
	// reliability block diagram
	String RBD_DEFINE 	= "define-RBD";
	String RBD_DEFAULT 	= "'default-RBD@ft9'";

	// File graphic data
	String KEY 		= "key";
	
	// define FT9 leaf, vertice
	String FT9_DOCUMENT = "FT9Document";
	String FT9_DOCUMENT_OPTIONS = "FT9DocumentOptions";
	String FT9_OPTION = "FT9Option";
	
	String FT9_PLANE_FOLDER	= "FT9PlaneFolder";
	String FT9_PLANE_FOLDER_CONTENT	= "FT9PlaneFolderContent";
	// FT9 Plane (container of content)
	String FT9_PLANE = "FT9Plane";
	// FT9 Fault-tree
	String FT9_PLANE_FAULTTREE = "FT9PlaneFaultTree";
	String FT9_PLANE_OPTIONS = "FT9PlaneOptions";	
	String FT9_PLANE_OPT_ORIENT = "Orientation";
	String FT9_PLANE_OPT_ORIGIN = "PageOrigin";
	// contains the list of nodes
	String FT9_PLANE_CONTENT = "FT9PlaneContent";
	
	// describe a node of a plane (main-element), FT9 Symbol
	String FT9_GRPH_SYMBOL = "FT9GraphicSymbol";
	// describe a main report node (a graphic child of "FT9GraphicSymbol")
	String FT9_GRPH_REPORT = "FT9GraphicReport";
	// link between graphic and logial names (bind id pattern definition)
	String FT9_GRPH_LOGID = "logicalID";
	
	String FT9_GRPH_TYPE_GATE = "FT9Gate";
	String FT9_GRPH_TYPE_BEVT = "FT9BasicEventFT";
	String FT9_GRPH_TYPE_HEVT = "FT9HouseEventFT";
	String FT9_GRPH_TYPE_REPORT = "FT9ReportFT";
	
	// specific for report
	String FT9_GRPH_REPORT_TGT = "targetType";
	
	
	String FT9_SHAPE = "FT9Shape";
	String FT9_SHAPE_TYPE_MAIN = "main-shape";
	
	// define the option values for calibrate (Remark)
	String FT9_OPTION_CAL_RMK_H = "Calibrate.Remark.H";
	String FT9_OPTION_CAL_RMK_V = "Calibrate.Remark.V";
	String FT9_OPTION_CAL_RMK_ID = "Calibrate.Remark.ID";
	
	// define the option values for calibrate (Symbols)
	String FT9_OPTION_CAL_SYM_H = "Calibrate.Symbol.H";
	String FT9_OPTION_CAL_SYM_V = "Calibrate.Symbol.V";

	// Files Name (for ZIP structure)
	String FILE_HEADER = "header.ini";
	/**
	 * Entry names inside one ZIP file; each name is fixed, extension included.
	 */
	String FILE_DOCUMENT = "document.ole";
	String FILE_LOGICAL = "logical.xml";
	String FILE_COMPUTE = "compute.bft9";
	String FILE_GRAPHIC = "graphic.xml";
}
