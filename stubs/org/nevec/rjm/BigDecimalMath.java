/*
 * Stand-in for org.nevec.rjm.BigDecimalMath, which no Maven registry serves.
 * It holds only the two members that util/math calls and hands the work on to
 * ch.obermuhlner:big-math. The precision of the result follows from the arguments.
 */
package org.nevec.rjm;

import java.math.BigDecimal;
import java.math.MathContext;

public class BigDecimalMath {

	/** At least the digits of a double. */
	private static final int MIN_DIGITS = 17;

	private static MathContext context(BigDecimal... args) {
		int digits = MIN_DIGITS;
		for (BigDecimal arg : args) {
			digits = Math.max(digits, arg.precision());
		}
		return new MathContext(digits);
	}

	/** e raised to x. */
	public static BigDecimal exp(BigDecimal x) {
		return ch.obermuhlner.math.big.BigDecimalMath.exp(x, context(x));
	}

	/** x raised to y. */
	public static BigDecimal pow(BigDecimal x, BigDecimal y) {
		return ch.obermuhlner.math.big.BigDecimalMath.pow(x, y, context(x, y));
	}
}
