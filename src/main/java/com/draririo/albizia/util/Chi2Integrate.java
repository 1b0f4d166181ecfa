/*
 * Computes the gamma and chi-square probability densities and an inverse chi-square cumulative
 * distribution. For each number of degrees of freedom, the inverse reads from a table of
 * (probability, value) pairs built on first use, cached in a static map and interpolated linearly
 * between pairs. Table probabilities come from Chi2Perlman, or from trapezoidal integration of the
 * density when the system property named by SYST_CHI2_INTEGRATE_WITHOUT_PERLMAN is true. main
 * times the table construction for a list of degrees of freedom.
 */
package com.draririo.albizia.util;

import com.draririo.albizia.Resources;

import java.util.HashMap;
import java.util.Map;

/**
 * Calcul de la loi de Khi deux à partir de la formule de Perlman
 */
public class Chi2Integrate
{
   //~ Methods ------------------------------------------------------------------------------------

   public static double
   gamma (double x, double k, double theta)
   {
      // Gamma density with shape k and scale theta, x^(k-1) e^(-x/theta) / (Gamma(k) theta^k); for
      // example k = 1 and theta = 2 give e^(-x/2) / 2.
      double result = Math.pow(x, k - 1.0) * Math.exp(-x / theta);
      result /= gamma (k);
      result /= Math.pow (theta, k);
      return result;
   }


   public static double
   chi2 (double t, int v)
   {
      // Chi-square density, the gamma density with shape v/2 and scale 2; v = 2 gives midDF = 1
      // and Gamma(1) = 1, so the result is e^(-t/2) / 2, which is 0.5 at t = 0.
      double midDF = v / 2.0;
      double result = Math.pow(t, midDF - 1.0) * Math.exp(-t / 2.0);
      result /= Math.pow(2.0, midDF);
      result /= gamma(midDF);
      return result;
   }


   /**
    * The logGamma function uses the followings internal values.
    *   <center>
    *   <p><i>a</i>
    *   <sub><i>0</i></sub> = 1.0 </p>
    *   <p><i>a</i>
    *   <sub><i>1</i></sub> = 76.18009173 </p>
    *   <p><i>a</i>
    *   <sub><i>2</i></sub> = -86.50532033 </p>
    *   <p><i>a</i>
    *   <sub><i>3</i></sub> = 24.01409822 </p>
    *   <p><i>a</i>
    *   <sub><i>4</i></sub> = -1.231739516 </p>
    *   <p><i>a</i>
    *   <sub><i>5</i></sub> = 0.00120858003 </p>
    *   <p><i>a</i>
    *   <sub><i>6</i></sub> = -0.00000536382 </p>
    *   </center>
    *
    * @param x Analyzed value
    *
    * @return Logarithm of the gamma function applied to <code><i>x</i></code>.
    */
   static double
   logGamma (double x)
   {
      // Series approximation of ln Gamma(x) built from the coefficients listed above; the
      // denominators run from x+0 to x+5, so x = 0 divides by zero.
      double tmp = (x - 0.5) * Math.log(x + 4.5) - (x + 4.5);
      double ser = 1.0 + 76.18009173 / (x + 0) - 86.50532033 / (x + 1) + 24.01409822 / (x + 2) -
                   1.231739516 / (x + 3) + 0.00120858003 / (x + 4) - 0.00000536382 / (x + 5);
      return tmp + Math.log(ser * Math.sqrt(2.0 * Math.PI));
   }


   /**
    * The gamma function of <code><i>x</i></code>.
    *
    * The method gamma uses the logGamma function.
    *
    * See <b>logGamma</b>.
    *
    * @param  x Value for which the Gamma function will be applied.
    *
    * @return   Value of the gamma function, using the logGamma internal function.
    */
   static double
   gamma (double x)
   {
      // Taking exp of the logarithm, the result overflows to infinity once Gamma(x) passes the
      // double range, a little above x = 171.
      return Math.exp(logGamma(x));
   }

   //~ Inner Classes ------------------------------------------------------------------------------

