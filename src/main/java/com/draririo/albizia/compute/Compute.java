package com.draririo.albizia.compute;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiCompute;
import com.draririo.albizia.api.AlbiControlCompute;
import com.draririo.albizia.api.AlbiErrorDefault;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiProperties;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Cette classe gère les données de calcul communes à tous les types de calcul.
 */
public abstract class Compute implements AlbiCompute, AlbiProperties {
    
    /** Propriétés de calcul. */
	AlbiProperties.DecodeProperties _propsManager = new AlbiProperties.DecodeProperties();

	public void setProperty(String key, String value) {
		_propsManager.setProperty(key, value);
	}
	
	public boolean getBooleanProperty(String key, boolean defaultValue) {
		return _propsManager.getBooleanProperty(key, defaultValue);
	}
	
	public int getIntegerProperty(String key, int defaultValue) {
		return _propsManager.getIntegerProperty(key, defaultValue);
	}
	
	public double getDoubleProperty(String key, double defaultValue) {
		return _propsManager.getDoubleProperty(key, defaultValue);
	}
	
    /** Temps de calcul. */
    protected TreeSet<Double> _times = null;

    public void setTimes(Set<Double> times) {
    	// Copies the times into a TreeSet, so they end up sorted ascending and duplicates are
    	// dropped. A null set throws here.
    	_times = new TreeSet<Double>(times);
    }
    
    public void addTimes(Double ... times) {
    	if (_times == null) {
    		// Created on first use so that times can be added without an earlier setTimes call.
    		_times = new TreeSet<Double>();
    	}
    	_times.addAll(Arrays.asList(times));
    }

	public SortedSet<Double> getTimes() {
		// Null means no time was ever given, which verify reports as MSG_NO_TIME. Otherwise the
		// caller gets a read-only view.
		if (_times == null) {
			return null;
		}
		return Collections.unmodifiableSortedSet(_times);
	}

    /** Ajout sur singularités. */
    protected boolean _addSingularPoints = false;
    
    /**
     * Ajoute ou non des résultats pour des temps associés à une non dérivabilité.
     * Les mesures avant et après la discontinuité sont ajoutées comme temps
     * supplémentaires pour le calcul.
     * @param addSingularPoints si <code>true</code> des point de discontinuités
     * sont ajoutés.
     */
    public void setAddSingularPoints(boolean addSingularPoints) {
    	_addSingularPoints = addSingularPoints;
    }
    
    /**
     * Indique si les résultats sont ajoutés pour des temps associés à une
     * non dérivabilité.
     *
     * @return si <code>true</code> des point de discontinuités sont ajoutés.
     */
    public boolean isAddSingularPoints() {
    	return _addSingularPoints;
    }

	/** Gestionnaire d'erreur. */
    protected AlbiErrorHandler _errors = new AlbiErrorHandler();
    
    /**
     * Error entry tagged with the location label "<compute>". The one-argument constructor always
     * creates an error, not a warning.
     */
    protected static class ErrorCompute extends AlbiErrorDefault {
    	
    	public ErrorCompute(String msg) {
    		this(msg, true);
    	}

    	public ErrorCompute(String msg, boolean isError) {
    		super(msg, isError);
    	}

		/*
		 * (non-Javadoc)
		 * @see com.draririo.albizia.api.AlbiErrorDefault#getCurrent()
		 */
		@Override
		public String getCurrent() {
			return "<compute>";
		}
    }
    
    protected void error(String key, Object... params) {
    	String msg = Resources.formatMsg(key, params);
		// The true flag records an error, while warning passes false for the same message lookup.
		_errors.addError(new ErrorCompute(msg, true));
    }

    protected void warning(String key, Object... params) {
    	String msg = Resources.formatMsg(key, params);
		_errors.addError(new ErrorCompute(msg, false));
    }
    
    /**
     * Obtient le gestionnaire d'erreur.
     * Le gestionaire d'erreurs peut être utilisé soit après la vérification
     * (méthode <code>verify</code> soit lors du calcul.
     *
     * @return un gestionaire d'erreurs.
     */
    public AlbiErrorHandler getErrorHandler() {
    	return _errors;
    }
    
    /** Contrôle du calcul. */
    protected AlbiControlCompute _controller = null;

	public void setControlCompute(AlbiControlCompute ctrl) {
		_controller = ctrl;
	}
    
	public boolean verify() {
		if ( (_times == null) || (_times.isEmpty()) ) {
			error("MSG_NO_TIME");
		} else {
			// Since _times is sorted, checking the first value is enough to reject any negative
			// time.
			if (_times.first().doubleValue() < 0d) {
				error("MSG_TIME_NEG", _times.first());
			}
		}
		// The result is true only when the handler holds no entry at all, including entries added
		// before this call.
		return _errors.isEmpty();
	}

}
