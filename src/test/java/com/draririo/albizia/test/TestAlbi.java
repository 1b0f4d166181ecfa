package com.draririo.albizia.test;

/**
 * Base of the library's tests.
 */
public abstract class TestAlbi {

	/**
	 * Prints a trace line of a test.
	 */
	protected void trace(String message) {
		System.out.println(message);
	}
}