   public static class
   CumulativeDistributionFunction
   {
      //~ Instance fields -------------------------------------------------------------------------

      double[] _values;

      //~ Constructors ----------------------------------------------------------------------------

      public
      CumulativeDistributionFunction (double[] values)
      {
         // Pairs are interleaved as z0, t0, z1, t1, ..., with z the cumulative probability in
         // increasing order and t the matching value; the array is used as given.
         _values = values;
      }

      //~ Methods ---------------------------------------------------------------------------------

      public double
      getValue (double z)
      {
         // At or below the first probability the first value is returned, so there is no
         // extrapolation on the low side.
         if (z <= _values[0])
         {
            return _values[1];
         }
         // Past the last probability the line through the last two pairs is extended: with last
         // pairs (0.5, 1) and (0.9, 2), z = 0.95 gives 2 + (0.05 / 0.4) * 1 = 2.125; at least two
         // pairs are needed.
         if (z > _values[_values.length - 2])
         {
            double vL = _values[_values.length - 1];
            double zL = _values[_values.length - 2];
            double vB = _values[_values.length - 3];
            double zB = _values[_values.length - 4];

            return vL + ((z - zL) / (zL - zB)) * (vL - vB);
         }

         // Binary search over pair indexes; with pairs (0, 0), (0.5, 1), (0.9, 2) and z = 0.7 it
         // returns 1, and the interpolation gives 1 + (0.2 / 0.4) * 1 = 1.5.
         int idx = findInterval(0, _values.length / 2, z);

         double zi = _values[    idx * 2];
         double vi = _values[    idx * 2 + 1];
         double zj = _values[(1 + idx) * 2];
         double vj = _values[(1 + idx) * 2 + 1];

         // Avoids dividing by zero when two neighbouring pairs share the same probability.
         if (zj == zi)
         {
            return vi;
         }
         return vi + ((z - zi) / (zj - zi)) * (vj - vi);
      }


      private int
      findInterval (int min, int max, double z)
      {
         // Narrows the range while keeping z above the probability at min, until the bounds are
         // adjacent; for z inside the table the result i satisfies z_i < z <= z_(i+1).
         int mid = (max + min) / 2;
         double cur = _values[mid * 2];
         if (z > cur)
         {
            if (mid + 1 >= max)
            {
               return mid;
            }
            return findInterval (mid, max, z);
         }
         else
         {
            if (min >= mid - 1)
            {
               return min;
            }
            return findInterval (min, mid, z);
         }
      }
   }

   //~ Static fields/initializers -----------------------------------------------------------------

   public static final String SYST_CHI2_INTEGRATE_WITHOUT_PERLMAN =
      Resources.NAME + ".expression.chi2.IntegrateWithoutPerlman";


   private static double[]
   constructCumulativeDistributionFunctionKhi2 (int df)
   {
      // v is half the degrees of freedom, the gamma shape of the chi-square density.
      double v = df / 2.0;
      int size = 1024;
      double[] values = new double[size * 2];

      // The step in t grows with sqrt(df) up to df = 100; beyond that the exponent rises linearly
      // from 0.5 to 1 at df = 10000, so df = 4 gives a step of 0.04 and df = 10000 a step of 200.
      double inc = 0.02 * Math.pow(df, 0.5);
      if (df > 100)
      {
      inc = 0.02 * Math.pow(df, 0.5 + (0.5 * (df - 100) / 9900.0));
      }

      double z, t, khi2, prevkhi2;
      // Boolean.getBoolean is true only when the system property exists and equals "true",
      // ignoring case.
      boolean withoutPerlman = Boolean.getBoolean(SYST_CHI2_INTEGRATE_WITHOUT_PERLMAN);

      /* Without Perlman, the cumulative function is integrated step by step
       * with the trapezoidal rule; otherwise Chi2Perlman gives each value.
       * Values are stored as pairs (z, t) until z reaches 0.999.
       */
      double cstKhi2 = Math.pow(2.0, v) * gamma(v);
      // prevkhi2 keeps the density at the previous t for the trapezoid.
      prevkhi2 = 0.0;
      int idx = 0;
      // Stops right after storing the first pair whose probability reaches 0.999, so the last
      // probability is at least 0.999 and idx ends as the count of stored pairs.
      for (z = 0.0, idx = 0; z < 0.999; idx++)
      {
         t = inc * idx;
         if (withoutPerlman)
         {
            // Density at t; for df = 1 the factor t^(-0.5) makes it infinite at t = 0.
            khi2 = Math.exp(-1.0 * t / 2.0) / cstKhi2 * Math.pow(t, v - 1.0);
            if (idx == 0)
            {
               z = 0.0;
            }
            else if (Double.isInfinite(prevkhi2))
            {
               // Density unbounded at t = 0: integrate t^(v-1) / cstKhi2 exactly over the first step.
               z = Math.pow(t, v) / (v * cstKhi2);
            }
            else
            {
               // Adds the trapezoid since the previous pair: values[2*idx-2] is the previous
               // probability and values[2*idx-1] the previous t.
               z = values[2 * idx - 2] + (t - values[2 * idx - 1]) * (prevkhi2 + khi2) / 2.0;
            }
            prevkhi2 = khi2;
         }
         else
         {
            z = 1.0 - Chi2Perlman.chi2(t, df);
         }

         // A full array grows by half: 1024 pairs become 1536, then 2304.
         if (idx == size)
         {
            size = 3 * size / 2;
            double[] tmp = new double[size * 2];
            System.arraycopy(values, 0, tmp, 0, values.length);
            values = tmp;
         }
         values[2 * idx] = z;
         values[2 * idx + 1] = t;
      }

      // Trims the array to the pairs actually stored.
      double[] result = new double[idx * 2];
      System.arraycopy (values, 0, result, 0, idx * 2);

      return result;
   }

