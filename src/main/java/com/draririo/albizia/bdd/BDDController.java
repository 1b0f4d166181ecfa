package com.draririo.albizia.bdd;

/**
 * Polled by the BDD algorithms at each recursion step. When it answers true, the algorithms
 * return _zero and the handlers throw AlbiStopComputeException.
 */
public interface BDDController {

	boolean requestStop();
}
