/*
 * A common-cause failure group. It has a model type, per-level factors, distribution expressions
 * keyed by kind, and member nodes. The enums map between model constants and their text ids, and
 * the static constants name the attribute key and the integer choices for the BFR algorithm.
 */
package com.draririo.albizia.api;

import com.draririo.albizia.Resources;

import java.util.Collection;
import java.util.Map;

public abstract class AlbiCCF implements AlbiData
{

  /**
   * Each constant carries the text id used by fromID.
   */
  public static enum Type { BETA("beta-factor"), BETAMod("beta-factor-mod"),
    MGL("MGL"),    ALPHA("alpha-factor"), ALPHAStaggered("alpha-factor-staggered-testing"),
    PHI("phi-factor"),
    BFR("BFR"), SHOCKMODEL("shock-model");
    
    private String _id;
    
    public String getID() { return _id; }
    
    Type(String id)
    {
      _id = id;
    }
    
    /**
     * A linear, case-sensitive search by id; an unknown or null id returns null instead of
     * throwing, so callers must check the result.
     */
    public static Type fromID(String id)
    {
      Type[] values = values();
      for (int i = 0; i < values.length; i++)
        if (values[i]._id.equals(id)) return values[i];
      return null;
    }
  }
  
  /**
   * An event produced by a group, which gives access to its source group and the nodes that depend
   * on it.
   */
  public interface Event
  {
    String getName();
    
    boolean withoutOtherEvent();
    
    AlbiCCF getCCFSource();
    
    public Collection<? extends AlbiNode> dependantNodes();
    
  }

  public static enum TypeOfDistribution {DEFAULT, LETHAL, NONLETHAL;
    public String getDisplayKey() { return _displayKey; }
    /**
     * Set per constant to the lower-cased name, for example NONLETHAL gives "nonlethal".
     */
    String _displayKey = toString().toLowerCase();
  };
  
  public abstract Type getModel();
  

  public abstract int getModelLastLevelFactor();
  public abstract AlbiExpression getModelFactor(int degreeCapacite);
  public abstract Map<Integer, ? extends AlbiExpression> getModelFactors();
  
  /**
   * Kept for older callers; it simply delegates to the DEFAULT distribution.
   */
  @Deprecated
  public final AlbiExpression getDistribution()
  {
    return getDistribution(TypeOfDistribution.DEFAULT);
  }
  public abstract AlbiExpression getDistribution(TypeOfDistribution type);
  
  public abstract Collection<AlbiNode> getMembers(); 
  

  
  
  public static final String DAG_ATTR_CCF   = "ccf";
  

  /**
   * Integer choices numbered 1 to 3; the property key below is built from Resources.NAME.
   */
  public static final int BFR_ALGO_1_DEFINE = 1;
  public static final int BFR_ALGO_2_NUCLEAR_CONCAT = 2;
  public static final int BFR_ALGO_3_NUCLEAR_OR = 3;

  public static final String PROP_BFR_ALGO = Resources.NAME + ".BFR.Algo";
  
}