   //~ Static fields/initializers -----------------------------------------------------------------

   private static Map<Integer, CumulativeDistributionFunction> _khi2CumulativeDistributionFunction =
      new HashMap<Integer, CumulativeDistributionFunction>();

   //~ Methods ------------------------------------------------------------------------------------

   public static double
   invKhi2 (double z, int df)
   {
      // Tables are kept per df for the life of the class, and the first call for a df builds its
      // table; the result is the t where the cumulative probability reaches z.
      CumulativeDistributionFunction fct = _khi2CumulativeDistributionFunction.get(df);
      if (fct == null)
      {
         double[] values = constructCumulativeDistributionFunctionKhi2(df);
         fct = new CumulativeDistributionFunction (values);
         _khi2CumulativeDistributionFunction.put (df, fct);
      }

      return fct.getValue(z);
   }


   private static void
   computeTimeForConstructKhi2 (int df)
   {
      long timer = System.nanoTime();
      double[] values = constructCumulativeDistributionFunctionKhi2(df);
      timer = System.nanoTime() - timer;

      // Prints df, the table length in doubles, the build time in nanoseconds, the last t and the
      // last probability, separated by semicolons.
      System.out.println(
         df + ";" + values.length + ";" + timer + ";" + values[values.length - 1] + ";"
         + values[values.length - 2]);
   }


   public static void
   main (String[] args)
   {
      // Covers values on both sides of df = 100, where the step formula changes, up to 10001.
      computeTimeForConstructKhi2(2);
      computeTimeForConstructKhi2(3);
      computeTimeForConstructKhi2(4);
      computeTimeForConstructKhi2(5);
      computeTimeForConstructKhi2(9);
      computeTimeForConstructKhi2(41);
      computeTimeForConstructKhi2(61);
      computeTimeForConstructKhi2(81);
      computeTimeForConstructKhi2(91);
      computeTimeForConstructKhi2(99);
      computeTimeForConstructKhi2(101);
      computeTimeForConstructKhi2(201);
      computeTimeForConstructKhi2(221);
      computeTimeForConstructKhi2(241);
      computeTimeForConstructKhi2(243);
      computeTimeForConstructKhi2(245);
      computeTimeForConstructKhi2(247);
      computeTimeForConstructKhi2(249);
      computeTimeForConstructKhi2(261);
      computeTimeForConstructKhi2(281);
      computeTimeForConstructKhi2(301);
      computeTimeForConstructKhi2(401);
      computeTimeForConstructKhi2(501);
      computeTimeForConstructKhi2(1001);
      computeTimeForConstructKhi2(2001);
      computeTimeForConstructKhi2(3001);
      computeTimeForConstructKhi2(5001);
      computeTimeForConstructKhi2(7001);
      computeTimeForConstructKhi2(10001);
   }
}
