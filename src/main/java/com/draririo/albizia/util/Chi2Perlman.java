/*
 * Computes the upper-tail probability of the chi-square distribution and inverts it by bisection.
 * chi2 starts from an exact tail for one or two degrees of freedom, using the normal approximation
 * in poz when df is odd, and adds one series term per extra pair of degrees of freedom. invchi2
 * calls chi2 repeatedly and narrows an interval until it is below 1e-6 wide. main prints sample
 * results through print and printInv.
 */
package com.draririo.albizia.util;

public class Chi2Perlman {

	/**
	 * Returns the standard normal probability P(Z < z). X first approximates the probability that
	 * Z lies within ±|z|, using one polynomial for |z| < 2 and another above it. The two final
	 * returns turn X into a one-sided probability according to the sign of z.
	 */
	private static double poz(double z) {
		final double zmax = 6.0;
		double W, X, Y;
		if (z == 0.0) {
			X = 0.0;
		} else {
			Y = 0.5 * Math.abs(z);
			// Y is |z|/2, so this catches |z| >= 6. X becomes 1, and the result is exactly 1 for
			// positive z and 0 for negative z.
			if (Y >= zmax * 0.5) {
				X = 1.0;
			} else if (Y < 1.0) {
				W = Y * Y;
				X = ((((((((0.000124818987 * W - 0.001075204047) * W + 0.005198775019) * W - 0.019198292004) * W + 0.059054035642) * W - 0.151968751364)
						* W + 0.319152932694) * W - 0.531923007300) * W + 0.797884560593)
						* Y * 2.0;
			} else {
				Y = Y - 2.0;
				X = (((((((((((((-0.000045255659 * Y + 0.000152529290) * Y - 0.000019538132) * Y - 0.000676904986) * Y + 0.001390604284)
						* Y - 0.000794620820) * Y - 0.002034254874) * Y + 0.006549791214)
						* Y - 0.010557625006) * Y + 0.011630447319) * Y - 0.009279453341)
						* Y + 0.005353579108) * Y - 0.002141268741) * Y + 0.000535310849)
						* Y + 0.999936657524;
			}
		}
		if (z > 0.0) {
			return ((X + 1.0) * 0.5);
		}
		return ((1.0 - X) * 0.5);
	}

	private static double LOG_SQRT_PI = 0.5723649429247000870717135;
	// == log(sqrt(pi))
	private static double I_SQRT_PI = 0.5641895835477562869480795;

	// == 1 / sqrt(pi)

	/*
	 * Calculates P[CHI-SQUARE > X] with DF degrees of freedom.
	 */

	public static double chi2(double X, int df) {
		double A = 0, S = 0, T = 0, Y = 0, C, Z, E;

		// A non-positive statistic or fewer than one degree of freedom yields probability 1
		// without any series.
		if (X <= 0 || df < 1) {
			return 1.0;
		}

		A = 0.5 * X;
		boolean even = (df % 2 == 0); // true if df is an even number

		// For df == 1 Y stays 0, which is harmless because odd df takes its start from poz rather
		// than from Y.
		if (df > 1) {
			Y = Math.exp(-A);
		}

		// The start is the exact tail for df = 2 (even) or df = 1 (odd). For example, X = 2 and df
		// = 2 gives exp(-1) ≈ 0.3679.
		S = (even ? Y : (2.0 * poz(-Math.sqrt(X))));

		if (df <= 2) {
			return S;
		}

		// X is reused as the upper bound (df-1)/2 for Z, which steps by 1 from 1 (even) or 0.5
		// (odd). For df = 5, X = 2, so Z takes the values 0.5 and 1.5 and two terms are added.
		X = 0.5 * (df - 1.0);
		Z = (even ? 1.0 : 0.5);

		// For large A each term is built as exp of a running log sum instead of multiplying by the
		// very small factor Y = exp(-A).
		if (A > 200) {
			E = (even ? 0.0 : LOG_SQRT_PI);
			C = Math.log(A);
			while (Z <= X) {
				E = Math.log(Z) + E;
				S += Math.exp(C * Z - A - E);
				Z += 1.0;
			}
			return S;
		}

		// Each term is the previous one times A/Z. The sum is scaled by Y only once, at the end.
		E = (even ? 1.0 : (I_SQRT_PI / Math.sqrt(A)));
		while (Z <= X) {
			E = E * (A / Z);
			T += E;
			Z += 1.0;
		}
		return (T * Y + S);
	}

	/*
	 * Calculates Chi-Square with given P value and df with the precision
	 * epsilon<br>
	 * Note that algorithm does not work well with df<1.
	 */
	public static double invchi2(double P, int idf) {
		double df = 1.0 * idf;
		// The given probability is replaced by its complement, so the search looks for a value
		// whose chi2 upper tail equals 1 - P.
		P = 1.0 - P;

		// An input of exactly 1 gives a target of 1e-9 instead of 0.
		if (P == 0.0) {
			P = 0.000000001;
		}
		double epsilon = 0.000001;
		double chisqval = 0.0;
		double minchisq = 0.0;
		double maxchisq = 1000000.0;

		if (P <= 0.0)
			chisqval = maxchisq;
		else if (P >= 1.0)
			chisqval = 0.000000;

		// The first guess is df/sqrt(P); after that each step bisects [minchisq, maxchisq]. Since
		// chi2 falls as X grows, a tail below P means the answer lies lower. Shrinking 1e6 down to
		// 1e-6 takes about 40 iterations.
		chisqval = df / Math.sqrt(P);
		while (Math.abs(maxchisq - minchisq) > epsilon) {
			if (chi2(chisqval, idf) < P)
				maxchisq = chisqval;
			else
				minchisq = chisqval;
			chisqval = (maxchisq + minchisq) * 0.5;
		}
		return chisqval;
	}

	/**
	 * Prints the tail P for X, then feeds P back through invchi2 to show the round trip as Y.
	 */
	private static void print(double X, int df) {
		double P = chi2(X, df);
		double Y = invchi2(P, df);
		System.out.println("X=" + X + ";df=" + df + ";P=" + P + ";Q=" + (1 - P) + ";Y=" + Y);
	}

	/**
	 * Sweeps p from 0 to 1 in 101 steps of 0.01.
	 */
	private static void printInv(int df) {
		for (int i = 0; i <= 100; i++) {
			double p = i / 100.0;
			double v = invchi2(p, df);
			System.out.println("P=" + p + ";X=" + v);
		}
	}

	public static void main(String args[]) {
		print(100, 100);
		System.out.println();
		print(2, 5);
		print(6, 5);
		System.out.println();
		print(1, 2);
		print(2, 2);
		print(3, 2);
		print(4, 2);
		print(5, 2);
		print(10, 2);
		System.out.println();
		print(100, 249);
		print(300, 249);
		System.out.println();
		System.out.println("df=21");
		printInv(21);
		System.out.println();
		System.out.println("df=249");
		printInv(249);
		System.out.println();
		System.out.println("df=2049");
		printInv(2049);
	}
}
