/*
 * Computes, for each root node and each instant of the sorted time set, the probability (PR), the
 * UFI and the CFI derived from them. run checks the settings, builds a flat result array, then
 * walks every instant, setting the store's time before asking the BDD for values. With trials
 * enabled the whole pass repeats once per trial between prepareTrie and restoreTrie. CFI is never
 * asked of the BDD: it is built from the PR and UFI already stored for the same root and instant,
 * so the internal magnitude order matters. ForeachMagnitude and the order methods expose results
 * along the keys System, Magnitude and Time.
 */
package com.draririo.albizia.compute;

import com.draririo.albizia.api.AlbiBDD;
import com.draririo.albizia.api.AlbiBDDCacheOperation;
import com.draririo.albizia.api.AlbiComputePr;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiStopComputeException;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.bdd.BDDCacheOperationDeref;
import com.draririo.albizia.store.Node;
import com.draririo.albizia.store.Store;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Calcul de probabilité, fréquence, ou quantiles.
 * Le calcul est réalisé à chaque instant séparément.
 */
public class ComputePr extends ComputeQResult implements AlbiComputePr {
    
	/** BDD sur lequel travailler. */
    AlbiBDD _bdd;

    public ComputePr(AlbiStore store, AlbiBDD abdd) {
    	super(store);
    	_bdd = abdd;
    }

    /** Magnitudes. */
    protected Set<AlbiComputePr.PrMagnitude> _magnitudes = null;

    /**
     * Replaces any earlier set; the LinkedHashSet drops duplicates and keeps request order, which
     * ForeachMagnitude later uses for output.
     */
    public void setMagnitudes(Set<AlbiComputePr.PrMagnitude> magnitudes) {
    	this._magnitudes = new LinkedHashSet<AlbiComputePr.PrMagnitude>(magnitudes);
    }

    public void addMagnitudes(AlbiComputePr.PrMagnitude ... magnitudes) {
    	if (_magnitudes == null) {
    		_magnitudes = new LinkedHashSet<AlbiComputePr.PrMagnitude>();
    	}
    	_magnitudes.addAll(Arrays.asList(magnitudes));
    }

	public Set<AlbiComputePr.PrMagnitude> getMagnitudes() {
		if (_magnitudes == null) {
			return null;
		}
		// Read-only view; null means no magnitude was ever given.
		return Collections.unmodifiableSet(_magnitudes);
	}

