/*
 * Computes importance-factor magnitudes (CPr, CQr, MIF, CIF, DIF, RAW, RRW, BP) of chosen
 * components against each system root at each requested time, using probabilities and UFI values
 * returned by an AlbiBDD. run() calls verify(), which resolves component names in the store and
 * builds a Component for each valid name; defineRequire on it records the intermediate values its
 * magnitudes need and flags root-level PR/UFI work in _requiredOnRoot. createResults() then sizes
 * one flat result array. runCompute() loops over times, roots and components, fills each
 * Component's intermediates with computeRequire and turns them into magnitudes with computeValue.
 * With tries, the whole pass repeats between prepareTrie and restoreTrie.
 */
package com.draririo.albizia.compute;

import com.draririo.albizia.api.AlbiBDD;
import com.draririo.albizia.api.AlbiComputeIF;
import com.draririo.albizia.api.AlbiComputePr;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiStopComputeException;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.store.Node;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Performs computation on importance factor
 * 
 */
public class ComputeIF extends ComputeQResult implements AlbiComputeIF {

	/**
	 * Constructor
	 */
	public ComputeIF(AlbiStore store, AlbiBDD abdd) {
		super(store);
		_bdd = abdd;
	}

	/**
	 * Source of all probabilities, conditional probabilities and UFI values used here; run()
	 * registers this object on it with defineProperties only for the duration of a run.
	 */
	AlbiBDD _bdd;

	/**
	 * Components to compute
	 */
	protected Set<String> _components = null;

	@Override
	public void setComponents(Set<String> components) {
		// Copying into a LinkedHashSet keeps the caller's iteration order, which becomes the
		// component index order in the results, and later changes to the argument do not reach
		// this object.
		_components = new LinkedHashSet<String>(components);
	}

	@Override
	public void addComponents(String... components) {
		// Created on first use, then names are appended; a name already present is ignored by the
		// set, so it gets no second result slot.
		if (_components == null) {
			_components = new LinkedHashSet<String>();
		}
		_components.addAll(Arrays.asList(components));
	}

	@Override
	public Set<String> getComponents() {
		// Returns null rather than an empty set when nothing was ever set; the read-only view
		// still reflects later additions.
		if (_components == null) {
			return null;
		}
		return Collections.unmodifiableSet(_components);
	}

	/**
	 * Magnitudes to compute
	 */
	protected Set<IFMagnitude> _magnitudes = null;

	@Override
	public void setMagnitudes(Set<IFMagnitude> magnitudes) {
		// Replaces any previous selection; the iteration order fixes each magnitude's index in the
		// result array.
		_magnitudes = new LinkedHashSet<IFMagnitude>(magnitudes);
	}

	@Override
	public void addMagnitudes(IFMagnitude... magnitudes) {
		if (_magnitudes == null) {
			_magnitudes = new LinkedHashSet<IFMagnitude>();
		}
		_magnitudes.addAll(Arrays.asList(magnitudes));
	}

	@Override
	public Set<IFMagnitude> getMagnitudes() {
		if (_magnitudes == null) {
			return null;
		}
		return Collections.unmodifiableSet(_magnitudes);
	}

	@Override
	public void setMagnitudes(Collection<String> magnitudes) {
		// Unlike the Set overload, this one adds to the existing magnitudes instead of replacing
		// them; IFMagnitude is an enum, so valueOf needs an exact constant name and throws
		// IllegalArgumentException for any other string.
		if (_magnitudes == null) {
			_magnitudes = new LinkedHashSet<IFMagnitude>();
		}
		for (String string : magnitudes) {
			IFMagnitude magnitude = IFMagnitude.valueOf(string);
			if (magnitude != null) {
				_magnitudes.add(magnitude);
			}
		}
	}

	@Override
	public void addMagnitudes(String... magnitudes) {
		// Same name conversion as setMagnitudes(Collection), appending to the current selection.
		if (_magnitudes == null) {
			_magnitudes = new LinkedHashSet<IFMagnitude>();
		}
		for (String string : magnitudes) {
			IFMagnitude magnitude = IFMagnitude.valueOf(string);
			if (magnitude != null) {
				_magnitudes.add(magnitude);
			}
		}
	}

	/**
	 * Intermediate values a Component may need. computeRequire visits them in this declaration
	 * order, because the TreeMap sorts enum keys by ordinal, so cpr, cqr and mif come after the
	 * prS, prC and prAnd they read; reordering the constants would make those lookups hit missing
	 * entries.
	 */
	enum RequireCompute {
		prS, prC, prAnd, cpr, cqr, mif,
		wS, wC,
	}

