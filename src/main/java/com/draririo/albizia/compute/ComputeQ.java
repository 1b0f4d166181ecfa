/*
 * Base for computations over named systems. verify resolves the system names to root nodes of the
 * store, gathers their leaves, and checks each leaf distribution and each store parameter
 * expression. When tries are set, it also collects the leaves and parameters that carry a
 * sensibility. Subclasses can then, for each trie, draw new values with prepareTrie, report them
 * to the listeners with displayTrie, and replay them with restoreTrie. Progress and stop requests
 * go through a ControllerQ, which does nothing when no controller is set.
 */
package com.draririo.albizia.compute;

import com.draririo.albizia.api.AlbiComputeQ;
import com.draririo.albizia.api.AlbiControlCompute;
import com.draririo.albizia.api.AlbiExpression;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiParameter;
import com.draririo.albizia.api.AlbiResultHandler;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.api.AlbiTrieListener;
import com.draririo.albizia.store.Node;
import com.draririo.albizia.store.Store;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

public abstract class ComputeQ extends ComputeResult implements AlbiComputeQ {
	protected Store _store;
	protected ComputeQ(AlbiStore store) {
		// The passed AlbiStore must wrap a concrete Store, since it is cast once here.
		_store = (Store) store.getStore();

	}
	/**
	 * Stays null until systems are given. LinkedHashSet keeps the given order and drops duplicate
	 * names, and that order becomes the System index order when results are shown.
	 */
	protected Set<String> _systems = null;
	@Override
	public void setSystems(Set<String> systems) {
		// Copies the caller's set, so later changes to it are not seen here.
		_systems = new LinkedHashSet<String>(systems);
	}
	@Override
	public void addSystems(String ... systems) {
		if (_systems == null)
			_systems = new LinkedHashSet<String>();
		_systems.addAll(Arrays.asList(systems));
	}
	@Override
	public Set<String> getSystems() {
		if (_systems == null)
			return null;
		// Read-only view, or null when no system was ever set.
		return Collections.unmodifiableSet(_systems);
	}
	/** propagate the times really created */
	protected void validateTimes(Set<Double> times, double minTime, double maxTime) {
		// Needs _leaves built by verify; every leaf distribution gets the same times and bounds.
		for (AlbiNode leaf : _leaves) {
			leaf.getDistribution().addSingularPoints(times, minTime, maxTime);
		}
	}
	
