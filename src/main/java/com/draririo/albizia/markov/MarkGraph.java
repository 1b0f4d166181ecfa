/*
 * Holds a Markov graph as a list of states stored at slot ID-1 plus a list of transitions, and
 * computes how probability spreads over the states through time. verify must succeed first: it
 * rejects gaps in the state list, sizes the result arrays, turns each transition value into a
 * probability (immediate source) or a rate, and finds the largest total outgoing rate. initialise
 * then loads the starting probabilities. compute advances them over a time span in steps, flushes
 * immediate states, sums sojourn times and reports each step to a listener. The getters read the
 * arrays that verify allocates and compute fills.
 */
package com.draririo.albizia.markov;

import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.markov.AlbiMarkovListener;
import com.draririo.albizia.api.markov.AlbiMarkovResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Définition d'un graphe.
 */
public class MarkGraph {
    /** ID.  */
    private int _ID;
    /** Nom.  */
    private String _name;
    /** Liste des etats du modele.  */
    List<MarkState> _states;
    /** Liste des transitions du modele.  */
    List<MarkTrans> _transs;

    /**
     * Probability of each state at slot ID-1, allocated by verify, loaded by initialise and
     * overwritten after every step of compute.
     */
    double[] _computeProba;
    double[] _computeSojournTimes;
    double _duration;
    /**
     * Sums the sojourn times of every compute call since verify last allocated it; initialise does
     * not reset it, and _durationCumuled sums the matching spans.
     */
    double[] _computeSojournTimesCumuled;
    double _durationCumuled;

    /**
     * Stays 0 until verify sets it and bounds every loop over the result arrays, so before verify
     * initialise changes nothing.
     */
    int _nbrStates;
    int _nbrImmediateStates;
    double _maxRate;
    private static final double EPSILON_RELATIF = 1.e-13;

    public MarkGraph(int ID, String name) {
        this(ID, name, -1, -1);
    }
    /**
     * A negative size hint falls back to 16, and a null or empty name becomes Graph plus the ID,
     * e.g. Graph3 for ID 3.
     */
    public MarkGraph(int ID, String name, int nbrState, int nbrTrans) {
        _ID = ID;
        if (name == null || (name.length() == 0)) {
            name = "Graph" + _ID;
        }
        _name = name;
        if(nbrState < 0) {
            nbrState = 16;
        }
        _states = new ArrayList<MarkState>(nbrState+1);
        if(nbrTrans < 0) {
            nbrTrans = 16;
        }
        _transs = new ArrayList<MarkTrans>(nbrTrans+1);
        _nbrImmediateStates = 0;
        _nbrStates = 0;
        _maxRate = 0.0;
   }

    /** AlbiMarkovResult.getNumber().
     */
    public int getNumber() {
        return _ID;
    }
    /** AlbiMarkovResult.getName().
     */
    public String getName() {
        return _name;
    }
    public int getStateCount() {
        return _nbrStates;
    }
    /**
     * idx is a 1-based state ID: 1 is the first slot, and 0 or anything past the list size throws.
     */
    public String getNameOfState(int idx) {
        if ( idx <=0 || idx > _states.size() ) {
            throw new IllegalArgumentException("ID must included [1,nbrState]");
        }
        else {
            return _states.get(idx - 1).getName();
        }
    }
    /** AlbiMarkovResult.getProbabilityOfState().
     */
    public double getProbabilityOfState(int idx) {
        // The array read here exists only after verify, whose success makes the list size equal
        // the array length.
        if ( idx <=0 || idx > _states.size() ) {
            throw new IllegalArgumentException("ID must included [1,nbrState]");
        }
        else {
            return _computeProba[idx - 1];
        }
    }
    /** AlbiMarkovResult.getSojournTimeOfState().
     */
    public double getSojournTimeOfState(int idx) {
        if ( idx <=0 || idx > _states.size() ) {
            throw new IllegalArgumentException("ID must included [1,nbrState]");
        }
        else {
            return _computeSojournTimes[idx - 1];
        }
    }