	/**
	 * Internal class to computing value
	 */
	class Component {

		/**
		 * _isLeaf is cached from the node: leaf components get cpr, cqr and mif straight from the
		 * BDD, while the others derive them from pr(C), pr(S) and pr(S & C).
		 */
		Node _node;
		boolean _isLeaf;

		/**
		 * Counts distinct keys added through putRequire; prS, wS and wC are put directly and do
		 * not add to this count, which feeds the progress total.
		 */
		int _nbrBDDCompute;
		/**
		 * After defineRequire it holds the needed keys with placeholder 0.0; after computeRequire
		 * it holds their values for the current root and time.
		 */
		Map<RequireCompute, Double> _requires = new TreeMap<RequireCompute, Double>();

		Component(Node node) {
			_node = node;
			_isLeaf = _node.isLeaf();
			_nbrBDDCompute = 0;
		}

		/**
		 * The containsKey guard counts a requirement once even when several magnitudes ask for it,
		 * e.g. CPr and CQr on a non-leaf both need prC and prAnd.
		 */
		private void putRequire(RequireCompute req) {
			if (!_requires.containsKey(req)) {
				_nbrBDDCompute++;
				_requires.put(req, 0.0);
			}
		}

		/**
		 * Records the keys needed for one magnitude, recursing into the magnitudes it is built
		 * from, and sets root-level flags in _requiredOnRoot wherever pr(S) or UFI(S) is read. It
		 * must run after verify seeds those flags to false and before computeRequire.
		 */
		void defineRequire(IFMagnitude magnitude) {
			switch (magnitude) {
			case CPr:
				// Occur when direct computable
				if (!_isLeaf) {
					putRequire(RequireCompute.prC);
					putRequire(RequireCompute.prAnd);
				}
				putRequire(RequireCompute.cpr);
				break;
			case CQr:
				// Needs pr(S), pr(C) and pr(S & C)
				if (!_isLeaf) {
					putRequire(RequireCompute.prC);
					_requires.put(RequireCompute.prS, 0.0);
					putRequire(RequireCompute.prAnd);
				}
				putRequire(RequireCompute.cqr);
				if (!_isLeaf) {
					_requiredOnRoot.put(AlbiComputePr.PrMagnitude.PR, true);
				}
				break;
			case MIF:
				// Mif = cpr - cqr
				if (!_isLeaf) {
					// A non-leaf MIF is cpr minus cqr, so both of those, with their inputs, are
					// registered first; a leaf only needs mif itself.
					defineRequire(IFMagnitude.CPr);
					defineRequire(IFMagnitude.CQr);
				}
				putRequire(RequireCompute.mif);
				if (!_isLeaf) {
					_requiredOnRoot.put(AlbiComputePr.PrMagnitude.PR, true);
				}
				break;
			case CIF:
				// CIF = ( pr(C) * MIF ) / pr(S)
				putRequire(RequireCompute.prC);
				_requires.put(RequireCompute.prS, 0.0);
				// On a leaf this recursion adds only mif, since the leaf value comes directly from
				// the BDD.
				defineRequire(IFMagnitude.MIF);
				_requiredOnRoot.put(AlbiComputePr.PrMagnitude.PR, true);
				break;
			case DIF:
				if (_isLeaf) {
					// DIF = ( pr(C) * CPr ) / pr(S)
					putRequire(RequireCompute.prC);
					_requires.put(RequireCompute.prS, 0.0);
					defineRequire(IFMagnitude.CPr);
				} else {
					// DIF = pr(S & C) / pr(S)
					_requires.put(RequireCompute.prS, 0.0);
					putRequire(RequireCompute.prAnd);
				}
				_requiredOnRoot.put(AlbiComputePr.PrMagnitude.PR, true);
				break;
			case RAW:
				// RAW = CPr / pr(S)
				_requires.put(RequireCompute.prS, 0.0);
				defineRequire(IFMagnitude.CPr);
				_requiredOnRoot.put(AlbiComputePr.PrMagnitude.PR, true);
			case RRW:
				// RRW = pr(S) / CQr
				_requires.put(RequireCompute.prS, 0.0);
				defineRequire(IFMagnitude.CQr);
				_requiredOnRoot.put(AlbiComputePr.PrMagnitude.PR, true);
				break;
			case BP:
				// BP = ( UFI(C) * MIF ) / UFI(S)
				_requires.put(RequireCompute.wS, 0.0);
				_requires.put(RequireCompute.wC, 0.0);
				defineRequire(IFMagnitude.MIF);
				_requiredOnRoot.put(AlbiComputePr.PrMagnitude.PR, true);
				_requiredOnRoot.put(AlbiComputePr.PrMagnitude.UFI, true);
				break;
			}
		}