	/*
	 * (non-Javadoc)
	 * @see com.draririo.albizia.api.AlbiComputePr#setMagnitudes(java.util.Collection)
	 */
	public void setMagnitudes(Collection<String> magnitudes) {
    	// Unlike the Set overload, this one adds to the existing magnitudes instead of replacing
    	// them.
    	if (_magnitudes == null) {
    		_magnitudes = new LinkedHashSet<AlbiComputePr.PrMagnitude>();
    	}
    	for (String string : magnitudes) {
			AlbiComputePr.PrMagnitude magnitude = AlbiComputePr.PrMagnitude.valueOf(string);
			if (magnitude != null) {
				_magnitudes.add(magnitude);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.draririo.albizia.api.AlbiComputePr#addMagnitudes(java.lang.String[])
	 */
	public void addMagnitudes(String ... magnitudes) {
    	if (_magnitudes == null) {
    		_magnitudes = new LinkedHashSet<AlbiComputePr.PrMagnitude>();
    	}
    	for (String string : magnitudes) {
			AlbiComputePr.PrMagnitude magnitude = AlbiComputePr.PrMagnitude.valueOf(string);
			if (magnitude != null) {
				_magnitudes.add(magnitude);
			}
		}
	}

	/** Indice des magnitudes interne. */
    protected LinkedHashMap<AlbiComputePr.PrMagnitude, Integer> _cptMagnitudes = 
    			new LinkedHashMap<AlbiComputePr.PrMagnitude, Integer>();
	
    /** Nombre de racines. */
    protected int _nbrRoot;

    /** Nombre de magnitudes. */
    protected int _nbrMagn;
    
    /** Nombre d'instants. */
    protected int _nbrTime;
    
	/*
	 * (non-Javadoc)
	 * @see com.draririo.albizia.compute.Compute#verify()
	 */
	@Override
	public boolean verify() {
		if ( (_magnitudes == null) || (_magnitudes.size() == 0) ) {
			error("MSG_NO_MAGNITUDE");
		} else {
			// Counts requested magnitudes that are PR, UFI or CFI; zero of them is reported like
			// an empty set.
			int cpt = 0;
			for (AlbiComputePr.PrMagnitude magnitude : _magnitudes) {
				switch (magnitude) {
				case PR:
					cpt++;
					break;
				case UFI:
					cpt++;
					break;
				case CFI:
					cpt++;
					break;
				}
			}
			if (cpt == 0) {
				error("MSG_NO_MAGNITUDE");
			}
		}
		
		// super.verify is always called, so time errors are recorded too; the result is true when
		// it passes or when the handler holds no error, only warnings.
		if (super.verify() || ! getErrorHandler().withError()) {
			return true;
		} else {
			return false;
		}
	}

	protected void setResult(int idxRoot, int idxMagn, int idxTime, 
			double value) {
		// Layout is magnitude-major, then root, then time. Example with 2 roots and 3 times:
		// magnitude 1, root 0, time 2 gives (1*2+0)*3+2 = 8.
		_results[(idxMagn * _nbrRoot + idxRoot) * _nbrTime + idxTime]
		         .setValue(value);
	}

	protected ResultMagn getResult(int idxRoot, int idxMagn, int idxTime) {
		return _results[(idxMagn * _nbrRoot + idxRoot) * _nbrTime + idxTime];
	}

	/*
	 * (non-Javadoc)
	 * @see com.draririo.albizia.compute.ComputeResult#getResult(int[])
	 */
	@Override
	protected ResultMagn getResult(int[] indexes) {
		// Same layout as above, read from the index array filled by the Foreachable cursors.
		return _results[(indexes[IDX_MAGNITUDE] * _nbrRoot + indexes[IDX_SYSTEM]) * _nbrTime + indexes[IDX_TIME]];
	}
	
	/** Indice de l'index dans les résultats. */
	protected static final int IDX_MAGNITUDE = 2;

    /**
     * Créé les résultats suivant le nombre de magnitudes, de racines et de temps.
     */
    protected void createResults() {
    	// Cleared so a second run rebuilds the indices from the current magnitudes.
    	_cptMagnitudes.clear();

		int idx = 0;		
		// PR and UFI get slots whenever CFI is asked, because CFI is computed from them. Asking
		// only CFI gives PR=0, UFI=1, CFI=2; asking only UFI gives UFI=0.
		if (_magnitudes.contains(AlbiComputePr.PrMagnitude.PR) ||
				_magnitudes.contains(AlbiComputePr.PrMagnitude.CFI)) {
			_cptMagnitudes.put(AlbiComputePr.PrMagnitude.PR, idx++);
		}
		if (_magnitudes.contains(AlbiComputePr.PrMagnitude.UFI) ||
				_magnitudes.contains(AlbiComputePr.PrMagnitude.CFI)) {
			_cptMagnitudes.put(AlbiComputePr.PrMagnitude.UFI, idx++);
		}
		if (_magnitudes.contains(AlbiComputePr.PrMagnitude.CFI)) {
			_cptMagnitudes.put(AlbiComputePr.PrMagnitude.CFI, idx++);
		}
		
		// These sizes drive every index computation, so roots and times must not change until the
		// results are read.
		_nbrRoot = _roots.size();
		_nbrMagn = _cptMagnitudes.size();
		_nbrTime = _times.size();
    			
		_resultMask = 0;
		_results = new ResultMagn[_nbrTime * _nbrRoot * _nbrMagn];
		// With trials each slot is a ResultMagnTrie sized by the quantile count; otherwise a plain
		// ResultMagn.
		if (_tries > 0) {
			int quantiles = getComputeQuantiles();
			for (int i = _results.length -1; i >= 0; --i) {
				_results[i] = new ResultMagnTrie(quantiles);
			}
		} else {
			for (int i = _results.length -1; i >= 0; --i) {
				_results[i] = new ResultMagn();
			}
		}
	}

    /**
     * Effectue le calcul de l'UFI en utilisant les propriétés de BDD du store.
     * Cette méthode statique est publique afin de l'utiliser dans d'autres
     * types de calcul.
     * 
     * @param bdd BDD associé.
     * @param root racine du calcul.
     * @param store store associé.
     * @param cacheOp cache à utiliser pour les calculs
     * @return UFI de la racine.
     * @throws AlbiStopComputeException en cas d'arrêt du calcul.
     */
    public static double computeUFI(
    		AlbiBDD bdd,
    		AlbiNode root, Store store, AlbiBDDCacheOperation cacheOp) throws AlbiStopComputeException {
    	// If the store's current time is one of the root's unreliable times, UFI is taken as a
    	// difference quotient of PR between now and the double just below; the store time is set
    	// back before going on. Only a quotient above 1.0 is returned; otherwise the BDD's own UFI
    	// is used.
    	double currentTime = store.getExpressionMissionTime().getValue();
    	Set<Double> specificTimes = store.getUnreliableTimes(root, currentTime);
    	if (specificTimes.contains(currentTime)) {
    		// nextAfter toward a smaller value gives the adjacent double, so the step is one unit
    		// in the last place.
    		double previousTime = Math.nextAfter(currentTime, currentTime - 1);
    		double currentPr = bdd.computePr(root);
    		store.setTime(previousTime);
    		double previousPr = bdd.computePr(root);
    		store.setTime(currentTime);
    		double result = (currentPr - previousPr) / (currentTime - previousTime);
    		if (result > 1.0) {
    			return result;
    		}
    	} 
    	return bdd.computeUFI(root, cacheOp);
    }

   /**
    * Calcule une magnitude (PR, UFI, ou CFI) pour un noeud donné.
    *
    * @param root noeud racine du calcul.
    * @param magnitude magnitude à calculer.
    * @param ctrl controleur de requêtes.
    * @param cacheOp cache à utiliser pour les calculs
    * @return valeur calculé.
    * @throws AlbiStopComputeException en cas d'arrêt du calcul.
    */
	private double computeValue(Node root, AlbiComputePr.PrMagnitude magnitude, int idxRoot, int idxTime, 
			ComputeQ.ControllerQ ctrl, AlbiBDDCacheOperation cacheOp) throws AlbiStopComputeException {
		// Stop requests are checked and progress counted only for PR and UFI; CFI reads results
		// written earlier in the same root and instant.
		switch (magnitude) {
		case PR: {
				if (ctrl.requestStop()) {
					throw new AlbiStopComputeException();
				}
				double result = _bdd.computePr(root);
				ctrl.incrementTreatment(0);
				return result;
		}
		case UFI: {
				if (ctrl.requestStop()) {
					throw new AlbiStopComputeException();
				}
				double result;
				if (getBooleanProperty(PROP_UFI_DISCONT_TP, true)) {
					result = computeUFI(_bdd, root, _store, cacheOp);
				} else {
					result = _bdd.computeUFI(root, cacheOp);
				} 
				ctrl.incrementTreatment(0);
				return result;
		}
		case CFI: {
				double pr = getResult(idxRoot,
						_cptMagnitudes.get(AlbiComputePr.PrMagnitude.PR),
						idxTime).getValue();
				double ufi = getResult(idxRoot,
						_cptMagnitudes.get(AlbiComputePr.PrMagnitude.UFI),
						idxTime).getValue();
				// Example: pr 0.2 and ufi 0.01 give 0.01 / 0.8 = 0.0125; pr equal to 1 yields an
				// infinite or NaN value by double arithmetic.
				return ufi / (1 - pr);
		}
		default:
			return Double.NaN; 
		}
	}

	/**
     * Exécute le calcul pour tous les instants, racines et magnitudes.
     * @param ctrl controleur de requêtes.
     * @param cacheOp cache d'opérations
     *
     * @throws AlbiStopComputeException en cas d'arrêt du calcul.
	 */
	protected void runCompute(ComputeQ.ControllerQ ctrl, AlbiBDDCacheOperation cacheOp)
     	throws AlbiStopComputeException {
		
		int idxTime = 0;
		// Same property, defaulting to true, that makes computeValue use the difference-quotient
		// UFI; the returned sets are not kept here.
		if (getBooleanProperty(PROP_UFI_DISCONT_TP, true)) {
			for (Node root : _roots) {
				// Calcul des temps spécifiques pour chaque racine.
				_store.getUnreliableTimes(root, _times.last());
			}
		}
		
		// The finally block resets the store with an empty time set even when a stop exception
		// ends the loop.
		_store.prepareCompute(_times, this);
		try {
			for (double time : _times) {
				// Set before the roots are visited, so every BDD call in this pass reads values at
				// this instant.
				_store.setTime(time);
	
				int idxRoot = 0;
				for (Node root : _roots) {
					// Entry order is PR, UFI, CFI, so CFI finds both inputs already stored for
					// this root and instant.
					for (Map.Entry<AlbiComputePr.PrMagnitude, Integer> magnitude : _cptMagnitudes.entrySet()) {
						double result = computeValue(root, magnitude.getKey(), idxRoot, idxTime, ctrl, cacheOp);
						setResult(idxRoot, magnitude.getValue(), idxTime, result);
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
	 * Crée le controleur de requêtes pour le nombre de calculs donné.
	 */
	protected ComputeQ.ControllerQ createControllerPr(int nbrCompute) {
		ComputeQ.ControllerQ ctrl = super.createControllerQ();
		// Treatment 0 has weight 1 and expects nbrCompute steps, one per PR or UFI computation.
		ctrl.defineTreatment(0, 1d, nbrCompute);            			    		
		return ctrl;
    }

 	/*
	 * (non-Javadoc)
	 * @see com.draririo.albizia.api.AlbiCompute#run()
	 */
	public boolean run() throws IOException, AlbiStopComputeException {
     	// Vérification des paramètres de calcul.
		if (!verify() && getErrorHandler().withError()) {
			return false;
		}

	    if (_addSingularPoints) {
	    	// Adds the singular-point instants between the first and last requested times before
	    	// the result array is sized.
	    	validateTimes(_times, _times.first(), _times.last());
	    }
    	
     	// Création des résultats.
    	createResults();

		// CFI adds no counted step, so at most two per root and instant: PR, UFI and CFI with 3
		// roots and 4 times give 2*3*4 = 24 per trial.
		int nbrComputeForOneTrie = _cptMagnitudes.size();
		if (nbrComputeForOneTrie > 2) {
			nbrComputeForOneTrie = 2;
		}
		nbrComputeForOneTrie = nbrComputeForOneTrie * _roots.size() * _times.size();

     	AlbiBDDCacheOperation cacheOp = null;
		// The dereferencing cache is made only when UFI is computed and is cleared in the finally
		// block.
		if (_cptMagnitudes.containsKey(AlbiComputePr.PrMagnitude.UFI)) {
    		cacheOp = new BDDCacheOperationDeref(
    				_bdd.getBDDManager(), true);
    	}
       	try {
         	// The BDD reads this object's properties during the run; they are detached again in
         	// the finally block.
         	_bdd.defineProperties(this);
    		if (_tries > 0) {
         		ComputeQ.ControllerQ ctrl = createControllerPr((int) (nbrComputeForOneTrie * _tries));
         		// One controller spans all trials, so progress runs from 0 to the total over every
         		// trial; each trial is prepared, computed, displayed, merged with its count and
         		// restored in that order.
         		for (int i = 0; i < _tries; i++) {
    				prepareTrie(_random);
    				runCompute(ctrl, cacheOp);
    				displayTrie(i + 1, null);
    				updateTrieResults(i + 1);
    				restoreTrie();
    			}
    		} else {
         		ComputeQ.ControllerQ ctrl = createControllerPr(nbrComputeForOneTrie);
         		runCompute(ctrl, cacheOp);
    		}
     	} finally {
         	if (cacheOp != null) {
         		cacheOp.clear();
         	}
         	_bdd.defineProperties(null);
     	}	
     	
	    return true;
	}

	/**
	 * Lists magnitudes in request order, mapped to their internal result index; PR and UFI added
	 * only to build CFI are not listed. The constructor reads _cptMagnitudes, so createResults
	 * must have run first.
	 */
	protected class ForeachMagnitude implements ComputeResult.Foreachable {
		
		AlbiComputePr.PrMagnitude[] _amagns;
		int[] _aimagns;

		ForeachMagnitude() {
			_amagns = new AlbiComputePr.PrMagnitude[_magnitudes.size()];
			_aimagns = new int[_magnitudes.size()];
			int idx = 0;
			for (AlbiComputePr.PrMagnitude magnitude : _magnitudes) {
				_amagns[idx] = magnitude;
				_aimagns[idx] = _cptMagnitudes.get(magnitude);
				idx++;
			}
		}
		
		public String getKey() {
			return "Magnitude";
		}

		public Object getParamAt(int idx) {
			return _amagns[idx];
		}

		public int size() {
			return _amagns.length;
		}

		int _cursor;

		/* (non-Javadoc)
		 * @see com.draririo.albizia.compute.ComputeResult.Foreachable#first(int[])
		 */
		public void first(int[] indexes) {
			_cursor = 0;
			// Assumes at least one magnitude; verify rejects an empty set.
			indexes[IDX_MAGNITUDE] = _aimagns[_cursor];
		}

		/*
		 * (non-Javadoc)
		 * @see com.draririo.albizia.compute.ComputeResult.Foreachable#next(int[])
		 */
		public void next(int[] indexes) {
			_cursor++;
			if (_cursor < _aimagns.length) {
				indexes[IDX_MAGNITUDE] = _aimagns[_cursor];
			} else {
				// -1 tells the caller the magnitudes are exhausted.
				indexes[IDX_MAGNITUDE] = -1;
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.draririo.albizia.compute.ComputeResult#createForeachable(java.lang.String)
	 */
	@Override
	protected ComputeResult.Foreachable createForeachable(String key) {
		if (key.equals("Magnitude")) {
			return new ForeachMagnitude();
		} else {
			return super.createForeachable(key);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.draririo.albizia.compute.ComputeResult#verifyOrders(java.util.List)
	 */
	@Override
	protected ArrayList<String> verifyOrders(List<String> orders) {
		// Returns null for an unknown or repeated key; otherwise a copy with the missing keys
		// appended in System, Magnitude, Time order, so ["Time"] becomes ["Time", "System",
		// "Magnitude"].
		ArrayList<String> worders = null;
		boolean fTime = false;
		boolean fMagn = false;
		boolean fSyst = false;
		for (String order : orders) {
			if (order.equals("System")) {
				if (fSyst) {
					return null;
				}
				fSyst = true;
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
			} else {
				return null;
			}
		}
		worders = new ArrayList<String>(orders);
		if (!fSyst) {
			worders.add("System");
		}
		if (!fMagn) {
			worders.add("Magnitude");
		}
		if (!fTime) {
			worders.add("Time");
		}
		return worders;
	}

	/*
	 * (non-Javadoc)
	 * @see com.draririo.albizia.compute.ComputeResult#defineOrders()
	 */
	@Override
	protected ArrayList<String> defineOrders() {
		// Default nesting used when no order is given: System outermost, then Magnitude, then
		// Time.
		ArrayList<String> worders = new ArrayList<String>();
		worders.add("System");
		worders.add("Magnitude");
		worders.add("Time");
		return worders;
	}
}