    /**
     * Stores the state at slot ID-1, padding gaps with null. Returns false, leaving the graph as
     * it was, when the slot already holds a state; an ID below 1 throws IndexOutOfBoundsException.
     */
    public boolean addState(MarkState state) {
        int idx = state.getID() - 1;
        if (idx < _states.size()) {
            return _states.get(idx) == null && _states.set(idx, state) == null;
        }
        while (_states.size() < idx) {
            _states.add(null);
        }
        _states.add(state);
        return true;
    }
    /**
     * The list itself is returned, so callers see the null placeholders left by gaps until verify
     * has ruled them out.
     */
    public Collection<MarkState> getStates() {
        return _states;
    }
    /**
     * Unlike the getters above, an out-of-range ID gives null instead of throwing, and so does a
     * gap slot.
     */
    public MarkState getStateFromID(int IDState) {
        int idx = IDState - 1;
        if ( idx < 0 || idx >= _states.size() ) {
            return null;
        }
        else {
            return _states.get(idx);
        }
    }

    public boolean addTrans(MarkTrans transition) {
        _transs.add(transition);
        return true;
    }
    public Collection<MarkTrans> getTransitions() {
        return _transs;
    }

    public void setFlag(int value, boolean propag) {
        if (!propag) {
            return;
        }
        Collection<MarkTrans> trs = getTransitions();
        for (MarkTrans trans : trs) {
            trans.getExpression().setFlag(value, propag);
        }
    }
    public void clearValue() {
        Collection<MarkTrans> trs = getTransitions();
        for (MarkTrans trans : trs) {
            trans.getExpression().clearValue();
        }
    }

    /**
     * Resets the cumulated sojourn times and durations each time it succeeds; initialise, compute
     * and the result getters depend on the arrays it allocates.
     */
    public boolean verify(AlbiErrorHandler errorHandler) {
        boolean missingStates = false;
        // Every gap is reported before returning false; the message gives the list index i, so the
        // absent state ID is i+1.
        for (int i = 0; i<_states.size(); i++) {
            if (_states.get(i) == null) {
                errorHandler.addError(new MarkStore.ErrorMarkov("Missing state " + i + " in graph " + _name + "\n"));
                missingStates |= true;
            }
        }
        if (missingStates) {
            return false;
        }
        _nbrStates = _states.size();

        _computeProba = new double[_nbrStates];
        _computeSojournTimes = new double[_nbrStates];
        _computeSojournTimesCumuled = new double[_nbrStates];
        _duration = 0.0;
        _durationCumuled = 0.0;

        _nbrImmediateStates = 0;
        for (int i=0; i<_states.size(); i++) {
            if (_states.get(i)._immediate) {
                _nbrImmediateStates++;
            }
        }
        // A negative rate marks a transition as immediate, and later code selects transitions by
        // the sign of the rate alone. A timed transition with value exactly 0 falls in neither
        // group. A source ID outside [1, state count] makes get throw.
        for (MarkTrans tr: _transs) {
            double value = tr.getExpression().getValue();
            MarkState srcState = _states.get(tr.getSourceID()-1);
            if (srcState.isImmediate()) {
                tr.setProbability(value);
                tr.setRate(-1.);
            }
            else {
                tr.setRate(value);
            }
        }

        // Sums the positive rates per source state and keeps the largest sum. Rates 0.2 and 0.3
        // leaving state 1 and 0.4 leaving state 2 give 0.5 and 0.4, so _maxRate is 0.5. With no
        // timed transition it stays 0.
        _maxRate = 0;
        double[] diagonal = new double[_nbrStates];
        Arrays.fill(diagonal, 0.0);
        for (MarkTrans tr: _transs) {
            double rate = tr.getRate();
            if (rate > 0) {
                diagonal[tr.getSourceID()-1] += rate;
            }
        }
        for (int i=0; i<diagonal.length; i++) {
            if ( diagonal[i] > _maxRate) {
                _maxRate = diagonal[i];
            }
        }

        return true;
    }

    /**
     * With withInitProba false every probability starts at 0. The per-call sojourn times are
     * always reset and the cumulated ones are left alone.
     */
    public void initialise(boolean withInitProba) {
        for (int i=0; i<_nbrStates; i++) {
            if (withInitProba) {
                _computeProba[i] = _states.get(i).getInitialProbability();
            }
            else {
                _computeProba[i] = 0.;
            }
            _computeSojournTimes[i] = 0.;
        }
   }