		/**
		 * Swaps in a fresh map and refills it in ordinal order from the keys gathered by
		 * defineRequire, so derived keys read values already written during this same pass, never
		 * the 0.0 placeholders. prS and wS are copied from the root values runCompute computed
		 * once per root. Each BDD call is preceded by a ctrl.requestStop check and followed by
		 * advancing treatment 0.
		 */
		void computeRequire(Node nS, double prRoot, double wRoot, ComputeQ.ControllerQ ctrl) throws AlbiStopComputeException {
			Map<RequireCompute, Double> requires = _requires;
			_requires = new TreeMap<RequireCompute, Double>();
			// Keys are taken from the old map while results go into the new one, so reads below
			// see only this pass's values.
			for (RequireCompute rc : requires.keySet()) {
				double tmp = Double.NaN;
				switch (rc) {
				case prC:
					if (ctrl.requestStop()) {
						throw new AlbiStopComputeException();
					}
					tmp = _bdd.computePr(_node);
					ctrl.incrementTreatment(0);
					break;
				case prS:
					tmp = prRoot;
					break;
				case wC:
					if (ctrl.requestStop()) {
						throw new AlbiStopComputeException();
					}
					tmp = _bdd.computeUFI(_node, null);
					ctrl.incrementTreatment(0);
					break;
				case wS:
					tmp = wRoot;
					break;
				case prAnd:
					if (ctrl.requestStop()) {
						throw new AlbiStopComputeException();
					}
					tmp = _bdd.computePrAnd(nS, _node);
					ctrl.incrementTreatment(0);
					break;
				case cpr:
					if (_isLeaf) {
						if (ctrl.requestStop()) {
							throw new AlbiStopComputeException();
						}
						tmp = _bdd.computeCPr(nS, _node, true);
						ctrl.incrementTreatment(0);
					} else {// pr(S|C) = pr(S & C) / pr(C)
						// Example: pr(S & C) = 0.02 and pr(C) = 0.1 give 0.2. When pr(C) is 0, the
						// numerator becomes +infinity, NaN or -infinity by its sign, and dividing
						// that by zero keeps that value.
						double prC = _requires.get(RequireCompute.prC);
						tmp = _requires.get(RequireCompute.prAnd);
						if (prC == 0d) {
							tmp = tmp > 0d ? Double.POSITIVE_INFINITY : (tmp == 0d ? Double.NaN : Double.NEGATIVE_INFINITY);
						}
						tmp /= prC;
					}
					break;
				case cqr:
					if (_isLeaf) {
						if (ctrl.requestStop()) {
							throw new AlbiStopComputeException();
						}
						tmp = _bdd.computeCPr(nS, _node, false);
						ctrl.incrementTreatment(0);
					} else {// pr(S|¬C) = ( pr(S) - pr(S & C) ) / ( 1 - pr(C) )
						// Example: pr(S) = 0.05, pr(S & C) = 0.02, pr(C) = 0.1 give 0.03 / 0.9 ≈
						// 0.0333; pr(C) = 1 makes the divisor zero and follows the same sign rule.
						double prC = _requires.get(RequireCompute.prC);
						tmp = _requires.get(RequireCompute.prS) - _requires.get(RequireCompute.prAnd);
						if (prC == 1d) {
							tmp = tmp > 0d ? Double.POSITIVE_INFINITY : (tmp == 0d ? Double.NaN : Double.NEGATIVE_INFINITY);
						}
						tmp /= (1.0 - prC);
					}
					break;
				case mif:
					if (_isLeaf) {
						if (ctrl.requestStop()) {
							throw new AlbiStopComputeException();
						}
						tmp = _bdd.computeMIF(nS, _node, null);
						ctrl.incrementTreatment(0);
					} else {// mif = cpr - cqr
						// With the values above, 0.2 - 0.0333 ≈ 0.1667.
						tmp = _requires.get(RequireCompute.cpr) - _requires.get(RequireCompute.cqr);
					}
					break;
				}
				_requires.put(rc, tmp);
			}
		}

	}

