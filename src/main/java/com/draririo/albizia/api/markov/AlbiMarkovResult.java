/*
 * A named, numbered result that gives per-state probability and sojourn time and per-property
 * value and sum, each looked up by an int index, with a count for each.
 */
package com.draririo.albizia.api.markov;

public interface AlbiMarkovResult {

	public String getName();
	public int getNumber();
	
	public int getStateCount();
	public String getNameOfState(int state);
	public double getProbabilityOfState(int state);
	public double getSojournTimeOfState(int state);
	
	public int getPropertyCount();
	public String getNameOfProperty(int property);
	public double getValueOfProperty(int property);
	public double getSumOfProperty(int property);
	
}
