package com.draririo.albizia.util.math;

import java.math.BigDecimal;
import java.math.MathContext;

import org.nevec.rjm.BigDecimalMath;

public abstract class FunctionBig{
	/**
	 * Pi with 1000 decimal digits
	 */
	public static final String THOUSAND_PI_DIGITS="3.141592653589793238462643383279502884197169399375105820974944592307816406286208998628034825342117067982148086513282306647093844609550582231725359408128481117450284102701938521105559644622948954930381964428810975665933446128475648233786783165271201909145648566923460348610454326648213393607260249141273724587006606315588174881520920962829254091715364367892590360011330530548820466521384146951941511609433057270365759591953092186117381932611793105118548074462379962749567351885752724891227938183011949129833673362440656643086021394946395224737190702179860943702770539217176293176752384674818467669405132000568127145263560827785771342757789609173637178721468440901224953430146549585371050792279689258923542019956112129021960864034418159813629774771309960518707211349999998372978049951059731732816096318595024459455346908302642522308253344685035261931188171010003137838752886587533208381420617177669147303598253490428755468731159562863882353787593751957781857780532171226806613001927876611195909216420198";

	/** prés-calculated pi from {@link FunctionBig#THOUSAND_PI_DIGITS}  */
	public static final BigDecimal PI_FROM_THOUSAND_DIGITS=new BigDecimal(THOUSAND_PI_DIGITS,MathContext.DECIMAL128);

	public abstract BigDecimal f(double d);
	
	// somes useful constants  precreated.
	public static final BigDecimal MOINS_UN=create(-1d);
	/**
	 * These constants are built through create, so they carry one decimal place, for example 2.0.
	 */
	public static final BigDecimal DEUX=create(2d);
	public static final BigDecimal QUATRE=create(4d);
	public static final BigDecimal SIX=create(6d);
	public static final BigDecimal ZERO_CINQ=create(0.5d);

	/**
	 * convert a double to a {@link BigDecimal}.
	 * @param x the value to convert
	 * @return the {@link BigDecimal} corresponding value.
	 */
	public static BigDecimal create(double x){
		// valueOf goes through Double.toString, so 0.1 becomes exactly 0.1 rather than its binary
		// expansion.
		return BigDecimal.valueOf(x);
	}
	
	/** create a {@link BigDecimal} by adding x to pi (1000 digits), then subtracting pi again.
	 * @param x the value to convert
	 * @return x, carrying the scale of pi
	 */
	public static BigDecimal createPrecision(double x){
		// The add and subtract are exact, so the value stays x. The result carries the scale of
		// the DECIMAL128-rounded pi, 33 decimal places, or more if x has more.
		return PI_FROM_THOUSAND_DIGITS.add(BigDecimal.valueOf(x)).subtract(PI_FROM_THOUSAND_DIGITS);
	}
	
	/**
	* @param a
	* @param b
	* @return a variable divided by variable b
	*/
	public static BigDecimal divide(BigDecimal a, BigDecimal b){
		// The quotient is rounded HALF_EVEN to 34 significant digits (DECIMAL128). Example: create(1d)
		// divided by create(3d) gives 0.3333333333333333333333333333333333.
		return a.divide(b,MathContext.DECIMAL128);
	}
	
	public static BigDecimal exp(double x){
		return BigDecimalMath.exp(createPrecision(x));
	}

	public static BigDecimal exp(BigDecimal x){
		return BigDecimalMath.exp(x);
	}

	/**
	 * With one argument this computes e raised to x.
	 */
	public static BigDecimal pow(BigDecimal x){
		return BigDecimalMath.exp(x);
	}
	
	public static BigDecimal pow(BigDecimal x,BigDecimal y){
		return BigDecimalMath.pow(x,y);
	}
	
	abstract public void resetDebugCount();
	
}