	/**
	 * required magnitude to compute
	 */
	protected Map<AlbiComputePr.PrMagnitude, Boolean> _requiredOnRoot = new HashMap<AlbiComputePr.PrMagnitude, Boolean>();
	protected int _nbrSyst;
	protected int _nbrComp;
	protected int _nbrMagn;
	protected int _nbrTime;

	protected static final int IDX_COMPONENT = 2;
	protected static final int IDX_MAGNITUDE = 3;

	/**
	 * List of the component to compute with his magnitudes
	 */
	protected Collection<Component> _vars;

	@Override
	public boolean verify() {
		// An error is recorded, and an empty set is installed so later loops over _magnitudes
		// simply run zero times.
		if ((_magnitudes == null) || (_magnitudes.size() == 0)) {
			error("MSG_NO_MAGNITUDE");
			_magnitudes = new LinkedHashSet<IFMagnitude>();
		}
		if ((_components == null) || (_components.size() == 0)) {
			error("MSG_NO_COMPONENT");
		} else {
			_vars = new ArrayList<Component>(_components.size());
			Map<String, ? extends AlbiNode> variables = _store.getVariables();
			boolean withBarlowProschan = _magnitudes.contains(IFMagnitude.BP);
			// Both flags are reset to false before components are registered, so the Boolean
			// lookups in runCompute and countNbrComputeRequire find a value; defineRequire
			// switches them to true.
			_requiredOnRoot.put(AlbiComputePr.PrMagnitude.PR, false);
			_requiredOnRoot.put(AlbiComputePr.PrMagnitude.UFI, false);
			for (String component : _components) {
				final AlbiNode var = variables.get(component);
				// A name must resolve in the store to a Node instance; anything else is reported
				// and skipped, so it gets no Component.
				if (var == null || !(var instanceof Node)) {
					error("MSG_UNKOWN_COMPONENT", component);
				} else {
					// With BP selected, only leaf components are accepted; a non-leaf one is
					// reported and skipped.
					if (withBarlowProschan && !var.isLeaf()) {
						error("MSG_BARLOW_PROSCHAN_WITH_LEAF_ONLY", component);
					} else {
						Component comp = new Component((Node) var);
						for (IFMagnitude magnitude : _magnitudes) {
							comp.defineRequire(magnitude);
						}
						_vars.add(comp);
					}
				}
			}
		}
		return super.verify();
	}

	protected void setResult(int idxSyst, int idxComp, int idxMagn, int idxTime, double value) {
		// Flat layout with time varying fastest, then system, component and magnitude. Example
		// with 3 times, 2 systems and 4 components: magnitude 1, component 2, system 1, time 0
		// lands at ((1*4+2)*2+1)*3+0 = 39.
		_results[((((idxMagn * _nbrComp) + idxComp) * _nbrSyst) + idxSyst) * _nbrTime + idxTime].setValue(value);
	}

	protected ResultMagn getResult(int idxSyst, int idxComp, int idxMagn, int idxTime) {
		return _results[((((idxMagn * _nbrComp) + idxComp) * _nbrSyst) + idxSyst) * _nbrTime + idxTime];
	}

	/**
	 * Same layout as setResult, with positions read from an indexes array filled by the
	 * Foreachable iterators.
	 */
	@Override
	protected ResultMagn getResult(int[] indexes) {
		// indexes: 0 = time, 1 = system
		return _results[((((indexes[IDX_MAGNITUDE] * _nbrComp) + indexes[IDX_COMPONENT]) * _nbrSyst)
				+ indexes[IDX_SYSTEM]) * _nbrTime + indexes[IDX_TIME]];
	}

	protected void createResults() {
		// The sizes are snapshots of _roots, _vars, _magnitudes and _times, so this must run after
		// verify and validateTimes; setResult and getResult depend on these counts.
		_nbrSyst = _roots.size();
		_nbrComp = _vars.size();
		_nbrMagn = _magnitudes.size();
		_nbrTime = _times.size();
		_resultMask = 0;
		_results = new ResultMagn[_nbrTime * _nbrSyst * _nbrComp * _nbrMagn];
		// With tries, each slot is a ResultMagnTrie built with the quantile count so it can gather
		// values over tries; otherwise a plain ResultMagn.
		if (_tries > 0) {
			int quantiles = getComputeQuantiles();
			for (int i = _results.length - 1; i >= 0; i--) {
				_results[i] = new ResultMagnTrie(quantiles);
			}
		} else {
			for (int i = _results.length - 1; i >= 0; i--) {
				_results[i] = new ResultMagn();
			}
		}
	}