    /**
     * Repeats passes until no immediate state holds a positive amount. aux snapshots those amounts
     * at the start of a pass, so all transitions from one source use the same amount. Mass
     * arriving in another immediate state moves on in the next pass. Ending depends on each
     * drained source reaching exactly 0.
     */
    private void computeImmediateStates(double[] prb, double[] aux) {
        boolean stop = false;
        while (!stop) {
            int nbr = 0;
            for (int i=0; i<_states.size(); i++) {
                if (_states.get(i)._immediate) {
                    double pr = prb[i];
                    if (pr > 0.0) {
                        nbr++;
                    }
                    aux[i] = pr;
                }
                else {
                    aux[i] = 0.0;
                }
            }
            if (nbr > 0) {
                for (MarkTrans tr: _transs) {
                    if (tr.getRate() < 0) {
                        int idSrc = tr.getSourceID() - 1;
                        if (aux[idSrc] != 0) {
                            double pr = tr.getProbability() * aux[idSrc];
                            // Snaps to 0 when the amount left is within relative 1e-13 of the
                            // amount removed, e.g. 0.3 minus 0.3000000000000001. No tiny positive
                            // remainder is left to keep the loop running.
                            if( DoubleEquals(prb[idSrc], pr)) {
                                prb[idSrc] = 0.0;
                            }
                            else {
                                prb[idSrc] -= pr;
                            }
                            prb[tr.getTargetID()-1] += pr;
                        }
                    }
                }
            }
            else {
                stop = true;
            }
        }
    }

    /**
     * A zero on either side requires the other value to be below ratio in absolute terms.
     * Otherwise the gap is divided by P1: 0.5 and 0.5000000000001 differ by 1e-13, which is 2e-13
     * relative, under a ratio of 1e-12.
     */
    private boolean checkConvergence(double[] P0, double[] P1, double ratio) {
        boolean convergence = true;
        for (int i=0; i<P0.length && convergence; i++) {
            double p0 = P0[i];
            double p1 = P1[i];
            if (p0 == 0) {
                if (p1 != 0) {
                    convergence = p1 < ratio;
                }
            }
            else if (p1 == 0) {
                convergence = p0 < ratio;
            }
            else {
                if (p0 < p1) {
                    convergence =  (p1-p0)/p1 < ratio;
                }
                else{
                    convergence =  (p0-p1)/p1 < ratio;
                }
            }
        }
        return convergence;
    }

