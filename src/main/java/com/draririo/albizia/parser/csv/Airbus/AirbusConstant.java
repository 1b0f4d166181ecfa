/*
 * Column header names read from the semicolon-separated import files, and the integer codes that
 * appear in the type column.
 */
package com.draririo.albizia.parser.csv.Airbus;

public interface AirbusConstant {

	String PARENT_KEY = "parent_Key";
	String TITLE = "title";
	String ELEMENT_KEY = "Elt_Key";
	String BOX_ID = "boxID";
	String TYPE = "type";
	String KEY = "key";
	
	String PROBABILITY = "Probability";
	String COEF = "coef";
	String RT = "RT";
	String MT = "MT";
	String VOTENUMBER = "VoteNumber";
	String VIRTUAL = "virtuel";
	String PAGEFLAG = "PageFlag";
	String DEVELOPED = "Developed";

	String DESCRIPTION = "Description";
	
	String RATE = "RATE";
	String DORMANT = "DORMANT";
	String TIME_AT_RISK = "TIME_AT_RISK";
	String DSF = "DSF";
	String FC = "FC";
	String FMES = "FMES";
	String EVENT = "EVENT";
	String CHILD_IDS = "ChildIds";
	
	/**
	 * Only codes 3, 8, 9 and 10 have entries in ParserAirbusTree's code-to-type map, where any
	 * other code looks up as null.
	 */
	Integer TYPE_NORMAL = 3;
	Integer CONNECTOR_TYPE_BEGIN_NODE = 5;
	Integer CONNECTOR_TYPE_END_NODE = 6;
	Integer CONNECTOR_TYPE_INTERMEDIAITE_NODE = 7;
	Integer GATE_TYPE_AND = 8;
	Integer GATE_TYPE_OR = 9;
	Integer GATE_TYPE_VOTE = 10;
}