	/**
	 * Computes the value of the magnitude with the computed requirements of the component
	 * 
	 * @param nS
	 *            : system node
	 * @param nC
	 *            : component internal description
	 * @param magnitude
	 *            : wanted magnitude
	 * @return the value of the magnitude
	 */
	protected double computeValue(final Node nS, final Component nC, final IFMagnitude magnitude) {
		// Reads only the intermediates left by computeRequire for the current root and time and
		// makes no BDD call. Every ratio with a zero denominator yields +infinity, NaN or
		// -infinity by the sign of its numerator, and a NaN intermediate is returned unchanged
		// where checked.
		switch (magnitude) {
		case CPr: {
			return nC._requires.get(RequireCompute.cpr);
		}
		case CQr: {
			return nC._requires.get(RequireCompute.cqr);
		}
		case MIF: {
			return nC._requires.get(RequireCompute.mif);
		}
		case CIF: {
			final double mif = nC._requires.get(RequireCompute.mif);
			if (Double.isNaN(mif)) {
				return mif;
			}
			final double prS = nC._requires.get(RequireCompute.prS);
			final double prC = nC._requires.get(RequireCompute.prC);
			// Example: pr(C) = 0.1, MIF ≈ 0.1667, pr(S) = 0.05 give CIF ≈ 0.333.
			final double valQ = prC * mif;
			if (prS == 0d) {
				return valQ > 0d ? Double.POSITIVE_INFINITY : ((valQ == 0d) ? Double.NaN
						: Double.NEGATIVE_INFINITY);
			}
			return valQ / prS;
		}
		case DIF: {
			if (nC._isLeaf) {
				final double cpr = nC._requires.get(RequireCompute.cpr);
				if (Double.isNaN(cpr)) {
					return cpr;
				}
				final double prS = nC._requires.get(RequireCompute.prS);
				final double prC = nC._requires.get(RequireCompute.prC);
				final double valQ = prC * cpr;
				if (prS == 0d) {
					return valQ > 0d ? Double.POSITIVE_INFINITY : ((valQ == 0d) ? Double.NaN
							: Double.NEGATIVE_INFINITY);
				}
				return valQ / prS;
			} else {
				// Non-leaf DIF is pr(S & C) / pr(S); e.g. 0.02 / 0.05 = 0.4.
				final double prS = nC._requires.get(RequireCompute.prS);
				final double prAnd = nC._requires.get(RequireCompute.prAnd);
				if (prS == 0d) {
					return prAnd > 0d ? Double.POSITIVE_INFINITY : ((prAnd == 0d) ? Double.NaN
							: Double.NEGATIVE_INFINITY);
				}
				return prAnd / prS;
			}

		}
		case RAW: {
			final double cpr = nC._requires.get(RequireCompute.cpr);
			if (Double.isNaN(cpr)) {
				return cpr;
			}
			final double prS = nC._requires.get(RequireCompute.prS);
			if (prS == 0d) {
				return cpr > 0d ? Double.POSITIVE_INFINITY : (cpr == 0d ? Double.NaN : Double.NEGATIVE_INFINITY);
			}
			return cpr / prS;
		}
		case RRW: {
			final double prS = nC._requires.get(RequireCompute.prS);
			final double cqr = nC._requires.get(RequireCompute.cqr);
			if (Double.isNaN(cqr)) {
				return cqr;
			}
			// RRW divides by cqr, so here the sign rule applies to pr(S).
			if (cqr == 0d) {
				return prS > 0d ? Double.POSITIVE_INFINITY : (prS == 0d ? Double.NaN : Double.NEGATIVE_INFINITY);
			}
			return prS / cqr;
		}
		case BP: {
			// BP = ( UFI(C) * MIF ) / UFI(S)
			final double mif = nC._requires.get(RequireCompute.mif);
			final double wC = nC._requires.get(RequireCompute.wC);
			// A NaN in either factor is returned before UFI(S) is even looked at.
			final double numerator = wC * mif;
			if (Double.isNaN(numerator)) {
				return numerator;
			}
			final double wS = nC._requires.get(RequireCompute.wS);
			if (Double.isNaN(wS)) {
				return wS;
			}
			if (wS == 0d) {
				return numerator > 0d ? Double.POSITIVE_INFINITY : (numerator == 0d ? Double.NaN
						: Double.NEGATIVE_INFINITY);
			}
			return numerator / wS;
		}
		default:
			return Double.NaN;
		}
	}

