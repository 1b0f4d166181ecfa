/*
 * Callback giving the curve's y at x; may throw to stop the computation.
 */
package com.draririo.albizia.compute;

import com.draririo.albizia.api.AlbiStopComputeException;

public interface FunctionComputeY {
	double computeY(double x) throws AlbiStopComputeException;
}
