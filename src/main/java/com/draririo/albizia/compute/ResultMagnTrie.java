package com.draririo.albizia.compute;

import com.draririo.albizia.util.AlbiQuantilizer;
import com.draririo.albizia.util.QuantilizerMixed2;

/**
 * Résultat qui accumule la moyenne, la somme des écarts (pour l'écart type)
 * et, si demandé, les quantiles des valeurs successives.
 * 
 * 
 */
public class ResultMagnTrie extends ResultMagn {

	double _mean = 0;
	double _sumVariance = 0;
	long _nbrData = 0;
	AlbiQuantilizer _quantilizer = null;

	/**
	 * A quantile count of zero or less creates no quantilizer, so getQuantilizer returns null.
	 */
	public ResultMagnTrie(int quantiles) {
		super();
		if (quantiles > 0) {
			_quantilizer = new QuantilizerMixed2(quantiles);
		}
	}

	// retourne toujours vrai, puisque cette implémentation est rempli la
	// variance,...
	public boolean isSensibility() {
		return true;
	}

	public double getSensibilityMean() {
		return _mean;
	}

	/**
	 * Sample standard deviation (divides by n-1). With zero or one value it returns 0 instead of
	 * dividing by zero.
	 */
	public double getSensibilitySD() {
		if (_nbrData <= 1)
			return 0;
		return Math.sqrt(_sumVariance / (_nbrData - 1));
	}

	public long getSensibilitySize() { // return if isSensibility is true
		return _nbrData;
	}

	@Override
	public AlbiQuantilizer getQuantilizer() {
		return _quantilizer;
	}

	// essaie de remplir le SD avec ce qu'il a dans value
	public void updateTrie(long depth) {
		// Every non-NaN value is counted and given to the quantilizer, infinite values included.
		if (!Double.isNaN(getValue())) {
			_nbrData++;
			if (_quantilizer != null) _quantilizer.addValue(getValue());
		}

		// Once the mean is NaN it stays NaN for good; later values are still counted.
		if (Double.isNaN(_mean)) // pas SD non plus
			return;
		// With an infinite mean, finite values no longer move it. Only an infinity of the opposite
		// sign changes it, to NaN.
		if (Double.isInfinite(_mean)) {
			if (Double.isInfinite(getValue())) {
				boolean s1 = _mean > 0;
				boolean s2 = getValue() > 0;
				if (s1 != s2) {
					_mean = Double.NaN;
					_sumVariance = Double.NaN;
				}
			} else if (_sumVariance == 0.0) {
				_sumVariance = Double.POSITIVE_INFINITY; // on n'arrive plus a
															// calculer le SD
			}
			return;
		}

		// A NaN value is not counted in _nbrData but makes the mean and the variance sum NaN.
		if (Double.isNaN(getValue())) { // NaN propage les NaN...
			_mean = Double.NaN;
			_sumVariance = Double.NaN;
		} else if (Double.isInfinite(getValue())) { // pareil..., mais plus de
													// calcul du SD
			_mean = getValue();
			if (_nbrData > 1)
				_sumVariance = Double.POSITIVE_INFINITY;
		} else { // numbers normaux

			// Running mean and variance update. For values 2 then 4: the first call gives p=0 and
			// mean=2. The second gives error=2, p=0.5, sum=2 and mean=3, so the SD is sqrt(2/1).
			double p = (double) (_nbrData - 1) / _nbrData;
			double error = (getValue() - _mean);
			// variance et moyenne arithmetique :

			_sumVariance += error * error * p;
			_mean += error / _nbrData;
			setValue(Double.NaN); // indique qu'il a deja eu la
									// prise en compte de value
		}
	}

	@Override
	public double getTimeValue() {
		// The time value of this result is the running mean, not the last value.
		return _mean;
	}

}