	/**
	 * The store is prepared for the whole time set before the loops and reset with an empty set in
	 * finally, even when a stop exception escapes. For each time, setTime is called and then the
	 * roots are visited; root-level pr and UFI are computed once per root and shared by all
	 * components.
	 */
	protected void runCompute(final ComputeQ.ControllerQ ctrl) throws AlbiStopComputeException {
		int idxTime = 0;
		// These stay NaN unless flagged; defineRequire flags PR wherever it adds prS and UFI for
		// BP, which adds wS, so an unflagged NaN is never read.
		double prRoot = Double.NaN;
		double wRoot = Double.NaN;
		_store.prepareCompute(_times, this);
		try {
			for (double time : _times) {
				_store.setTime(time);
				int idxRoot = 0;
				for (Node root : _roots) {
					if (_requiredOnRoot.get(AlbiComputePr.PrMagnitude.PR)) {
						if (ctrl.requestStop()) {
							throw new AlbiStopComputeException();
						}
						prRoot = _bdd.computePr(root);
						ctrl.incrementTreatment(0);
					}
					if (_requiredOnRoot.get(AlbiComputePr.PrMagnitude.UFI)) {
						if (ctrl.requestStop()) {
							throw new AlbiStopComputeException();
						}
						wRoot = _bdd.computeUFI(root, null);
						ctrl.incrementTreatment(0);
					}
					int idxComp = 0;
					for (Component comp : _vars) {
						comp.computeRequire(root, prRoot, wRoot, ctrl);
						int idxMagn = 0;
						for (IFMagnitude magnitude : _magnitudes) {
							 // Magnitudes are stored in _magnitudes iteration order, the same
							 // order ForeachMagnitude uses for its indices.
							 final double result = computeValue(root, comp, magnitude);
							setResult(idxRoot, idxComp, idxMagn, idxTime, result);
							idxMagn++;
						}
						idxComp++;
					}
					idxRoot++;
				}
				idxTime++;
			}
		} finally {
			_store.prepareCompute(new TreeSet<Double>(), this);
		}
	}

	/**
	 * Counts the progress steps for one root at one time: one per flagged root value plus each
	 * component's count. Example: PR flagged and 3 components of 4 each give 13; run then
	 * multiplies by roots and times, e.g. 2 and 5 give 130.
	 */
	int countNbrComputeRequire() {
		int result = 0;
		if (_requiredOnRoot.get(AlbiComputePr.PrMagnitude.PR)) {
			result++;
		}
		if (_requiredOnRoot.get(AlbiComputePr.PrMagnitude.UFI)) {
			result++;
		}
		for (Component comp : _vars) {
			result += comp._nbrBDDCompute;
		}
		return result;
	}

	private ComputeQ.ControllerQ createControllerIF(int nbrCompute) {
		ComputeQ.ControllerQ ctrl = super.createControllerQ();
		// Treatment 0 is sized to nbrCompute; the incrementTreatment(0) calls in runCompute and
		// computeRequire advance it.
		ctrl.defineTreatment(0, 1, nbrCompute);
		return ctrl;
	}

	@Override
	public boolean run() throws IOException, AlbiStopComputeException {

		// Stops with false only if verify fails and the error handler holds errors; otherwise the
		// run goes on.
		if (!verify()) {
			if (getErrorHandler().withError()) {
				return false;
			}
		}

		if (_addSingularPoints) {
			validateTimes(_times, _times.first(), _times.last());
		}

		// Must follow verify and the optional time validation, since it sizes the array from _vars
		// and _times.
		createResults();

		try {
			// The BDD is bound to this object for the run and unbound in finally, even on a stop
			// request or IOException.
			_bdd.defineProperties(this);
			// Steps for a single pass; with tries one controller spans all passes, so its total is
			// multiplied by _tries.
			final int nbrComputeForOneTrie = countNbrComputeRequire() * _roots.size() * _times.size();

			if (_tries > 0) {
				final ComputeQ.ControllerQ ctrl = createControllerIF((int) (nbrComputeForOneTrie * _tries));
				for (int i = 0; i < _tries; i++) {
					// Each trie prepares with the random source, computes, displays, folds the
					// values into the results with count i+1, and restores state before the next
					// trie.
					prepareTrie(_random);
					runCompute(ctrl);
					displayTrie(i + 1, null);
					updateTrieResults(i + 1);
					restoreTrie();
				}
			} else {
				final ComputeQ.ControllerQ ctrl = createControllerIF(nbrComputeForOneTrie);
				runCompute(ctrl);
			}
		} finally {
			_bdd.defineProperties(null);
		}
		return true;
	}

