package com.draririo.albizia.trace;

import java.io.PrintStream;
import java.util.Collection;

/**
 * Class abstract trace.<br/>
 * 
 *
 */
public abstract class TraceAbstract {

	// trace name
	String _traceName;
	// stream to generate the code
	PrintStream _tracePrint;
	// stack of call
	TraceStack _stack;

	/**
	 * Constructor
	 * @param traceName trace name of the new object used
	 * @param tracePrint stream to generate the code
	 * @param stack stack of call
	 */
	public TraceAbstract(String traceName, PrintStream tracePrint, TraceStack stack) {
		_tracePrint = tracePrint;
		_traceName = traceName;
		_stack = stack;
	}

	/**
	 * Generate the code line for a call
	 * @param method method details
	 */
	protected void trace(String method) {
		// Only top-level calls are written. While a traced call is on the stack, the nested calls
		// it makes are internal and emit nothing.
		if (_stack.isEmpty())
			_tracePrint.println("  " + _traceName + "." + method + ";");
	}

	/**
	 * Generate a comment if it happen in the call
	 * @param method method details
	 */
	protected void traceComment(String method) {
		if (_stack.isEmpty()) 
			_tracePrint.println("  //" + _traceName + "." + method + ";");
	}

	/**
	 * Hook for informative calls, currently generates nothing
	 * @param method method details
	 */
	protected void traceInfo(String method) {
		// Empty body: informative calls never produce output.
		if (_stack.isEmpty()) {
		}
	}

	/**
	 * Generate the code building a collection with the given constructor
	 * @param set collection content
	 * @param constructor collection type to build
	 * @return generated code
	 */
	protected String convertCollection(Collection<?> set, String constructor) {
		StringBuilder sb = new StringBuilder();
		// Example: ["a", 2] with "HashSet<String>" gives new
		// HashSet<String>(Arrays.asList("a",2)). An empty collection gives new
		// HashSet<String>(Arrays.asList()).
		sb.append("new ").append(constructor).append("(Arrays.asList(");
		for (Object cur : set) {
			// Strings are wrapped in double quotes as they are. Other values print through their
			// toString.
			if (cur instanceof String)
				sb.append("\"").append(cur).append("\"");
			else
				sb.append(cur);
			sb.append(",");
		}
		// The trailing comma becomes the closing parenthesis of asList. With no elements there is
		// no comma, so the parenthesis is appended instead.
		if (!set.isEmpty())
			sb.setCharAt(sb.length()-1, ')');
		else
			sb.append(")");
		sb.append(")");

		return sb.toString();
	}

	/**
	 * Generate a comma separated list of values, non string values are prefixed by header
	 * @param header prefix of non string values
	 * @param set values
	 * @return generated code
	 */
	protected String convertArray(String header, Object... set) {
		// Example: header "IFMagnitude." with values A and "x" gives IFMagnitude.A,"x". No values
		// give an empty string.
		StringBuilder sb = new StringBuilder(); 
		for (Object cur : set) {
			if (cur instanceof String) 
				sb.append("\"").append(cur).append("\"");
			else
				sb.append(header).append(cur);
			sb.append(","); 
		} 
		if (set.length>0)
			sb.deleteCharAt(sb.length()-1);

		return sb.toString();
	}

	/**
	 * Escapes backslashes and double quotes, so the string reads back inside a Java literal.
	 * @param s string to escape, or null
	 * @return escaped string, or null
	 */
	protected static String escapeString(String s) {
		if (s == null)
			return null;
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * Name of the object in the trace
	 * @param obj traced object
	 * @return its trace name
	 */
	protected String convertObjectToName(Object obj) {
		return TraceManager.getInstance().getNameOf(obj);
	}
}
