package com.draririo.albizia.store;

/**
 * This class checks the BFR formula numerically.
 * <br>
 * <br>
 * this <code>main</code> procedure displays the value of the BFR sum 
 * for a few values of <code>p</code>
 */
public class CCFValidBFR {

	/**
	 * BFR formula
	 *
	 * @param N size of the group
	 * @param p BFR
	 * @return beta
	 */
	private static double bfrSomme(int N, double p) {
		// Sums over k from 1 to N, with coefficient CPN(k-1, N-1) times p^k times (1-p)^(N-k). N
		// of 0 or less returns 0.
		double result = 0 ;
		for (int k = 1 ; k <= N ; k ++) {
			result += CCF.CPN(k-1,N-1) * Math.pow(p,k) * Math.pow((1-p),N-k) ;
		}
		return result ;
	}
	
	/**
	 * Main procedure. Display the value of <code>beta</code> for few values of <code>bfr</code>
	 *
	 * @param args the arguments
	 */
	public static void main(String[] args) {
		// Takes no arguments. Prints one sum per line, with group size 100 and p rising from 0.01
		// to 0.99.
		int N = 100 ;
		System.out.println(bfrSomme(N,0.01)) ;
		System.out.println(bfrSomme(N,0.1)) ;
		System.out.println(bfrSomme(N,0.2)) ;
		System.out.println(bfrSomme(N,0.33)) ;
		System.out.println(bfrSomme(N,0.42)) ;
		System.out.println(bfrSomme(N,0.5)) ;
		System.out.println(bfrSomme(N,0.9)) ;
		System.out.println(bfrSomme(N,0.99)) ;
	}

}
