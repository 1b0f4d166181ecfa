/*
 * Provides double-precision gamma and log-gamma functions, the regularized lower incomplete gamma
 * by power series, an inverse of the normal law by rational approximations, and the chi-square law
 * together with its inverse. `chi2` reduces to `gammaInc`. `invchi2` uses exact forms for n=1
 * (through `invnormal`) and n=2. For other n it takes a starting point built from `invnormal` or
 * `loggamma`/`gamma`, then refines it with corrected Newton steps that call `chi2`. If those steps
 * have not converged it falls back to bisection. All methods are static and share no state.
 */
package com.draririo.albizia.util.stat;

import com.draririo.albizia.util.math.MathUtils;

/**
 * 
 * Methode de Chevalier de calcul de l'inverse de la loi du chi2.
 */
public class Chi2Chevalier {

    /**
     * 
     * @param x
     * @return logarithm of gamma(x), using Stirling's formula after shifting x up to 7
     */
    public static double loggamma(final double x) {
        double loggamma, z, x0;

        loggamma = 0.0;

        x0 = x;

        // ln gamma(x) = ln gamma(x + k) - ln(x (x + 1) ... (x + k - 1))
        if (x0 < 7.0) {
            loggamma = x0;
            x0 += 1.0;
            while (x0 < 7.0) {
                loggamma *= x0;
                x0 += 1.0;
            }
            loggamma = -Math.log(loggamma);
        }

        final double a1, a2, a3, a4, a5;
        a1 = Math.log(2.0 * Math.PI) / 2.0;
        // Stirling series coefficients: 1/(12x) - 1/(360x^3) + 1/(1260x^5) - 1/(1680x^7), applied
        // after the shift to x0 >= 7.
        a2 = 1.0 / 1680.0;
        a3 = 1.0 / 1260.0;
        a4 = 1.0 / 360.0;
        a5 = 1.0 / 12.0;

        // With z = 1/x0², the correction polynomial below is evaluated in Horner form.
        z = 1.0 / x0 / x0;

        return loggamma + (x0 - 0.5) * Math.log(x0) - x0 + a1 + (((-a2 * z + a3) * z - a4) * z + a5) / x0;
    }

    public static double gamma(final double x) {
        double x0, f, c;

        // Negative arguments give NaN and zero gives 0, not the infinite limit.
        if (x < 0)
            return (Double.NaN);

        if (x == 0)
            return 0.0;

        if (x > 34)
            return Math.exp(loggamma(x));

        x0 = x;
        // Whole numbers use gamma(n) = (n-1)!.
        if (x0 == (int) x0)
            return MathUtils.factoriel((int) x0 - 1);
        // Half-integers are built up from gamma(1/2)=√π. For x=2.5 the loop multiplies by 1.5 and
        // then 0.5, giving 0.75√π ≈ 1.329.
        if (2.0 * x0 == (int) (2.0 * x0)) {
            c = x0;
            f = Math.sqrt(Math.PI);
            while (c > 1.0) {
                c = c - 1.0;
                f = f * c;
            }

            return f;
        }

        return Math.exp(loggamma(x));
    }

    /**
     * 
     * @param x
     * @param a shape
     * @param l scale
     * @return regularized lower incomplete gamma function P(a, x/l), NaN for invalid arguments
     */
    public static double gammaInc(final double x, final double a, final double l) {
        double t, i, gammaInc, term0, x2, e2, lgam2;

        if (x < 0.0 || a <= 0.0 || l <= 0.0)
            return Double.NaN;

        if (x == 0.0)
            return 0.0;

    
        lgam2 = loggamma(a);
        // e2 is the log of z^a·e^(−z)/Γ(a) with z = x/l, so term0 becomes z^a·e^(−z)/Γ(a+1), the
        // series prefactor.
        e2 = -x / l + a * Math.log(x / l) - lgam2;

        if (e2 < -11356)
            term0 = 0.0;
        else if (e2 > 11356)
            term0 = Math.exp(11356.0);
        else
            term0 = Math.exp(e2) / a;

        // Ratio of successive series terms, starting at z/(a+1); each later term is multiplied by
        // z/(a+i).
        x2 = x / ((a + 1.0) * l);
        // When the prefactor is 0, the result is pushed to 0 or 1 depending on whether z/(a+1)
        // exceeds 1.
        if (term0 == 0) {
            if (x2 > 1)
                gammaInc = 1.0;
            else
                gammaInc = 0.0;
        } else {
        	gammaInc = term0;
        	t = x2;
            i = 2.0;
            
            // Stops once the latest added term is at most 1e-6 of the running sum. If z/(a+1) ≤
            // 1e-6 at the start, the result is term0 alone.
            while (t > 1e-6) {
                gammaInc = gammaInc + x2 * term0;
                x2 = x2 * x / (l * (a + i));
                t = x2 * term0 / gammaInc;
                i++;
            }
        }
        return (gammaInc);
    }

    public static double invnormal(final double p) {
        double invnormal, result, q, r;
        double s;

        if (p == 0.5)
            return 0;

        q = p - 0.5;

        if (q > 0.0)
            s = 1.0;
        else
            s = -1.0;

        r = Math.abs(q);

        // Central region |p−0.5| ≤ 0.42 uses a rational function of q².
        if (r <= 0.42) {
            r = q * q;
            result = q * ((((-(25.4410604964 * r) + 41.3911977353) * r - 18.6150006253) * r + 2.50662823884));
            result /= (((((3.13082909833 * r) - 21.0622410183) * r + 23.0833674374) * r - 8.47351093090) * r + 1.0);
            invnormal = result;
        } else {
            // Tails use r = √(−ln(min(p,1−p))) with the sign s of q. Exactly 0 or 1 maps to
            // ∓infinity.
            if (p != 0.0 && p != 1.0) {
                if (q > 0.0)
                    r = 1.0 - p;
                else
                    r = p;
                r = Math.sqrt(-1.0 * Math.log(r));
                invnormal = s * (((((2.32121276858 * r + 4.85014127135) * r - 2.29796479134) * r -
                    2.78718931138) / (((1.63706781897 * r + 3.54388924762) * r + 1.0))));
            } else {
                if (s < 0.0)
                    invnormal = Double.NEGATIVE_INFINITY;
                else
                    invnormal = Double.POSITIVE_INFINITY;
            }
        }
        return (invnormal);
    }

