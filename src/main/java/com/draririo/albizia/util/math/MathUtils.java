package com.draririo.albizia.util.math;

/** This class implements usual mathematics functions. */
public class MathUtils	{
	
	/**
	 * this method computes the number of possible combination of takes of <code>k</code> items among <code>n</code> items. <br>
	 * <tt>k</tt> is common factor to numerator and denominator.
	 * @param k the numerator free item number
	 * @param n the denominator dividing item number
	 * @return n!/(k!(n-k)!) : number of possible choices of k elements in a set of elements of size n.
	 */
	public static double combinatoire (int k, int n){
	    // The assert is checked only when assertions are enabled.
	    assert (n-k)>=0;
		// A long holds factorials only up to 20!, so the result is exact only for n of 20 or less.
		// Example: k=2, n=5 gives 120/(2*6)=10.
		long nfact = factoriel ( n );
	    long kfact = factoriel ( k );
	    long nkfact = factoriel ( n - k );
	    return nfact/ (kfact * nkfact);
	}

	/** compute the factorial number for given int <tt>k</tt>. */
	public static long factoriel(int k){
		// factoriel(0) and any negative k give 1.
		long result=1;
		for(int i=1;i<=k;i++){
			result*=i;
		}
		return result;
	}

}
