/*
 * Declares operations on a diagram rooted at an AlbiNode: PI and MCS computation capped by a
 * maximum, counting products as a double, writing a sum of products into another AlbiBDD, and
 * passing products through chains of AlbiZFilter objects. Several of these may stop early with
 * AlbiStopComputeException.
 */
package com.draririo.albizia.api;

import java.io.IOException;

public interface AlbiZBDD {

	public void setControlCompute(AlbiControlCompute ctrl);
	
	public void computePI(AlbiBDD bdd, AlbiNode root, int maxPI)
		throws AlbiStopComputeException;
	public void computeMCS(AlbiBDD bdd, AlbiNode root, int maxMCS)
		throws AlbiStopComputeException;
	
	public double countProducts(AlbiNode root);
	public void generateSumOfProducts(AlbiNode root, AlbiBDD toBdd)
		throws AlbiStopComputeException;
	
	public long[] generateOrders(AlbiNode root, AlbiZFilter... filters)
		throws AlbiStopComputeException;
	public void generateProducts(AlbiNode root,
			AlbiZFilter start,
			AlbiZFilter... filters)
		throws IOException, AlbiStopComputeException;
	
	public void dispose();
	
	public AlbiZBDD getZBDD();
	public int getBDDSize(AlbiNode root);
	
}