	/**
	 * Iterator on component
	 */
	protected class ForeachComponent implements ComputeResult.Foreachable {

		/**
		 * Snapshot of the component names taken at construction; getParamAt(idx) returns the name
		 * at that position in _components order.
		 */
		ArrayList<String> _lcomponents;

		ForeachComponent() {
			_lcomponents = new ArrayList<String>(_components);
		}

		@Override
		public String getKey() {
			return "Component";
		}

		@Override
		public Object getParamAt(int idx) {
			return _lcomponents.get(idx);
		}

		@Override
		public int size() {
			return _lcomponents.size();
		}

		@Override
		public void first(int[] indexes) {
			// first and next move only the component slot of the shared indexes array that
			// getResult(int[]) reads.
			indexes[IDX_COMPONENT] = 0;
		}

		@Override
		public void next(int[] indexes) {
			indexes[IDX_COMPONENT] += 1;
		}

	}

	/**
	 * Iterator on magnitude
	 */
	protected class ForeachMagnitude implements ComputeResult.Foreachable {

		/**
		 * Snapshot of the selected magnitudes, indexed in _magnitudes iteration order.
		 */
		ArrayList<IFMagnitude> _lmagnitudes;

		ForeachMagnitude() {
			_lmagnitudes = new ArrayList<IFMagnitude>(_magnitudes);
		}

		@Override
		public String getKey() {
			return "Magnitude";
		}

		@Override
		public Object getParamAt(int idx) {
			return _lmagnitudes.get(idx);
		}

		@Override
		public int size() {
			return _lmagnitudes.size();
		}

		@Override
		public void first(int[] indexes) {
			// Only the magnitude slot of the shared indexes array is moved.
			indexes[IDX_MAGNITUDE] = 0;
		}

		@Override
		public void next(int[] indexes) {
			indexes[IDX_MAGNITUDE] += 1;
		}

	}

	@Override
	protected ComputeResult.Foreachable createForeachable(String key) {
		// The keys must match the strings used in verifyOrders and defineOrders; any other key
		// goes to the superclass.
		if (key.equals("Magnitude")) {
			return new ForeachMagnitude();
		}
		if (key.equals("Component")) {
			return new ForeachComponent();
		}
		return super.createForeachable(key);
	}

	@Override
	protected ArrayList<String> verifyOrders(List<String> orders) {
		// Returns null for an unknown key or a key given twice; otherwise returns a copy with the
		// missing dimensions appended in System, Component, Magnitude, Time order. Example:
		// ["Time", "Component"] becomes ["Time", "Component", "System", "Magnitude"].
		ArrayList<String> worders = null;
		boolean fComp = false;
		boolean fTime = false;
		boolean fMagn = false;
		boolean fSyst = false;
		for (String order : orders) {
			if (order.equals("System")) {
				if (fSyst) {
					return null;
				}
				fSyst = true;
			} else if (order.equals("Component")) {
				if (fComp) {
					return null;
				}
				fComp = true;
			} else if (order.equals("Magnitude")) {
				if (fMagn) {
					return null;
				}
				fMagn = true;
			} else if (order.equals("Time")) {
				if (fTime) {
					return null;
				}
				fTime = true;
			} else
				return null;
		}
		worders = new ArrayList<String>(orders);
		if (!fSyst) {
			worders.add("System");
		}
		if (!fComp) {
			worders.add("Component");
		}
		if (!fMagn) {
			worders.add("Magnitude");
		}
		if (!fTime) {
			worders.add("Time");
		}
		return worders;
	}

	@Override
	protected ArrayList<String> defineOrders() {
		// Same order in which verifyOrders appends missing keys, so an empty request there yields
		// this same list.
		ArrayList<String> worders = new ArrayList<String>();
		worders.add("System");
		worders.add("Component");
		worders.add("Magnitude");
		worders.add("Time");
		return worders;
	}

