package com.draririo.albizia.api;

import com.draririo.albizia.Resources;

import java.util.Random;
import java.util.Set;
import java.util.SortedSet;

/**
 * Contrat des donnees sur les expressions dans une AlbiStore
 * 
 */
public interface AlbiExpression
{
  // -- ***************************************************************************
  // -- PARAMETRES
  // -- ***************************************************************************

  /** algorithme de calcul des facteurs d'importance. */
  public static final int EXPR_FACTOR_W_W = 1;
  /** algorithme de calcul des facteurs d'importance. */
  public static final int EXPR_FACTOR_W_LBD = 2;
  /** algorithme de calcul des facteurs d'importance. */
  public static final int EXPR_FACTOR_W_LBD_INTERN = 3;
  /** algorithme de calcul des facteurs d'importance : choix optimal. */
  public static final int EXPR_FACTOR_W_AUTO = 100;
  /** algorithme de calcul des facteurs d'importance : par defaut. */
  public static final int EXPR_FACTOR_W_DEFAULT = EXPR_FACTOR_W_AUTO;
  /** propriete de comportement du calcul des facteurs d'importance. */
  public static final String PROP_EXPR_FACTOR_W = Resources.NAME + ".Expr.Factor.W.Algo";

  // -- ***************************************************************************
  // -- VALEUR
  // -- ***************************************************************************

  public double getValue();

  public void setValue(double value);

  public void clearValue();

  /**
   * populate a set of singular points (points where the function has a non continuous
   * derivative). The points are added into the set if and only if not listed.
   */
  public void addSingularPoints(Set<Double> set, double min, double max);

  public void prepareCompute(AlbiStore store, SortedSet<Double> set, AlbiProperties properties);

  public double getUFIValue();

  public double getLbdValue();

  // -- ***************************************************************************
  // -- FLAG pour indexer une zone du graphique
  // -- ***************************************************************************

  public int getFlag();

  /**
   * The setter takes a zone id and a selected state, while getFlag returns a single int for the
   * graph zones.
   */
  public void setFlag(int id, boolean selected);

  // -- ***************************************************************************
  // -- SENSIBILITE
  // -- ***************************************************************************

  public boolean withSensibility();

  /**
   * Randomness comes from the caller's Random, so a seeded generator makes a sensitivity draw
   * repeatable.
   */
  public void playSensibility(Random random, AlbiProperties properties);

  /**
   * Problems are reported into herror; the boolean return gives the overall verdict.
   */
  public boolean verify(AlbiErrorHandler herror, AlbiProperties props);
}
