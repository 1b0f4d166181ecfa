package com.draririo.albizia.parser.aralia;

/**
 * Value holder for the Aralia parser.
 */
public class AraliaParserVal {

	/**
	 * Construct empty value
	 */
	public AraliaParserVal() {
	}

	/**
	 * Construct value of type integer
	 * 
	 * @param val
	 *            integer value
	 */
	public AraliaParserVal(int val) {
		// Only the field matching the constructor is set. The others keep their defaults (0, 0.0
		// or null), so a reader must know which field the token filled.
		this.ival = val;
	}

	/**
	 * Construct value of type double
	 * 
	 * @param val
	 *            double value
	 */
	public AraliaParserVal(double val) {
		this.dval = val;
	}

	/**
	 * Construct value of type String
	 * 
	 * @param val
	 *            String value
	 */
	public AraliaParserVal(String val) {
		this.sval = val;
	}

	/**
	 * Construct value of type Object
	 * 
	 * @param val
	 *            Object value
	 */
	public AraliaParserVal(Object val) {
		this.obj = val;
	}

	// ival contains the value of this token.
	// sval contains the value of this token.
	// dval contains the value of this token.
	// obj contains the value of this token.
	public int ival;
	public double dval;
	public String sval;
	public Object obj;
}

//##############################################################################
//## END OF FILE
//##############################################################################