	/**
	 * Computes the value of the magnitude directly from the BDD, without the computed requirements
	 * 
	 * @param nS
	 *            : system node
	 * @param nC
	 *            : component node
	 * @param magnitude
	 *            : wanted magnitude
	 * @return the value of the magnitude
	 * @throws AlbiStopComputeException
	 *             : stop computing on user request
	 */
	@Deprecated
	protected double computeValue(Node nS, Node nC, IFMagnitude magnitude) throws AlbiStopComputeException {
		// Uses the same formulas as the Component-based computeValue, but queries the BDD for
		// every value on each call and consults no controller, so nothing is shared. For a
		// non-leaf MIF, the CPr and CQr recursions each call computePr(nC) and computePrAnd(nS,
		// nC) again.
		switch (magnitude) {
		case CPr: {
			if (nC.isLeaf()) {
				return _bdd.computeCPr(nS, nC, true);
			} else {
				double prC = _bdd.computePr(nC);
				double prAnd = _bdd.computePrAnd(nS, nC);
				if (prC == 0d) {
					return prAnd > 0d ? Double.POSITIVE_INFINITY : ((prAnd == 0d) ? Double.NaN
							: Double.NEGATIVE_INFINITY);
				}
				return prAnd / prC;
			}
		}
		case CQr: {
			if (nC.isLeaf()) {
				return _bdd.computeCPr(nS, nC, false);
			} else {
				double prS = _bdd.computePr(nS);
				double prC = _bdd.computePr(nC);
				double prAnd = _bdd.computePrAnd(nS, nC);
				double valQ = prS - prAnd;
				if (prC == 1d) {
					return valQ > 0d ? Double.POSITIVE_INFINITY : ((valQ == 0d) ? Double.NaN
							: Double.NEGATIVE_INFINITY);
				}
				return valQ / (1.0 - prC);
			}
		}
		case MIF: {
			if (nC.isLeaf()) {
				return _bdd.computeMIF(nS, nC, null);
			} else {
				// Each recursive call here repeats its own BDD queries rather than reusing the
				// ones above.
				double cpr = computeValue(nS, nC, IFMagnitude.CPr);
				double cqr = computeValue(nS, nC, IFMagnitude.CQr);
				return cpr - cqr;
			}
		}
		case CIF: {
			double prS = _bdd.computePr(nS);
			double prC = _bdd.computePr(nC);
			double mif = computeValue(nS, nC, IFMagnitude.MIF);
			double valQ = prC * mif;
			if (prS == 0d) {
				return valQ > 0d ? Double.POSITIVE_INFINITY : ((valQ == 0d) ? Double.NaN
						: Double.NEGATIVE_INFINITY);
			}
			return valQ / prS;
		}
		case DIF: {
			if (nC.isLeaf()) {
				double prS = _bdd.computePr(nS);
				double prC = _bdd.computePr(nC);
				double cpr = computeValue(nS, nC, IFMagnitude.CPr);
				double valQ = prC * cpr;
				if (prS == 0d) {
					return valQ > 0d ? Double.POSITIVE_INFINITY : ((valQ == 0d) ? Double.NaN
							: Double.NEGATIVE_INFINITY);
				}
				return valQ / prS;
			} else {
				double prS = _bdd.computePr(nS);
				double prAnd = _bdd.computePrAnd(nS, nC);
				if (prS == 0d) {
					return prAnd > 0d ? Double.POSITIVE_INFINITY : ((prAnd == 0d) ? Double.NaN
							: Double.NEGATIVE_INFINITY);
				}
				return prAnd / prS;
			}

		}
		case RAW: {
			double prS = _bdd.computePr(nS);
			double cpr = computeValue(nS, nC, IFMagnitude.CPr);
			if (prS == 0d) {
				return cpr > 0d ? Double.POSITIVE_INFINITY : (cpr == 0d ? Double.NaN : Double.NEGATIVE_INFINITY);
			}
			return cpr / prS;
		}
		case RRW: {
			double prS = _bdd.computePr(nS);
			double cqr = computeValue(nS, nC, IFMagnitude.CQr);
			if (cqr == 0d) {
				return prS > 0d ? Double.POSITIVE_INFINITY : (prS == 0d ? Double.NaN : Double.NEGATIVE_INFINITY);
			}
			return prS / cqr;
		}
		case BP: {
			// BP = ( UFI(C) * MIF ) / UFI(S)
			double mif = computeValue(nS, nC, IFMagnitude.MIF);
			double wC = _bdd.computeUFI(nC, null);
			final double numerator = wC * mif;
			if (Double.isNaN(numerator)) {
				return numerator;
			}
			double wS = _bdd.computeUFI(nS, null);
			if (Double.isNaN(wS)) {
				return wS;
			}
			if (wS == 0d) {
				return numerator > 0d ? Double.POSITIVE_INFINITY : (numerator == 0d ? Double.NaN
						: Double.NEGATIVE_INFINITY);
			}
			return numerator / wS;
		}
		default:
			return Double.NaN;
		}
	}
}
