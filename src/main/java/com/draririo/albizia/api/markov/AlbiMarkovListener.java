/*
 * Receives phase changes, and each step's result, time and success flag.
 */
package com.draririo.albizia.api.markov;

public interface AlbiMarkovListener {

	public void changePhase(int oldPhase, int newPhase);

	public void recordStep(AlbiMarkovResult result, double t, boolean success);

}