	/**
	 * A count above zero turns on the per-trie handling in verify; zero or less leaves it off.
	 */
	protected long _tries = 0;
	@Override
	public void setTries(long tries) {
		_tries = tries;
	}
	@Override
	public long getTries() {
		return _tries;
	}
	protected int _quantiles = 0;
	@Override
	public void setComputeQuantiles(int quantiles) {
		_quantiles = quantiles;
	}
	@Override
	public int getComputeQuantiles() {
		return _quantiles;
	}	
	protected Random _random = null;
	@Override
	public void setRandom(Random rnd) {
		_random = rnd;
	}
	@Override
	public Random getRandom() {
		return _random;
	}
	protected Collection<Node> _roots;
	protected Collection<Node> _leaves;
	protected void createLeaves() {
		if (_roots != null && _roots.size() > 0) {
			_leaves = _store.getExploreLeaves(_roots);
		}
	}
	@Override
	public boolean verify() {
		super.verify();
		// Only _errors decides the return value; the result of the base check is ignored.
		if (_systems == null || _systems.size() == 0) {
			error("MSG_NO_SYSTEM");
		} else {
			_roots = new ArrayList<Node>(_systems.size());
			Map<String, ? extends AlbiNode>variables = _store.getVariables();
			for (String system : _systems) {
				AlbiNode root = variables.get(system);
				// A name that is missing, or bound to another node type, is reported and skipped,
				// so _roots can be shorter than _systems.
				if (root != null && root instanceof Node) {
					_roots.add((Node) root);
				} else {
					error("MSG_UNKOWN_SYSTEM", system);
				}
			}
		}
		if (_tries > 0) {
			// TreeMaps keyed by name make each trie visit items in name order, so a seeded
			// generator gives the same draws to the same items on every run.
			_trieLeaves = new TreeMap<String, Node>();
			_trieParameters = new TreeMap<String, AlbiParameter>();
		}
		createLeaves();
		if (_leaves != null) {
			_store.setFlag(0);
			for(Node leaf : _leaves) {
				AlbiExpression distrib = leaf.getDistribution();
				if (distrib == null) {
					error("MSG_NO_DISTRIBUTION", leaf.getName() );
					// A leaf without distribution is reported and never added to _trieLeaves.
					continue;
				}
				distrib.verify(getErrorHandler(), this);
				if (_tries > 0) {
					distrib.setFlag(1,true);
					if (distrib.withSensibility()) {
						_trieLeaves.put(leaf.getName(),leaf);
					}
				}
			}
			for (AlbiParameter param : _store.getParameters().values()) {
				param.getExpression().verify(getErrorHandler(), this);
				// Parameters are checked only when leaves exist; one is varied per trie when its
				// flag is nonzero and its expression has a sensibility.
				if (_tries > 0 && param.getFlag() != 0 && param.getExpression().withSensibility()) {
					_trieParameters.put(param.getName(), param);
				}
			}
		}
		if (_tries > 0) {
			if (_trieParameters.size()+_trieLeaves.size() == 0) {
				warning("MSG_TRIES_WITHOUT_INCERTITUDE");
			}
			if (_random == null) {
				warning("MSG_TRIES_DEFAULT_RANDOM");
				// A fixed seed of 1 makes runs without a given generator repeatable.
				_random = new Random(1);
			}
		}
		return _errors.isEmpty();
	}
	protected Map<String, Node> _trieLeaves;
	protected Map<String, AlbiParameter> _trieParameters;
	/**
	 * Kept in registration order without duplicates; null is ignored by add and remove.
	 */
	List<AlbiTrieListener> _trieListeners = new ArrayList<AlbiTrieListener>();
	@Override
	public void addTrieListener(AlbiTrieListener listener) {
		if (listener == null)
			return;
		if (!_trieListeners.contains(listener))
			_trieListeners.add(listener);
	}
	@Override
	public void removeTrieListener(AlbiTrieListener listener) {
		if (listener == null)
			return;
		_trieListeners.remove(listener);
	}
	/**
	 * Draws a new value for each varied parameter, then each varied leaf, in name order, and
	 * notifies the store once at the end.
	 */
	protected void prepareTrie(Random random) {
		for (AlbiParameter param : _trieParameters.values()) {
			AlbiExpression expr = param.getExpression();
			expr.clearValue(); // may have stored a sensibility value to not compute it twice
			expr.playSensibility(random, this);
		}
		for (Node leaf : _trieLeaves.values()) {
			AlbiExpression expr = leaf.getDistribution();
			// Unlike parameter expressions, leaf distributions are not cleared first.
			expr.playSensibility(random, this);
		}
		_store.changeParameters();
	}
	protected void displayTrie(long nbr, Object endParam) throws IOException{
		if (_trieListeners.size() == 0) { // optimization
			return;
		}
		Collection<? extends AlbiParameter> parameters = _trieParameters.values();
		Collection<? extends AlbiNode> leaves = _trieLeaves.values();
		// Every listener gets the same collections and sees beginTrie, an optional result display,
		// then endTrie.
		for (AlbiTrieListener listener : _trieListeners) {
			listener.beginTrie(nbr, parameters, leaves);
			AlbiResultHandler resultHandler = listener.getResultHandler();
			if (resultHandler != null) {
				List<String> orders = listener.getResultOrder();
				if (orders == null)
					orders = new ArrayList<String>();
				// true makes the proxy hide sensibility data for this single trie.
				displayResult(resultHandler, orders, true);
			}
			listener.endTrie(nbr, endParam);
		}
	}
	protected void restoreTrie() {
		for (AlbiParameter param : _trieParameters.values()) {
			// Replays playSensibility with a null generator on the same items, then notifies the
			// store again.
			param.getExpression().playSensibility(null, this);
		}
		for (Node leaf : _trieLeaves.values()) {
			leaf.getDistribution().playSensibility(null, this);
		}
		_store.changeParameters();
	}
	protected abstract boolean displayResult(final AlbiResultHandler resultHandler, final List<String> orders, boolean forOneTrie) throws IOException; 
	/**
	 * Each treatment is declared once under an integer key with a weight and a maximum, then
	 * advanced by value or by one; requestStop is polled to end early.
	 */
	protected interface ControllerQ {
		void defineTreatment(int key, double weight, double maxValue);
		void udpateTreatment(int key, double curValue);
		void defineTreatment(int key, double weight, int maxValue);
		void incrementTreatment(int key);
		/** @return true to request stop */
		boolean requestStop();
	}
	/** Controller does nothing */ 
	protected static class ControllerQNothing implements ControllerQ {

		@Override
		public void defineTreatment(int key, double weight, double maxValue) {
		}

		@Override
		public void udpateTreatment(int key, double curValue) {
		}

		@Override
		public void defineTreatment(int key, double weight, int maxValue) {
		}

		@Override
		public void incrementTreatment(int key) {
		}