    /**
     * 
     * @param t
     * @param n
     * @return Probability of a value not greater than t with a chi2 law of parameter n
     */
    public static double chi2(final double t, final double n) {
        if (t <= 0.0)
            return 0.0;

        // The chi-square law with n degrees of freedom equals P(n/2, t/2).
        return gammaInc(t, n / 2.0, 2.0);
    }

    public static double invchi2(final double p, final double n) {
        double x, u, c, y, a, b, t, q, x1, x2, g, p1, p2, s1, s2, s3, s4, s5, s6, v1, v2;
        boolean bAmelioreResultat = false;

        // formes exactes pour n = 1 et n = 2
        if (n == 1) {
            // For n=1 the quantile is the square of the normal quantile at (1+p)/2.
            x = invnormal(0.5 * (1 + p));
            x = x * x;
            return x;
        } else if (n == 2) {
            // For n=2 the law is 1−e^(−x/2), so x = −2·ln(1−p). For p=0.95 this gives about 5.99.
            x = -Math.log((1 - p) * (1 - p));
            return x;
        } else {
            y = n / 2;
            c = y - 1;

            // g holds ln Γ(n/2) and is reused by both start formulas and every Newton step.
            if (y > 34)
                g = loggamma(y);
            else if ((int) n == n)
                g = Math.log(gamma(y));
            else
                g = loggamma(y);

            // Normal-based cube start. For n=10, p=0.95: a≈1.645, 1/(4.5n)≈0.0222, and x =
            // 10·(1.2230)³ ≈ 18.29, below the 2.2n+6 = 28 limit.
            if (n > -1.24 * Math.log(p)) {
                a = invnormal(p);
                x = n * Math.exp(3 * Math.log(a * Math.sqrt(1 / (4.5 * n)) + 1 - (1 / (4.5 * n))));

                if (x > 2.2 * (n) + 6) {// si la reduction risque d'etre trop grande
                    // c'est que ce n'est plus acceptable.
                    x = -2.0 * (Math.log(1 - p) - c * Math.log(0.5 * x) + g);
                }
                bAmelioreResultat = true;
            } else {
                // Small-p start x = 2·(p·y·Γ(y))^(1/y), from the leading series term. A start
                // below 1e-6 skips refinement and the method returns NaN.
                x = Math.exp(1 / y * Math.log(p * y)) * Math.exp(g / y) * 2;
                if (x >= 1e-6)
                    bAmelioreResultat = true;
            }

            if (bAmelioreResultat) {
                // tours de Newton
                double initial = x;
                int cpt = 0;

                do {
                    cpt++;
                    q = x;
                    p1 = 0.5 * x;
                    u = chi2(x, n);
                    p2 = p - u;

                    // t is (p − F(x)) divided by the chi-square density at x, i.e. the plain
                    // Newton step. The s and v terms add higher-order corrections to it.
                    t = p2 * Math.exp(y * Math.log(2.) + g + p1 - c * Math.log(x));
                    b = t / x;
                    a = 0.5 * t - b * c;
                    s1 = (210 + a * (140 + a * (105 + a * (84 + a * (70 + 60 * a))))) / 420;
                    s2 = (420 + a * (735 + a * (966 + a * (1141 + 1278 * a)))) / 2520;
                    s3 = (210 + a * (462 + a * (707 + 932 * a))) / 2520;
                    s4 = (252 + a * (672 + 1182 * a) + c * (294 + a * (889 + 1740 * a))) / 5040;
                    s5 = (84 + 264 * a + c * (175 + 606 * a)) / 2520;
                    s6 = (120 + c * (346 + 127 * c)) / 5040;
                    v1 = s1 - b * (s2 - b * (s3 - b * (s4 - b * (s5 - s6 * b))));
                    v2 = 1 + 0.5 * t * s1 - b * c * v1;

                    x1 = t * v2;
                    x = x + x1;
                } while (Math.abs(q / x - 1) > 1e-7 && cpt <= 20);
                if (cpt > 20) {
                    // Newton n'a pas converge : dichotomie autour de la valeur initiale
                    x = initial;
                    x1 = x * 0.99;
                    // The bracket is widened geometrically by 1% steps until chi2(x1) < p <
                    // chi2(x2).
                    while (chi2(x1, n) >= p) {// la precision de chi2 ne se justifie pas
                        // plus que 1e-6 !!!
                        x1 = x1 * 0.99;
                    }
                    x2 = x * 1.01;
                    while (chi2(x2, n) <= p) {
                        x2 = x2 * 1.01;
                    }
                    // Bisection keeps the bracket around p and stops when the law at x is within
                    // 1e-6 of p.
                    do {
                        x = (x1 + x2) / 2;
                        if (chi2(x, n) > p) {
                            x2 = x;
                        } else {
                            x1 = x;
                        }
                    } while (Math.abs(Chi2Chevalier.chi2(x, n) - p) >= 1e-6);
                }
                return x;
            }
        }
        return Double.NaN;
    }

}