    double compute(double time, boolean isUserTime,
                   double dtRatio,double epsilon,
                   AlbiMarkovListener plot, AlbiMarkovResult albiResult) {
        double result = time;

        // Fits a whole number of equal steps into time. With _maxRate 2, dtRatio 1 and time 1.7,
        // dt starts at 0.5, n = ceil(3.4) = 4 and dt becomes 0.425. With _maxRate 0 the division
        // gives infinity for a positive dtRatio, so one step of length time is used.
        double dt = dtRatio/_maxRate;
        if ( dt > time) {
            dt = time;
        }
        else {
            double n = Math.ceil(time/dt);
            dt = time / n;
        }

        // Each rate becomes the chance of leaving along that transition within one step; immediate
        // transitions keep the probability verify gave them.
        for (MarkTrans tr: _transs) {
            if (tr.getRate() > 0) {
                tr.setProbability(tr.getRate()*dt);
            }
        }

        double[] PRB0 = new double[_nbrStates];
        double[] PRB1 = new double[_nbrStates];
        double[] MST0 = new double[_nbrStates];
        double[] MST1 = new double[_nbrStates];
        double[] CVG0 = new double[_nbrStates];
        double[] CVG1 = new double[_nbrStates];
        double[] AUX  = null;
        if (_nbrImmediateStates > 0) {
            AUX  = new double[_nbrStates];
            computeImmediateStates(_computeProba, AUX);
        }

        // PRB holds the running sum of the series, CVG its latest term and MST the sum used for
        // the step average. All three start at the current probabilities, which form term 0.
        System.arraycopy(_computeProba, 0, PRB0, 0, _nbrStates);
        System.arraycopy(_computeProba, 0, CVG0, 0, _nbrStates);
        System.arraycopy(_computeProba, 0, MST0, 0, _nbrStates);

        boolean stop1 = false;
        double t = 0;
        while (!stop1) {
            if ( t>=time) {
                stop1 = true;
                break;
            }
            // Rounding in t can leave the last step short. It is shrunk to end exactly at time,
            // and the step probabilities are recomputed for the new dt.
            if ( t+dt > time ) {
                dt = time - t;
                t = time;
                for (MarkTrans tr: _transs) {
                    if (tr.getRate() > 0) {
                        tr.setProbability(tr.getRate()*dt);
                    }
                }
            }
            else {
                t += dt;
            }
            // Each pass moves the previous term along every timed transition, taking it from the
            // source and adding it to the target, which multiplies by the generator times dt.
            // Dividing by cpt makes term k equal (Q dt)^k p / k!.
            boolean stop2 = false;
            int cpt = 1;
            while (!stop2) {
                Arrays.fill(CVG1, 0.0);
                for (MarkTrans tr: _transs) {
                    if (tr.getRate() > 0) {
                        int idSrc = tr.getSourceID()-1;
                        if (CVG0[idSrc] != 0.0) {
                            double pr = tr.getProbability() * CVG0[idSrc];
                            if( DoubleEquals(CVG1[idSrc], pr)) {
                                CVG1[idSrc] = 0.0;
                            }
                            else {
                                CVG1[idSrc] -= pr;
                            }
                            CVG1[tr.getTargetID()-1] += pr;
                        }
                    }
                }

                // PRB gathers p exp(Q dt). MST adds term k divided by k+1, which makes it the
                // average probability over the step, so dt * MST is the time spent in each state
                // during it.
                for (int idx=0; idx < _nbrStates; idx++) {
                    CVG1[idx] /= cpt;
                    PRB1[idx] = PRB0[idx] + CVG1[idx];
                    MST1[idx] = MST0[idx] + CVG1[idx]/(cpt+1.0);
                }
                stop2 = checkConvergence(PRB0, PRB1, epsilon);
                if (!stop2) {
                    System.arraycopy(PRB1, 0, PRB0, 0, _nbrStates);
                    System.arraycopy(MST1, 0, MST0, 0, _nbrStates);
                    System.arraycopy(CVG1, 0, CVG0, 0, _nbrStates);
                }
                cpt += 1;
            }
            for (int i=0; i<_nbrStates; i++) {
                _computeSojournTimes[i] += dt * MST1[i];
            }

            if (_nbrImmediateStates > 0) {
                computeImmediateStates(PRB1, AUX);
            }

            // When a whole step leaves every probability within epsilon of its start, the chain
            // counts as stationary and the outer loop ends early.
            stop1 = checkConvergence(_computeProba, PRB1, epsilon);
            System.arraycopy(PRB1, 0, _computeProba, 0, _nbrStates);
            System.arraycopy(PRB1, 0, PRB0, 0, _nbrStates);
            System.arraycopy(PRB1, 0, MST0, 0, _nbrStates);
            System.arraycopy(PRB1, 0, CVG0, 0, _nbrStates);
            _duration = t;
            // The final flag is true only on the step that ends exactly at time, and only when
            // isUserTime is set.
            plot.recordStep(albiResult, t, isUserTime && (t == time));
        }
        // stop1 is always true here, so this branch runs when the chain became stationary before
        // time, or when time is 0. Stopping at t = 30 for time 50 adds 20 times each probability
        // to its sojourn time and returns 30.
        if (stop1 && (( t != time) || (time == 0.0))) {
            result = t;
            for (int i=0; i<_nbrStates; i++) {
                _computeSojournTimes[i] += (time - t) * _computeProba[i];
            }
            _duration = t;
            plot.recordStep(albiResult, time, isUserTime);
        }
        _duration = time;

        for (int i=0; i < _nbrStates; i++) {
            _computeSojournTimesCumuled[i] += _computeSojournTimes[i];
        }
        _durationCumuled += time;

        return result;
    }

    /**
     * Values are equal when identical, or when their gap divided by the absolute value of the
     * smaller one is under 1e-13. 1.0 and 1.0+1e-14 are equal. 0 and 1e-300 are not, because
     * dividing by 0 gives infinity.
     */
    private boolean DoubleEquals(double x, double y) {
        double a,diff;
        if ( x < y ) {
            a = Math.abs(x);
            diff = Math.abs(x-y);
        }
        else if (x > y) {
            a = Math.abs(y);
            diff = Math.abs(y-x);
        }
        else {
            return true;
        }
        if (diff/a < EPSILON_RELATIF) {
            return true;
        }
        return false;
    }

    private static final boolean MARKXPR_TEST = false;
}