		@Override
		public boolean requestStop() {
			return false;
		}

	}
	/** ControllerQ for Albizia */
	protected static class ControllerQImpl implements ControllerQ {
		AlbiControlCompute _delegate;
		ControllerQImpl(AlbiControlCompute delegate) {
			_delegate = delegate;
		}
		abstract class Treatment {
			int _idx;
			double _weight;
			Treatment(int idx, double weight) {
				_idx = idx;
				_weight = weight;
			}
			abstract double  progress();
		}
		class TreatmentInt extends Treatment {
			int _maxValue; // a real divider
			int _curValue;
			int _stpValue; // divider chunk
			TreatmentInt(int idx, double weight, int maxValue) { 
				super(idx,weight);
				_maxValue = maxValue; 
				// Reports happen every hundredth of the maximum, but at least every step: a
				// maximum of 250 gives a step of 2, so reports come at 2, 4, 6 and so on.
				_stpValue = Math.max(1,_maxValue/100); 
				_curValue = 0;
			}
			double progress() { return (_curValue/(double)_maxValue)*_weight; }
			void incValue() {
				play(++_curValue);
			}
			void play(int curValue) {
				_curValue = curValue;
				if (_curValue % _stpValue == 0) {
					updateProgress();
				}
			}
		}
		class TreatmentFlt extends Treatment {
			double _maxValue; // a real divider
			double _curValue;
			double _stpValue; // divider chunk
			double _limValue;
			TreatmentFlt(int idx, double weight, double maxValue) { 
				super(idx,weight);
				_idx = idx;
				_weight = weight;
				_maxValue = maxValue; 
				// For a maximum of 500 the step is 5, so the first report comes at 5; a report at
				// 12 moves the next threshold to 17, and the threshold is capped at the maximum.
				_stpValue = Math.max(1.0,_maxValue/100.0); 
				_limValue = Math.min(_stpValue, _maxValue);
				_curValue = 0;
			}
			void play(double curValue) {
				_curValue = curValue;
				if (_curValue >= _limValue) {
					_limValue = _curValue+_stpValue;
					if (_limValue > _maxValue) {
						_limValue = _maxValue;
					}
					updateProgress();
				}
			}
			double progress() { return _weight*(_curValue/_maxValue); }
		}
		/**
		 * Overall progress sums weight times completed fraction over all treatments, including
		 * unstarted ones.
		 */
		ArrayList<Treatment> _list = new ArrayList<Treatment>();
		/**
		 * The last treatment used; repeated calls for the same key skip the search.
		 */
		Treatment _current = null;
		@Override
		public void defineTreatment(int key, double weight, double maxValue) {
			Treatment treat = new TreatmentFlt(key,weight,maxValue);
			for (int i = _list.size()-1; i >= 0; i--) {
				if (_list.get(i)._idx == key) {
					// With assertions off, a duplicate key is ignored and the first treatment is
					// kept.
					assert(false);
					return;
				}
			}
			if (_list.size() == 0)
				_current = treat;
			_list.add(treat);
		}
		@Override
		public void udpateTreatment(int key, double curValue) {
			// Searches from the newest treatment. The key must name one defined with a double
			// maximum, because current is cast to TreatmentFlt.
			if (_current._idx != key) {
				for (int i = _list.size()-1; i >= 0; i--) {
					if (_list.get(i)._idx == key) {
						_current = _list.get(i);
						break;
					}
				}
			}
			((TreatmentFlt)_current).play(curValue);
		}
		@Override
		public void defineTreatment(int key, double weight, int maxValue) {
			Treatment treat = new TreatmentInt(key,weight,maxValue);
			for (int i = _list.size()-1; i >= 0; i--) {
				if (_list.get(i)._idx == key) {
					assert(false);
					return;
				}
			}
			if (_list.size() == 0)
				_current = treat;
			_list.add(treat);
		}
		@Override
		public void incrementTreatment(int key) {
			// Here the key must name a treatment defined with an int maximum, because current is
			// cast to TreatmentInt.
			if (_current._idx != key) {
				for (int i = _list.size()-1; i >= 0; i--) {
					if (_list.get(i)._idx == key) {
						_current = _list.get(i);
						break;
					}
				}
			}
			((TreatmentInt)_current).incValue();
		}
		private void updateProgress() {
			double curProgress = 0;
			for (Treatment treat : _list) {
				curProgress += treat.progress();
			}
			_delegate.updateProgress(curProgress);
		}
		@Override
		public boolean requestStop() {
			return _delegate.requestStop();
		}
	}
	protected ControllerQ createControllerQ() {
		// Without a controller the no-op never asks to stop; otherwise progress is started before
		// the wrapper is returned.
		if (_controller == null)
			return new ControllerQNothing();
		ControllerQImpl result =  new ControllerQImpl(_controller);
		_controller.startProgress();
		return result;
	}
}
