/*
 * Holds value-weighted transitions from the states of one graph to the states of another and
 * pushes a probability vector across them. checkTransitions validates the transitions against both
 * graphs before compute relies on their IDs.
 */
package com.draririo.albizia.markov;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MarkMatrix {
   /** ID.  */
    private int _ID;
    /** Nom.  */
    private String _name;
    /** Liste des transitions du modele.  */
    private List<MarkTrans> _transs;

    public MarkMatrix(int ID, String name) {
        this(ID, name, -1);
    }
    /**
     * A negative size hint means 16, and a null or empty name becomes Matrix plus the ID.
     */
    public MarkMatrix(int ID, String name, int nbrTrans) {
        _ID = ID;
        if (name == null || (name.length() == 0)) {
            name = "Matrix" + _ID;
        }
        _name = name;
        if(nbrTrans < 0) {
            nbrTrans = 16;
        }
        _transs = new ArrayList<MarkTrans>(nbrTrans+1);
    }

    public int getID() {
        return _ID;
    }
    public String getName() {
        return _name;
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
     * Fails on a gap in src, a null transition, a source ID that is not a src state or a target
     * absent from dst. The values leaving each src state must sum to exactly 1.0, so a src state
     * with no transition fails with sum 0.
     */
    public boolean checkTransitions(MarkGraph src, MarkGraph dst) {
        Map<Integer,Double> probasFromSrcStates = new HashMap<Integer,Double>();
        for (MarkState state: src.getStates()) {
            if (state == null) {
                return false;
            }
            probasFromSrcStates.put(state.getID(), 0.0);
        }
        for (MarkTrans tr: _transs) {
            if (tr == null) {
                return false;
            }
            if (!probasFromSrcStates.containsKey(tr.getSourceID())) {
                return false;
            }
            if (dst.getStateFromID(tr.getTargetID()) == null) {
                return false;
            }
            double pr = probasFromSrcStates.get(tr.getSourceID());
            pr += tr.getExpression().getValue();
            probasFromSrcStates.put(tr.getSourceID(),pr);
        }
        for (double pr: probasFromSrcStates.values()) {
            if (pr != 1.) {
                return false;
            }
        }
        return true;
  }
    /**
     * Adds into dstProba without clearing it, so the caller supplies zeros. A source probability
     * of 0.4 with value 0.5 adds 0.2 to the target. Both IDs are 1-based.
     */
    public void compute(double[] srcProba, double[] dstProba) {
        for (MarkTrans tr: _transs) {
            int idxSrc = tr.getSourceID()-1;
            int idxDst = tr.getTargetID()-1;
            double pr = tr.getExpression().getValue();
            dstProba[idxDst] += srcProba[idxSrc]*pr;
        }
    }
}
