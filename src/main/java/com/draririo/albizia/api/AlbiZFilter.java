/*
 * A filter prepared on a node and an AlbiBDD, fed signed literals by push and pop, with checks on
 * current and final state.
 */
package com.draririo.albizia.api;

import java.io.IOException;

public interface AlbiZFilter {

	public void prepare(AlbiNode node, AlbiBDD bdd);
	
	public void pushLiteral(AlbiNode node, boolean sign);
	public void popLiteral(AlbiNode node, boolean sign);
	
	public boolean checkCurrent();
	public boolean checkFinal()
			throws IOException, AlbiStopComputeException;
	
}
