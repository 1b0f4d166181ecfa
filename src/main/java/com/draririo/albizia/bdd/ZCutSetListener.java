package com.draririo.albizia.bdd;

/**
 * A interface to give information after computation
 */
public interface ZCutSetListener
{
	/**
	 * Provide a iterator to access to literals after computation 
	 * @param iterator iterator over the literals
	 */
	void playLiteralsIterator(ZProductIterator iterator); 
}
