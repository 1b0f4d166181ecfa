/*
 * The contract for a BDD-based evaluator over an AlbiStore. It takes properties and a stop or
 * progress controller, builds diagrams with computeBDD or computePBDD, and then computes
 * probabilities, importance values and formula text from AlbiNode inputs. Any compute method may
 * end early with AlbiStopComputeException.
 */
package com.draririo.albizia.api;

import com.draririo.albizia.Resources;

import java.io.IOException;
import java.util.List;
import java.util.Set;

public interface AlbiBDD
{

  /**
   * The property key is built from Resources.NAME plus a fixed suffix, so it follows any change to
   * that name.
   */
  static String PROP_WCUTS_ARP4761A = Resources.NAME + ".wcuts.ARP4761A";
  
  void defineProperties(AlbiProperties newProperties);

  AlbiProperties getProperties();
  
  void setProperty(String name, String value);
  
  void setControlCompute(AlbiControlCompute ct);
  
  /**
   * The cacheOp argument supplies the result cache for this call; the codes it uses are in
   * AlbiBDDCacheOperation.
   */
  double computeMIF(AlbiNode publicEvent, AlbiNode node, AlbiBDDCacheOperation cacheOp) throws AlbiStopComputeException;

  double computePrAnd(AlbiNode f, AlbiNode g) throws AlbiStopComputeException;
  
  double computePrAnd(AlbiNode f, List<AlbiNode> gs, List<Boolean> isPr) throws AlbiStopComputeException;
  
  double computeFrAnd(AlbiNode f, List<AlbiNode> gs, List<Boolean> isFr) throws AlbiStopComputeException;
  
  double computeCPr(AlbiNode publicEvent, AlbiNode node, boolean isValToSet) throws AlbiStopComputeException;
  
  double computePr(AlbiNode publicEvent) throws AlbiStopComputeException;
  
  double computeUFI(AlbiNode f, AlbiBDDCacheOperation cacheOp) throws AlbiStopComputeException;
  
  /**
   * Only the assertions named in the set are built; the method returns nothing, so results are
   * read later through the other compute methods.
   */
  void computeBDD(Set<String> assertsName) throws AlbiStopComputeException;

  void computePBDD(Set<String> assertsName, short order) throws AlbiStopComputeException;
  
  void dispose();
  
  AlbiStore getStore();

  AlbiBDD getBDD();
  
  AlbiBDDManager getBDDManager();
  
  int getBDDSize(AlbiNode node);
  
  /**
   * The formula text is written to the Appendable, which is why IOException can escape alongside
   * the stop exception.
   */
  void constructPrFormulae(AlbiNode node, Appendable out) throws IOException, AlbiStopComputeException;
}
