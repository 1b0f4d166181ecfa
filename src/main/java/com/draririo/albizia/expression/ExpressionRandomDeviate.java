package com.draririo.albizia.expression;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiCompute;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiProperties;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.store.Store;
import com.draririo.albizia.util.Chi2Integrate;
import com.draririo.albizia.util.CopyUtility;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class ExpressionRandomDeviate extends ExpressionWithArgs
{
	public static final double	NLOGDefault	= 0.9;

	public enum Type
	{
		UNIF("uniform", 2, false),
		NLOG("lognormal", 3, false),
		NORM("normal", 2, false),
		GAMMA("gamma", 2, true),
		BETA("beta", 2, true),
		RATECHI2("ratechi2", 2, true),
		RATEBETA("ratebeta", 3, true),
		TRI("triangular", 3, true),
		HISTOGRAM("histogram", Float.POSITIVE_INFINITY, true),
		;

		/**
		 * This is a float so that HISTOGRAM can declare an unbounded argument count.
		 */
		float		_nbr;
		String	_name;
		/**
		 * Chooses the printed form: name(a, b) when true, name a b otherwise.
		 */
		boolean	_withParenthesis;

		Type(String name, float nbr, boolean withParenthesis)
		{
			_name = name;
			_nbr = nbr;
			_withParenthesis = withParenthesis;
		}

		public float getNbrArg()
		{
			return _nbr;
		}

		public String getExportName()
		{
			return _name;
		}

		public boolean withParenthesis()
		{
			return _withParenthesis;
		}
	}

	Type		_type;

	/* sensibility */
	boolean	_bConfigTrie	= false;
	/**
	 * Meaningful only while _bConfigTrie is true; NaN otherwise.
	 */
	double	_valueTrie		= Double.NaN;

	/**
	 * Constructor
	 * 
	 * @param type
	 * @param args
	 */
	public ExpressionRandomDeviate(Type type, List<Expression> args)
	{
		super(args);

		_type = type;
		int sizeArgs = args.size();
		// Types with an infinite count (HISTOGRAM) accept any number of arguments; all others must
		// match exactly.
		if (_type._nbr != sizeArgs && !Float.isInfinite(_type._nbr)) throw new IllegalArgumentException();
	}

	public ExpressionRandomDeviate(Type type, Expression... args)
	{
		this(type, Arrays.asList(args));
	}

	// required for getCopy
	private ExpressionRandomDeviate(Type type)
	{
		_type = type;
	}

	/**
	 * Get a copy of the expression
	 * 
	 * @param util
	 *          copy utility
	 * @param store
	 *          store for the expression
	 * @return a copy of this expression
	 */
	@Override
	public ExpressionRandomDeviate getCopy(CopyUtility util, Store store)
	{
		ExpressionRandomDeviate dst = new ExpressionRandomDeviate(_type);
		dst.copy(this, util, store);
		return dst;
	}

	/**
	 * Check if obj and <i>this</i> are equals
	 * 
	 * @param obj
	 *          object to compare with
	 * @return true if obj and this are equals, false otherwise
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj == this) return true;
		if (!super.equals(obj)) return false;

		ExpressionRandomDeviate other = (ExpressionRandomDeviate) obj;
		if (_type != other._type) return false;
		return true;
	}

	public Type getType()
	{
		return _type;
	}

	@Override
	public boolean isConstant()
	{
		// Never constant, since getValue can return a drawn value.
		return false;
	}

	@Override
	public boolean verify(AlbiErrorHandler errorHandler, AlbiProperties props)
	{
		// Becomes true as soon as any problem is reported.
		boolean result = false;

		// check values
		switch (_type)
		{
			case UNIF:
			{
				double min = _args.get(0).getValue();
				double max = _args.get(1).getValue();
				if (min > max)
				{
					String msg = Resources.formatMsg("EXPR_VERIFY_UNIF", min, max);
					errorHandler.addError(new Expression.WarningExpression(msg, false));
					result = true;
				}
				break;
			}
			case GAMMA:
			{
				double k = _args.get(0).getValue();
				double teta = _args.get(1).getValue();
				if (k <= 0)
				{
					String msg = Resources.formatMsg("EXPR_VERIFY_POSITIVE_STRICT", "K", k);
					errorHandler.addError(new Expression.WarningExpression(msg, true));
					result = true;
				}
				if (teta <= 0)
				{
					String msg = Resources.formatMsg("EXPR_VERIFY_POSITIVE_STRICT", "Theta", teta);
					errorHandler.addError(new Expression.WarningExpression(msg, true));
					result = true;
				}
				break;
			}
			case BETA:
			{
				double alpha = _args.get(0).getValue();
				double beta = _args.get(1).getValue();
				if (alpha <= 0 || beta <= 0)
				{
					String msg = Resources.formatMsg("EXPR_VERIFY_BETA", alpha, beta);
					errorHandler.addError(new Expression.WarningExpression(msg, true));
					result = true;
				}
				break;
			}
			case RATECHI2:
			{
				double n = _args.get(0).getValue();
				double t = _args.get(1).getValue();
				if (n < 0)
				{
					String msg = Resources.formatMsg("EXPR_VERIFY_POSITIVE_OR_NULL", "N", n);
					errorHandler.addError(new Expression.WarningExpression(msg, true));
					result = true;
				}
				if (t <= 0)
				{
					String msg = Resources.formatMsg("EXPR_VERIFY_POSITIVE_STRICT", "T", t);
					errorHandler.addError(new Expression.WarningExpression(msg, true));
					result = true;
				}
				break;
			}
			case RATEBETA:
			{
				double n = _args.get(0).getValue();
				double t = _args.get(1).getValue();
				double w = _args.get(2).getValue();
				if (t <= 0)
				{
					String msg = Resources.formatMsg("EXPR_VERIFY_POSITIVE_STRICT", "T", t);
					errorHandler.addError(new Expression.WarningExpression(msg, true));
					result = true;
				}
				if (w <= 0)
				{
					String msg = Resources.formatMsg("EXPR_VERIFY_POSITIVE_STRICT", "w", w);
					errorHandler.addError(new Expression.WarningExpression(msg, true));
					result = true;
				}
				if (n >= w)
				{
					String msg = Resources.formatMsg("EXPR_VERIFY_RATEBETA", n, w);
					errorHandler.addError(new Expression.WarningExpression(msg, true));
					result = true;
				}
				break;
			}
			case TRI:
			{
				double min = _args.get(0).getValue();
				double max = _args.get(1).getValue();
				double optimum = _args.get(2).getValue();
				if ((min > optimum) || (optimum > max))
				{
					errorHandler.addError(new Expression.WarningExpression(Resources.formatMsg("EXPR_VERIFY_PARAM_ERROR_SEE_DOC_MF", toString()), true));
					result = true;
					break;
				} // else OK
				break;
			}
			case HISTOGRAM:
			{
				// At least two bounds, each with its value, are required.
				if (_args.size() < 4)
				{
					errorHandler.addError(new Expression.WarningExpression(Resources.getString("EXPR_VERIFY_NUMBER_ARGS"), true));
					result = true;
				}
				double borneInf = Double.NEGATIVE_INFINITY;
				// Bounds sit at even indexes and must be non-negative and non-decreasing. Only the
				// first failure is reported.
				for (int i = 0; i < _args.size(); i += 2)
				{
					double borne = _args.get(i).getValue();
					if (borne < borneInf || borne < 0)
					{
						errorHandler.addError(new Expression.WarningExpression(Resources.getString("EXPR_VERIFY_POSITIVE_INCREASING"), true));
						result = true;
						break;
					}
					borneInf = borne;
				}
				break;
			}
			default:
				// do nothing
		}

		return result;
	}

	@Override
	public double getValue()
	{
		// While a draw is active, the sampled value replaces the computed one.
		if (_bConfigTrie) return _valueTrie;
		return super.getValue();
	}

	@Override
	protected double evaluate()
	{
		// for other object assume null value
		switch (_type)
		{
			// Without a draw, each case yields the mean of its distribution; for NORM and NLOG
			// this is the first argument.
			case UNIF:
			{
				double min = _args.get(0).getValue();
				double max = _args.get(1).getValue();
				return (min + max) / 2;
			}
			case NORM:
			{
				return _args.get(0).getValue();
			}
			case NLOG:
			{
				return _args.get(0).getValue();
			}
			case GAMMA:
			{
				double shape_k = _args.get(0).getValue();
				double scale_theta = _args.get(1).getValue();
				return shape_k * scale_theta;
			}
			case BETA:
			{
				double alpha = _args.get(0).getValue();
				double beta = _args.get(1).getValue();
				// When the shapes sum to zero, the division is replaced by an infinity with the
				// sign of alpha, or by NaN when both are 0.
				if (alpha + beta == 0)
				{
					if (alpha > 0) return Double.POSITIVE_INFINITY;
					if (alpha < 0) return Double.NEGATIVE_INFINITY;
					else return Double.NaN;
				}
				return alpha / (alpha + beta);
			}
			case RATECHI2:
			{
				double n = _args.get(0).getValue();
				double t = _args.get(1).getValue();
				if (t == 0) return Double.NaN;
				return n / t;
			}
			case RATEBETA:
			{
				double n = _args.get(0).getValue();
				double t = _args.get(1).getValue();
				double w = _args.get(2).getValue();
				if (t == 0) return Double.NaN;
				// Example: n = 1, w = 2, t = 0.5 gives -ln(0.5) / 0.5, about 1.386. n equal to w
				// gives an infinite result and n above w gives NaN; verify reports both cases.
				return -Math.log(1 - (n / w)) / t;
			}
			case TRI:
			{
				double min = _args.get(0).getValue();
				double max = _args.get(1).getValue();
				double optimum = _args.get(2).getValue();
				return (min + max + optimum) / 3;
			}
			case HISTOGRAM:
			{
				// Arguments alternate bound and value. The value at i + 1 weighs the interval
				// ending at bound i, so the result is the length-weighted average over [min, max].
				// Example: 0, (any), 2, 5, 4, 1 gives (2*5 + 2*1) / 4 = 3. An odd argument count
				// makes get(i + 1) throw.
				double min = _args.get(0).getValue();
				double max = _args.get(_args.size() - 2).getValue();
				double sum = 0;
				double borneInf = _args.get(0).getValue();
				for (int i = 2; i < _args.size(); i += 2)
				{
					double borneSup = _args.get(i).getValue();
					double value = _args.get(i + 1).getValue();
					sum += (borneSup - borneInf) * value;
					borneInf = borneSup;
				}
				return sum / (max - min);
			}
			default:
				return 0;
		}
	}

	@Override
	public void printDAG(Appendable out, boolean first) throws IOException
	{
		if (_bConfigTrie)
		{
			out.append(Double.toString(_valueTrie));
		}
		else
		{
			if (_type.withParenthesis())
			{
				out.append(_type.getExportName()).append("(");
				// compute args nbr
				// - 1 trick for histogram: its constant 0 at index 1 is not printed
				int sizeArgs = (Double.isInfinite(_type.getNbrArg())) ? _args.size() - 1 : (int) _type.getNbrArg();
				for (int i = 0; i < sizeArgs; i++)
				{
					if (i > 0) out.append(", ");
					_args.get(i > 0 && _type == Type.HISTOGRAM ? i + 1 : i).printDAG(out, true);
				}
				out.append(")");
			}
			else
			{
				out.append(_type.getExportName());
				for (int i = 0; i < _type.getNbrArg(); i++)
				{
					Expression arg = _args.get(i);
					// A constant third argument equal to NLOGDefault is not printed, so the
					// default confidence level prints as the two-argument form.
					if (!(_type == Type.NLOG && i == 2 && arg instanceof ExpressionConstant && arg.getValue() == NLOGDefault))
					{
						out.append(" ");
						arg.printDAG(out, true);
					}
				}
			}
		}
	}

	@Override
	public boolean withSensibility()
	{
		return true;
	}

	@Override
	public void playSensibility(Random random, AlbiProperties props)
	{
		super.playSensibility(random, props);
		// A null Random clears the draw, so getValue and printDAG return to the expression itself.
		if (random == null)
		{
			_bConfigTrie = false;
			_valueTrie = Double.NaN;
		}
		else
		{
			_bConfigTrie = true;
			switch (_type)
			{
				case UNIF:
				{
					double min = _args.get(0).getValue();
					double max = _args.get(1).getValue();
					_valueTrie = min + random.nextDouble() * (max - min);
					break;
				}
				case NORM:
				{
					double mean = _args.get(0).getValue();
					double sd = _args.get(1).getValue();

					_valueTrie = nextNormal(random, mean, sd);
					break;
				}
				case NLOG:
				{
					double mean = _args.get(0).getValue();
					double factor = _args.get(1).getValue();
					double confidenceLevel = _args.get(2).getValue();

					// factor is read as the spread ratio at confidenceLevel, so logSD = ln(factor)
					// / coefIC(level). At the default level 0.9, coefIC is about 1.645, so a
					// factor of 3 gives a logSD of about 0.668.
					double logSD = Math.log(factor) / coefIC(confidenceLevel);
					// Shifting the log mean by logSD squared over 2 keeps the arithmetic mean of
					// the lognormal equal to the given mean, because that mean is exp(logMean +
					// logSD²/2).
					double logMean = Math.log(mean) - logSD * logSD / 2.;
					_valueTrie = Math.exp(nextNormal(random, logMean, logSD));
					break;
				}
				case GAMMA:
				{
					double shape_k = _args.get(0).getValue();
					double scale_theta = _args.get(1).getValue();

					_valueTrie = nextGamma(random, shape_k, scale_theta);
					break;
				}
				case BETA:
				{
					double alpha = _args.get(0).getValue();
					double beta = _args.get(1).getValue();

					_valueTrie = nextBeta(random, alpha, beta);
					break;
				}
				case RATECHI2:
				{
					double n = _args.get(0).getValue();
					double t = _args.get(1).getValue();

					// n is rounded to the nearest int, with halves going up. The property defaults
					// are 1 and 0.
					_valueTrie = nextQui2(random, (int) Math.round(n), t, props.getIntegerProperty(AlbiCompute.PROP_RATECHI2_NULL, 1),
							props.getIntegerProperty(AlbiCompute.PROP_RATECHI2_MODIFIER, 0));
					break;
				}
				case RATEBETA:
				{
					double n = _args.get(0).getValue();
					double t = _args.get(1).getValue();
					double w = _args.get(2).getValue();

					_valueTrie = nextRateBeta(random, n, t, w, props.getDoubleProperty(AlbiCompute.PROP_RATEBETA_MODIFIER_ALPHA, 1.),
							props.getDoubleProperty(AlbiCompute.PROP_RATEBETA_MODIFIER_BETA, 0.));
					break;
				}
				case TRI:
				{
					/* Triangular distribution values */
					double min = _args.get(0).getValue();
					double max = _args.get(1).getValue();
					double optimum = _args.get(2).getValue();

					double z = random.nextDouble();
					if (z == 0.)
					{
						_valueTrie = min;
						break;
					}
					else if (z == 1.)
					{
						_valueTrie = max;
						break;
					}
					// f is the CDF at the optimum. Below it the rising side is inverted, above it
					// the falling side. Example: min 0, max 4, optimum 1 gives f = 0.25, p1 = 2
					// and p2 = sqrt(12), and z = 0.25 yields 1 from either branch. When min equals
					// max, f is NaN, the test fails and the result is max.
					double f = (optimum - min) / (max - min);
					double p1 = Math.sqrt((optimum - min) * (max - min));
					double p2 = Math.sqrt((max - optimum) * (max - min));
					if (z < f)
					{
						_valueTrie = min + p1 * Math.sqrt(z);
						break;
					}
					else
					{
						_valueTrie = max - p2 * Math.sqrt(1 - z);
						break;
					}
				}
				case HISTOGRAM:
				{
					/* Histogram */
					double min = _args.get(0).getValue();
					double max = _args.get(_args.size() - 2).getValue();
					double randomPoint = min + random.nextDouble() * (max - min);
					double borneInf = _args.get(0).getValue();
					for (int i = 2; i < _args.size(); i += 2)
					{
						double borneSup = _args.get(i).getValue();
						// The bounds are compared strictly, so a point equal to a bound matches no
						// interval. _valueTrie then keeps its previous content even though
						// _bConfigTrie is true.
						if (randomPoint > borneInf && randomPoint < borneSup)
						{
							_valueTrie = _args.get(i + 1).getValue();
							return;
						}
						borneInf = borneSup;
					}
					break;
				}
				default:
					// do nothing for other
			}
		}
	}

	@Override
	public boolean isCompatible(AlbiStore.Format format)
	{
		// These three formats form one group. UNIF and NLOG are accepted there only with simple
		// arguments, while NORM, GAMMA and BETA are accepted only outside it.
		boolean formatArlShop = format == AlbiStore.Format.SIMTREE21 || format == AlbiStore.Format.FT9
				|| format == AlbiStore.Format.OPENPSA_AW;

		switch (_type)
		{
			case UNIF:
			case NLOG:
			{
				if (formatArlShop)
				{
					// accept if not lognormal random(unif(x,y))
					if (isWithSimpleArgs(false, true, null)) return true;
					else return false;
				}
				else return true;
			}
			case NORM:
			case GAMMA:
			case BETA:
				return !formatArlShop;
			case RATECHI2:
			case RATEBETA:
			case TRI:
				return format == AlbiStore.Format.OPENPSA_ALBI;
			case HISTOGRAM:
				return format == AlbiStore.Format.OPENPSA || format == AlbiStore.Format.ARALIA;
			default:
				return false;
		}
	}

	// COEF_IC(CL) = "sqrt(2)*erf-1(C)";
	// approximation of the inverse error function
	private static double invErf(double x)
	{

		// The approximation works on |x| and restores the sign at the end. x must lie strictly
		// inside (-1, 1); at ±1 the log is of zero and the result is not finite.
		double t = -2 * Math.log(1 - Math.abs(x));
		double w = (0.01167845 * t + 0.1066561) * (t * t) / ((0.02118035 * t + 0.3710243) * t + 1.);
		double r = Math.sqrt((t - Math.log(1 + t + w)) / 2.);
		return (x < 0) ? -r : r;
	}

	private final static double	IC_COEF	= Math.sqrt(2);

	private static double coefIC(double value)
	{
		return IC_COEF * invErf(value);
	}

	public static void main(String arghs[])
	{
		System.out.println(coefIC(0.9));
		System.out.println(coefIC(0.95));
		System.out.println(coefIC(0.99));
	}

	private static double nextNormal(Random random, double mean, double SD)
	{
		return mean + SD * random.nextGaussian();
	}

	private static double nextExponential(Random random)
	{
		// nextDouble may return 0, which gives an infinite result.
		return -Math.log(random.nextDouble());
	}

	private static double nextExponential(Random random, double mean)
	{
		if (mean <= 0)
		{
			String msg = MessageFormat.format("Mean must be positive. Received {0}.", mean);
			throw new IllegalArgumentException(msg);
		}
		return mean * nextExponential(random);
	}

	/**
	 * Returns a random variable from the gamma distribution. See also <a href
	 * ="http://mathworld.wolfram.com/GammaDistribution.html">http://mathworld.wolfram .com/GammaDistribution.html</a>
	 *
	 * @param shape
	 *          shape parameter of gamma distribution, must be positive
	 * @param scale
	 *          scale parameter of gamma distribution, must be positive
	 * @return gamma random variable
	 */
	public static double nextGamma(Random random, double shape, double scale)
	{
		if (shape >= 1.0)
		{
			/*
			 * Rejection method with a squeeze test on a cubed normal deviate.
			 */
			double d = shape - 1.0 / 3.0;
			double c = 1.0 / Math.sqrt(9.0 * d);
			for (;;)
			{
				double x = random.nextGaussian();
				double v = 1.0 + c * x;
				// v must stay positive for log(v) in the acceptance test, so such normal draws are
				// retried.
				if (v <= 0.0) continue;
				v = v * v * v;
				double u = random.nextDouble();
				double xsquared = x * x;
				// The cheap polynomial test is tried first, and the log test only when it fails.
				if ((u < 1.0 - 0.0331 * xsquared * xsquared) || (Math.log(u) < 0.5 * xsquared + d * (1.0 - v + Math.log(v)))) return scale * d * v;
			}
		}
		else if (shape <= 0)
		{
			String msg = MessageFormat.format("Shape must be positive. Received {0}.", shape);
			throw new IllegalArgumentException(msg);
		}
		else
		{
			// Shapes below 1 draw with shape + 1 and scale by U^(1/shape), reusing the shape >= 1
			// branch.
			double g = nextGamma(random, shape + 1.0, 1.0);
			double w = random.nextDouble();
			return scale * g * Math.pow(w, 1.0 / shape);
		}
	}

	/**
	 * Returns a random variable from the chi square distribution (reusing the methodology used in nextGamma()).
	 *
	 * @param degreesOfFreedom
	 *          degrees of freedom
	 * @return chi square random variable
	 */
	private static double nextChiSquare(Random random, double degreesOfFreedom)
	{
		return nextGamma(random, 0.5 * degreesOfFreedom, 2.0);
	}

	/**
	 * Returns a random variable from an inverse gamma distribution.
	 *
	 * @param shape
	 *          shape parameter of inverse gamma distribution, must be positive
	 * @param scale
	 *          scale parameter of inverse gamma distribution, must be positive
	 * @return inverse gamma random variable
	 */
	private static double nextInverseGamma(Random random, double shape, double scale)
	{
		return 1.0 / nextGamma(random, shape, 1.0 / scale);
	}

	/**
	 * Returns a random variable from the Weibull distribution, using the inverse of the CDF method. See <a href
	 * ="http://mathworld.wolfram.com/WeibullDistribution.html">http://mathworld
	 * .wolfram.com/WeibullDistribution.html</a>
	 *
	 * @param shape
	 *          shape parameter of Weibull distribution, must be positive
	 * @param scale
	 *          scale parameter of Weibull distribution, must be positive
	 * @return Weibull random variable
	 */
	private static double nextWeibull(Random random, double shape, double scale)
	{
		if (shape <= 0.0 || scale <= 0)
		{
			String msg = MessageFormat.format("Shape and scale parameters must be positive. Recieved shape {0} and scale{1}.", shape, scale);
			throw new IllegalArgumentException(msg);
		}
		return (scale * Math.pow(-Math.log(random.nextDouble()), 1.0 / shape));
	}

	/**
	 * Returns a random variable from the Cauchy distribution, using the inverse of the CDF method. See <a
	 * href="http://mathworld.wolfram.com/CauchyDistribution.html">http://mathworld .wolfram
	 * .com/CauchyDistribution.html</a> Note: The Cauchy distribution has undefined mean and variance. Do not use
	 * its mean or variance for simulation estimates.
	 *
	 * @param median
	 *          median of Cauchy distribution
	 * @param scale
	 *          scale parameter of Cauchy distribution, must be positive
	 * @return Cauchy random variable
	 */
	private static double nextCauchy(Random random, double median, double scale)
	{
		if (scale <= 0.0)
		{
			String msg = MessageFormat.format("Scale must be positive. Received {0}.", scale);
			throw new IllegalArgumentException(msg);
		}
		double p = random.nextDouble();
		// inverse of CDF method
		return median + scale * Math.tan(Math.PI * (p - 0.5));
	}

	/**
	 * Returns a random variable from the Students-t distribution, as a normal deviate divided by the square root of a
	 * chi square deviate over its degrees of freedom. See <a
	 * href="http://mathworld.wolfram.com/Studentst-Distribution.html">http://mathworld
	 * .wolfram.com/Studentst-Distribution.html</a>
	 * 
	 * @param degreesOfFreedom
	 *          degrees of freedom, must be positive
	 * @return Students-t random variable
	 */
	private static double nextStudentT(Random random, double degreesOfFreedom)
	{
		if (degreesOfFreedom <= 0)
		{
			String msg = MessageFormat.format("Degrees of freedom must be positive. Received {0}.", degreesOfFreedom);
			throw new IllegalArgumentException(msg);
		}
		double y1 = random.nextGaussian();
		double y2 = nextChiSquare(random, degreesOfFreedom);
		return y1 / Math.sqrt(y2 / degreesOfFreedom);
	}

	/**
	 * Returns a random variable from the Laplace distribution, using the inverse of the CDF method.
	 * 
	 * @param mean
	 * @param scale
	 * @return Laplace random variable
	 */
	private static double nextLaplace(Random random, double mean, double scale)
	{
		double u = random.nextDouble();

		if (u < 0.5)
		{
			return mean + scale * Math.log(2 * u);
		}
		else
		{
			return mean - scale * Math.log(2 * (1 - u));
		}
	}

	/** Compute a lognormal random variable */
	private static double nextLogNormal(Random random, double mu, double sigma)
	{
		return Math.exp(nextNormal(random, mu, sigma));
	}

	/**
	 * Returns a random variable from the beta distribution, as the ratio of two gamma deviates. See <a href
	 * ="http://mathworld.wolfram.com/BetaDistribution.html">http://mathworld.wolfram.com/BetaDistribution .html</a>
	 * 
	 * @param a
	 *          first shape parameter, must be postive
	 * @param b
	 *          second shape parameter, must be positive
	 * @return Beta random variable
	 */
	public static double nextBeta(Random random, double a, double b)
	{
		if (a <= 0 || b <= 0)
		{
			String msg = MessageFormat.format("Beta parameters must be positive. Received {0} and {1}.", a, b);
			throw new IllegalArgumentException(msg);
		}
		double u = nextGamma(random, a, 1);
		double v = nextGamma(random, b, 1);
		return u / (u + v);
	}

	private static double nextQui2(Random random, int n, double t, int mod0, int mod1)
	{
		// A non-positive count uses mod0 degrees of freedom; otherwise the count is 2n + mod1.
		// Example: n = 3 and t = 10 with the defaults give 6 degrees, and the chi-square quantile
		// of a uniform draw is divided by 20.
		if (n <= 0) n = mod0;
		else n = 2 * n + mod1;

		// F(x) = P{X<t} = 1-P{R<T} = chi2-1.f2(t*2,n*2)) ;
		return Chi2Integrate.invKhi2(random.nextDouble(), n) / (2 * t);
	}

	private static double nextRateBeta(Random random, double n, double t, double w, double modAlpha, double modBeta)
	{
		// F(x) = P{X<t} = 1 - (-ln(U)/T)
		if (n >= w)
		{
			String msg = Resources.formatMsg("EXPR_VERIFY_RATEBETA", n, w);
			throw new IllegalArgumentException(msg);
		}
		// With modBeta at its property default of 0, n must be strictly positive or nextBeta
		// throws.
		double u = ExpressionRandomDeviate.nextBeta(random, w - n + modAlpha, n + modBeta);
		return -Math.log(u) / t;
	}

}
