/*
 * Runs a phased Markov computation and tabulates chosen result magnitudes at requested times. Each
 * phase in the store owns a graph. compute integrates that graph up to the phase end or the next
 * requested time, whichever comes first, then maps its final probabilities through the phase
 * matrix into the next phase's graph. run verifies, optionally adds singular times, then sizes the
 * result table in createResults. createSystemProperties adds hidden PR/CFI properties and must
 * follow createResults, since it reads _cptMagnitudes. DelegateMarkPlot then turns each graph step
 * into absolute-time results and forwards it to every registered listener.
 */
package com.draririo.albizia.markov;

import com.draririo.albizia.api.AlbiControlCompute;
import com.draririo.albizia.api.AlbiStopComputeException;
import com.draririo.albizia.api.markov.AlbiMarkovCompute;
import com.draririo.albizia.api.markov.AlbiMarkovListener;
import com.draririo.albizia.api.markov.AlbiMarkovResult;
import com.draririo.albizia.compute.ComputeResult;
import com.draririo.albizia.compute.ResultMagn;
import com.draririo.albizia.expression.ExpressionConstant;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class MarkEngine extends ComputeResult implements AlbiMarkovCompute {
	/**
	 * Defaults come from the interface's property constants. setProperty overrides them, and each
	 * is passed to every graph compute call.
	 */
	double  _dtRatio = Double.parseDouble(PROP_DTRATIO_DEFAULT);
	double  _epsilon = Double.parseDouble(PROP_EPSILON_DEFAULT);

	@Override
	public void setProperty(String key, String value) {
		// Unknown keys are ignored; a non-numeric value makes Double.parseDouble throw
		// NumberFormatException.
		if (PROP_DTRATIO.equals(key)) {
			_dtRatio = Double.parseDouble(value);
		} else if (PROP_EPSILON.equals(key)) {
			_epsilon = Double.parseDouble(value);
		}
	}

	MarkStore        _store;

	public MarkEngine(MarkStore store) {
		super();
		_store = store;
	}

	/**
	 * Hooks that compute calls to report progress and to poll for cancellation.
	 */
	interface ControllerMark {
		void defineMissionTime(double missionTime);
		void udpateCurrentTime(double curTime);
		boolean requestStop();
	}

	/**
	 * Used when no controller is configured; it reports nothing and never asks to stop.
	 */
	static class ControllerMarkNothing implements ControllerMark {
		@Override
		public void defineMissionTime(double missionTime) {
		}
		@Override
		public void udpateCurrentTime(double curTime) {
		}
		@Override
		public boolean requestStop() {
			return false;
		}
	}

	static class ControllerMarkImpl implements ControllerMark {
		AlbiControlCompute _delegate;
		/**
		 * Mission time starts infinite, so progress reads 0 until defineMissionTime sets it.
		 */
		double             _missionTime = Double.POSITIVE_INFINITY;
		double             _currentTime = 0;

		ControllerMarkImpl(AlbiControlCompute delegate) {
			_delegate = delegate;
		}

		@Override
		public void defineMissionTime(double missionTime) {
			_missionTime = missionTime;
			_delegate.startProgress();
		}

		@Override
		public void udpateCurrentTime(double curTime) {
			// Only forward moves are reported, keeping progress monotonic; with mission 100 and
			// curTime 25 it reports 0.25.
			if (curTime > _currentTime) {
				_currentTime = curTime;
				_delegate.updateProgress(_currentTime/_missionTime);
			}
		}

		@Override
		public boolean requestStop() {
			return _delegate.requestStop();
		}
	}

	protected ControllerMark createControllerMark() {
		if (_controller == null)
			return new ControllerMarkNothing();
		// startProgress is called here, and defineMissionTime calls it on the delegate once more
		// when compute starts.
		ControllerMarkImpl result = new ControllerMarkImpl(_controller);
		_controller.startProgress();
		return result;
	}

	/**
	 * Wraps the caller's listener. It shifts phase-relative step times by _addTime into absolute
	 * time and serves as the AlbiMarkovResult view of the current graph.
	 */
	class DelegateMarkPlot implements AlbiMarkovListener,AlbiMarkovResult {
		/**
		 * Time column of the next result to write. It advances once per user-time step with
		 * magnitudes, so those steps must arrive in the same order as _times.
		 */
		int                   _idxTime        = 0;
		/**
		 * Absolute start time of the current integration segment; graph step times are relative to
		 * it.
		 */
		double                _addTime         = 0;
		MarkGraph             _currentGraph   = null;
		AlbiMarkovListener   _delegate        = null;

		DelegateMarkPlot(AlbiMarkovListener delegate) {
			_delegate = delegate;
		}

		@Override
		public void recordStep(AlbiMarkovResult currentGraph, double currentTime, boolean isUserTime) {
			// Increment all phase properties
			for (MarkProperty property : _store.getProperties()) {
				// Properties receive absolute time, so accumulated values span phases.
				property.stepInPhase(currentTime+_addTime);
			}
			// Only user-requested times fill result slots, and only when at least one magnitude
			// exists.
			if (isUserTime && _nbrMagn > 0) {
				Integer index;
				index = _cptMagnitudes.get(AlbiMarkovCompute.MarkovMagnitude.PR);
				if (index != null)
					setResult(index,_idxTime,_propertySystemPR.getValue());
				index = _cptMagnitudes.get(AlbiMarkovCompute.MarkovMagnitude.CFI);
				if (index != null)
					setResult(index,_idxTime,_propertySystemCFI.getValue());
				index = _cptMagnitudes.get(AlbiMarkovCompute.MarkovMagnitude.UFI);
				if (index != null) {
					double pr = _propertySystemPR.getValue();
					double cfi = _propertySystemCFI.getValue();
					// UFI is CFI times (1 - PR); for example, CFI 0.9 and PR 0.1 give 0.81.
					setResult(index,_idxTime,cfi*(1-pr));
				}
				_idxTime++;
			}
			_delegate.recordStep(currentGraph, currentTime+_addTime, isUserTime);
		}

		@Override
		public void changePhase(int oldPhaseID, int newPhaseID) {
			_delegate.changePhase(oldPhaseID, newPhaseID);
		}

		@Override
		public int getNumber() {
			// The graph's number drops by one for each hidden system property that exists.
			int nbr = _currentGraph.getNumber();
			if (_propertySystemPR != null)
				nbr--;
			if (_propertySystemCFI != null)
				nbr--;
			return nbr;
		}

		@Override
		public String getName() {
			return _currentGraph.getName();
		}

		@Override
		public int getStateCount() {
			return _currentGraph.getStateCount();
		}

		@Override
		public String getNameOfState(int idx) {
			return _currentGraph.getNameOfState(idx);
		}

		@Override
		public double getProbabilityOfState(int idx) {
			return _currentGraph.getProbabilityOfState(idx);
		}

		@Override
		public double getSojournTimeOfState(int idx) {
			return _currentGraph.getSojournTimeOfState(idx);
		}

		@Override
		public int getPropertyCount() {
			return _store.getPropertyCount();
		}

		@Override
		public String getNameOfProperty(int idx) {
			return _store.getNameOfProperty(idx);
		}

		@Override
		public double getValueOfProperty(int idx) {
			return _store.getValueOfProperty(idx);
		}

		@Override
		public double getSumOfProperty(int idx) {
			return _store.getSumOfProperty(idx);
		}
	}

	public void compute(AlbiMarkovListener originPlot) throws AlbiStopComputeException {
		compute(originPlot, new ControllerMarkNothing());
	}

	/**
	 * Computes the graphs phase by phase up to the last requested time.
	 * @param originPlot the listener receiving the steps and phase changes
	 * @param ctrl the progress and stop controller
	 * @throws AlbiStopComputeException 
	 */
	void compute(AlbiMarkovListener originPlot, ControllerMark ctrl) throws AlbiStopComputeException {
		// The last requested time bounds the whole computation.
		double missionTime = _times.last();
		double t = 0;
		ctrl.defineMissionTime(missionTime);
		Iterator<Double> iComputeTime = _times.iterator();
		// Next requested time to stop at. Double.MAX_VALUE serves as the marker once all requested
		// times are used.
		double nextTime = iComputeTime.next();
		MarkPhase previousPhase = null;
		MarkPhase currentPhase = _store.getFirstPhase();
		MarkGraph currentGraph = currentPhase._graph;
		// Phase end is taken one ulp below t+duration. With duration 10 from t=0 it ends just
		// under 10, and the nextUp step below starts the next phase at exactly 10.
		double currentMissionTime = Math.nextAfter(t+currentPhase._duration.getValue(),-1.); 
		// The last phase never ends on its own; only the mission time stops it.
		if (currentPhase._nextPhase == null) {
			currentMissionTime = Double.MAX_VALUE;
		}
		if (currentMissionTime > missionTime)
			currentMissionTime = missionTime;
		// Only the first graph is initialised with true; later graphs receive their start
		// probabilities from the phase matrix.
		currentGraph.initialise(true);
		for (MarkProperty property : _store.getProperties()) {
			property.beginPhase(currentGraph, 0);
		}
		DelegateMarkPlot resultPlot = new DelegateMarkPlot(originPlot);
		resultPlot._currentGraph = currentGraph;
		resultPlot.changePhase(-1,currentPhase.getID());
		// Each pass integrates the current graph to the phase end or to the next requested time,
		// whichever is earlier.
		while (t < missionTime) {
			if (ctrl.requestStop()) {
				throw new AlbiStopComputeException();
			}
			ctrl.udpateCurrentTime(t);
			resultPlot._addTime = t;
			// The step is flagged as a user time only when the phase end coincides exactly with a
			// requested time.
			if (currentMissionTime <= nextTime) {
				currentGraph.compute(currentMissionTime-t,currentMissionTime==nextTime,_dtRatio,_epsilon,resultPlot,resultPlot);
				t = currentMissionTime;
				// Reaching mission time ends the run with no phase switch.
				if (t>=missionTime) 
					break;
			} else {
				// Stops at the requested time, then moves the cursor on; continue skips the phase
				// switch below.
				currentGraph.compute(nextTime-t,true,_dtRatio,_epsilon,resultPlot,resultPlot);
				t = nextTime;
				if (iComputeTime.hasNext()) {
					nextTime = iComputeTime.next();
				} else {
					nextTime = Double.MAX_VALUE;
				}
				continue;
			}
			// The last phase has no successor, so its end finishes the run.
			if (currentPhase._nextPhase == null)
				break;
			// Change to the next phase
			MarkPhase nextPhase = currentPhase._nextPhase;
			MarkGraph nextGraph = nextPhase._graph;
			double[] srcProba = currentGraph._computeProba;
			// A loop phase reuses the same graph. initialise(false) and the matrix write into that
			// graph's _computeProba, so the source is copied first to avoid being overwritten
			// mid-transfer.
			if (currentGraph == nextGraph) {
				// Copy the source probability (for loop phase)
				srcProba = new double[srcProba.length];
				System.arraycopy(currentGraph._computeProba, 0, srcProba, 0, srcProba.length);
			}
			nextGraph.initialise(false);
			// Maps the end probabilities of the current phase onto the start probabilities of the
			// next.
			currentPhase._matrix.compute(srcProba, nextGraph._computeProba);
			// Change the data of the next phase
			previousPhase = currentPhase;
			currentPhase = nextPhase;
			currentGraph = nextGraph;
			resultPlot._currentGraph = currentGraph;
			// Starting one ulp later keeps the new phase strictly after the old one's end.
			t=Math.nextUp(t);
			for (MarkProperty property : _store.getProperties()) {
				property.beginPhase(currentGraph, t);
			}
			resultPlot._addTime = t;
			resultPlot.changePhase(previousPhase.getID(),currentPhase.getID());
			// Records the new phase's initial state at relative time 0. It counts as a user time
			// only if t is exactly a requested time.
			resultPlot.recordStep(resultPlot, 0, _times.contains(t));
			// Find next time to compute
			while (t>=nextTime) {
				if (iComputeTime.hasNext()) {
					nextTime = iComputeTime.next();
				} else {
					nextTime = Double.MAX_VALUE;
				}
			}
			// Recomputes the end of the new phase the same way as for the first phase.
			currentMissionTime = Math.nextAfter(t+currentPhase._duration.getValue(),-1.);
			if (currentPhase._nextPhase == null) {
				currentMissionTime = Double.MAX_VALUE;
			}
			if (currentMissionTime > missionTime)
				currentMissionTime = missionTime;
		}
		// Final progress report after leaving the loop.
		ctrl.udpateCurrentTime(t);
	}

	// Property magnitudes
	protected Set<MarkovMagnitude> _magnitudes = null;

	@Override
	public void setMagnitudes(Set<MarkovMagnitude> magnitudes) {
		// Replaces any earlier selection; the LinkedHashSet keeps insertion order and drops
		// duplicates.
		_magnitudes = new LinkedHashSet<MarkovMagnitude>(magnitudes);
	}

	@Override
	public void addMagnitudes(MarkovMagnitude...magnitudes) {
		if (_magnitudes == null) {
			_magnitudes = new LinkedHashSet<MarkovMagnitude>();
		}
		_magnitudes.addAll(Arrays.asList(magnitudes));
	}

	@Override
	public Set<MarkovMagnitude> getMagnitudes() {
		if (_magnitudes == null) 
			return null;
		return Collections.unmodifiableSet(_magnitudes);
	}

	@Override
	public void setMagnitudes(Collection<String> magnitudes) {
		// Unlike the Set overload, this adds to the existing selection. Names must match enum
		// constants exactly, or Enum.valueOf throws IllegalArgumentException.
		if (_magnitudes == null) {
			_magnitudes = new LinkedHashSet<MarkovMagnitude>();
		}
		for (String string : magnitudes) {
			MarkovMagnitude magnitude = AlbiMarkovCompute.MarkovMagnitude.valueOf(string);
			if (magnitude != null)
				_magnitudes.add(magnitude);
		}
	}

	@Override
	public void addMagnitudes(String...magnitudes) {
		if (_magnitudes == null) {
			_magnitudes = new LinkedHashSet<MarkovMagnitude>();
		}
		for (String string : magnitudes) {
			MarkovMagnitude magnitude = AlbiMarkovCompute.MarkovMagnitude.valueOf(string);
			if (magnitude != null)
				_magnitudes.add(magnitude);
		}
	}

	@Override
	public boolean verify() {
		// Store problems go to the same error handler before the base checks run.
		_store.verify(getErrorHandler());
		return super.verify();
	}

	// Plotters
	List<AlbiMarkovListener> _markovListeners = new ArrayList<AlbiMarkovListener>();

	@Override
	public void addMarkovListener(AlbiMarkovListener listener) {
		// Null listeners and listeners already registered (by equals) are ignored.
		if (listener == null)
			return;
		if (!_markovListeners.contains(listener))
			_markovListeners.add(listener);
	}

	@Override
	public void removeMarkovListener(AlbiMarkovListener listener) {
		if (listener == null)
			return;
		_markovListeners.remove(listener);
	}

	@Override
	public boolean run() throws IOException, AlbiStopComputeException {
		// A failed verify aborts only when the handler holds errors; otherwise the run continues.
		if (!verify()) {
			if (getErrorHandler().withError())
				return false;
		}
		if (_addSingularPoints) {
			// Runs before createResults, so the added times are counted in _nbrTime and receive
			// result slots.
			_store.addSingularPoints(_times, _times.first(), _times.last());
		}
		createResults();
		createSystemProperties();
		ControllerMark ctrl = createControllerMark();
		// Fans each step and phase change out to all registered listeners in registration order.
		compute(new AlbiMarkovListener() {
			@Override
			public void recordStep(AlbiMarkovResult currentGraph, double currentTime, boolean isUserTime) {
				for (AlbiMarkovListener ploter : _markovListeners) {
					ploter.recordStep(currentGraph, currentTime, isUserTime);
				}
			}
			@Override
			public void changePhase(int oldPhaseID, int newPhaseID) {
				for (AlbiMarkovListener ploter : _markovListeners) {
					ploter.changePhase(oldPhaseID, newPhaseID);
				}
			}
		}, ctrl);
		return true;
	}

	// Gestion des propriétés

	// Hidden cumulated properties
	MarkProperty _propertySystemPR   = null;
	/**
	 * Hidden store properties backing PR and CFI. Each is set only when a requested magnitude
	 * needs it.
	 */
	MarkProperty _propertySystemCFI  = null;

	/**
	 * Create hidden properties computed by the system.
	 */
	protected void createSystemProperties() {
		MarkProperty props;
		// PR = Proba(System DOWN)
		if (_cptMagnitudes.get(MarkovMagnitude.PR) != null || _cptMagnitudes.get(MarkovMagnitude.UFI) != null) {
			// UFI needs PR as well. An existing property is reused; otherwise one is created with
			// default 0 and value 1 on every unavailable state of every graph.
			props = _store.findProperty(MarkStore.__PROPERTY_FOR_PR);
			if (props == null) {
				props = _store.addProperty(MarkStore.__PROPERTY_FOR_PR, MarkProperty.Type.RESULT, 0.);
				for (MarkGraph graph : _store.getGraphs()) {
					for (MarkState state : graph.getStates()) {
						if (!state.isAvailable()) {
							props.setProperty(graph, state.getID(), new ExpressionConstant(1.));
						}
					}
				}
			}
			_propertySystemPR = props;
		}
		// CFI = Expected cumul state loss(System)
		if (_cptMagnitudes.get(MarkovMagnitude.CFI) != null || _cptMagnitudes.get(MarkovMagnitude.UFI) != null) {
			// Created as a LOSS property with default 1 and value 0 on unavailable states. UFI
			// also needs it.
			props = _store.findProperty(MarkStore.__PROPERTY_FOR_CFI);
			if (props == null) {
				props = _store.addProperty(MarkStore.__PROPERTY_FOR_CFI, MarkProperty.Type.LOSS, 1.);
				for (MarkGraph graph : _store.getGraphs()) {
					for (MarkState state : graph.getStates()) {
						if (!state.isAvailable()) {
							props.setProperty(graph, state.getID(), new ExpressionConstant(0.));
						}
					}
				}
			}
			_propertySystemCFI = props;
		}
	}

	// Resultats

	/** Nombre de magnitudes */
	protected int _nbrMagn;

	/** Nombre d'instants */
	protected int _nbrTime;

	/**
	 * Position of the magnitude index inside the indexes array given to getResult.
	 */
	protected static final int IDX_MAGNITUDE   = 1;

	protected void setResult(int idxMagn, int idxTime, double value) {
		// Results are stored one row per magnitude of _nbrTime cells. With 3 times, magnitude 1 at
		// time 2 is cell 5.
		_results[idxMagn*_nbrTime+idxTime].setValue(value);
	}

	protected ResultMagn getResult(int idxMagn, int idxTime) {
		return _results[idxMagn*_nbrTime+idxTime];
	}

	@Override
	protected ResultMagn getResult(int[] indexes) {
		return _results[indexes[IDX_MAGNITUDE]*_nbrTime+indexes[IDX_TIME]];
	}

	protected void createResults() {
		// Rows follow the fixed order PR, UFI, CFI, whatever the set's order; {CFI, PR} gives PR 0
		// and CFI 1. With no selection, the previous mapping is kept.
		if (_magnitudes != null) {
			_cptMagnitudes.clear();
			int idx = 0;
			if (_magnitudes.contains(MarkovMagnitude.PR)) 
				_cptMagnitudes.put(MarkovMagnitude.PR,idx++);
			if (_magnitudes.contains(MarkovMagnitude.UFI)) 
				_cptMagnitudes.put(MarkovMagnitude.UFI,idx++);
			if (_magnitudes.contains(MarkovMagnitude.CFI)) 
				_cptMagnitudes.put(MarkovMagnitude.CFI,idx++);
			// Ajouter ici
		}
		_nbrMagn = _cptMagnitudes.size();
		_nbrTime = _times.size();
		_resultMask = 0;
		_results = new ResultMagn[_nbrTime*_nbrMagn];
		// Every cell gets its own ResultMagn, since setResult writes into it.
		for (int i=_results.length-1; i>=0; i--) {
			_results[i] = new ResultMagn();
		}
	}

	/** indice magn -> position dans results */
	protected LinkedHashMap<AlbiMarkovCompute.MarkovMagnitude,Integer> _cptMagnitudes = new LinkedHashMap<AlbiMarkovCompute.MarkovMagnitude,Integer>();

	/**
	 * Iterates magnitudes in selection order, mapping each to its result row. Every selected
	 * magnitude must have an entry in _cptMagnitudes, so it is built after createResults.
	 */
	protected class ForeachMagnitude implements Foreachable {
		MarkovMagnitude[] _amagns;
		int[]             _aimagns;
		int               _cursor;

		ForeachMagnitude() {
			_amagns = new MarkovMagnitude[_magnitudes.size()];
			_aimagns = new int[_magnitudes.size()];
			int idx = 0;
			for (MarkovMagnitude magnitude : _magnitudes) {
				_amagns[idx] = magnitude;
				_aimagns[idx] = _cptMagnitudes.get(magnitude);
				idx++;
			}
		}

		@Override
		public String getKey() {
			return "Magnitude";
		}

		@Override
		public Object getParamAt(int idx) {
			return _amagns[idx];
		}

		@Override
		public int size() {
			return _amagns.length;
		}

		@Override
		public void first(int[] indexes) {
			_cursor = 0;
			indexes[IDX_MAGNITUDE] = _aimagns[_cursor];
		}

		@Override
		public void next(int[] indexes) {
			_cursor++;
			if (_cursor < _aimagns.length) {
				indexes[IDX_MAGNITUDE] = _aimagns[_cursor];
			} else {
				// -1 tells the caller that iteration has finished.
				indexes[IDX_MAGNITUDE] = -1;
			}
		}
	}

	@Override
	protected Foreachable createForeachable(String key) {
		if (key.equals("Magnitude")) {
			return new ForeachMagnitude();
		}
		return super.createForeachable(key);
	}

	@Override
	protected ArrayList<String> verifyOrders(List<String> orders) {
		ArrayList<String> worders = null;
		boolean fTime = false;
		boolean fMagn = false;
		for (String order : orders) {
			if (order.equals("Magnitude")) {
				if (fMagn)
					return null;
				fMagn = true;
			} else if (order.equals("Time")) {
				if (fTime)
					return null;
				fTime = true;
			} else {
				return null;
			}
		}
		worders = new ArrayList<String>(orders);
		if (!fMagn)
			worders.add("Magnitude");
		if (!fTime)
			worders.add("Time");
		return worders;
	}

	@Override
	protected ArrayList<String> defineOrders() {
		ArrayList<String> worders = new ArrayList<String>();
		worders.add("Magnitude");
		worders.add("Time");
		return worders;
	}

	@Override
	protected int getQuantiles() {
		return 10;
	}
}
