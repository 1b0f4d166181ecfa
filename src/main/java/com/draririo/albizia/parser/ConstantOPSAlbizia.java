package com.draririo.albizia.parser;

/**
 * All extensions of opsa In Albizia API
 * 
 */
public interface ConstantOPSAlbizia extends ConstantOPSA
{

	// default parameters (code representation)
	String DEFAULT 	= "default";

	// value in object Parameters for "Law" (distribution) definition
	String EMPIRIC = "empiric";

	// specific Markov declaration definition
	String PREDEFINE_TESTS = "predefine-tests";

	/**
	 * Markov terms added beside the ConstantOPSA names; SHEDULER's value is "sheduler", and any
	 * matching text must use that spelling.
	 */
	String MARKOV = "markov";
	String MARKOV_DEFINE 	= "define-markov";
	String GRAPH = "graph";
	String MATRIX = "matrix";
	String TRANSITION = "transition";
	String STATE = "state";
	String SHEDULER = "sheduler";
	String PHASE = "phase";
	String FIRST = "first";
	String NEXT = "next";
	String NUMBER = "number";
	String SOURCE = "source";
	String TARGET = "target";
	String INITIAL = "initial";
	String IMMEDIATE = "immediate";
	String AVAILABLE = "available";
	
	String PROPERTY 		= "property";
}
