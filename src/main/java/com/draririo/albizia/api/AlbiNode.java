/*
 * Abstract node of a store graph: each node reports whether it is a root, a leaf or a house event,
 * along with its formula Type, distribution, parents, children and an index. A gate is derived as
 * any node that is neither root nor leaf. A shared comparator orders nodes by the absolute value
 * of their index, so a negative index sorts like its positive counterpart.
 */
package com.draririo.albizia.api;

import java.util.Comparator;
import java.util.List;

/**
 * Contrat des donnees sur les noeuds d'une AlbiStore.
 */
public abstract class AlbiNode implements AlbiData
{
  // -- ***************************************************************************
  // -- DEFINITION DE CLASSE
  // -- ***************************************************************************

  public static final String ATTR_ATLEAST = "'AtLeast@Albizia'";
  /**
   * Both attribute names are wrapped in apostrophes, so they match the quoted branch of
   * AlbiStore's full identifier pattern and not the simple one.
   */
  public static final String ATTR_ATMOST = "'AtMost@Albizia'";

  /**
   * Each formula type carries a symbol for the DAG format and a name for the XML format; XOR and
   * CARDINALITY share the DAG symbol "#", so only their XML names tell them apart.
   */
  public static enum Type
  {
    /**************************************
     * Type FORMULA
     **************************************/
    // low level formula
    VAR("", ""), //
    TRUE("1", "true"), //
    FALSE("0", "false"), //
    AND("&", "and"), //
    OR("|", "or"), //
    IFF("=", "iff"), //
    XOR("#", "xor"), //
    CARDINALITY("#", "cardinality"), //
    ATLEAST("@", "atleast"), //
    NOT("-", "not"), //
    NAND("", "nand"), //
    NOR("", "nor"), //
    IMPLY("=>", "imply"), //
    ITE("?", "ite"), // ITE, if then else
    EXISTS("exists", "exists"), //
    FORALL("forall", "forall"), //
    COFACTOR("cofactor", "cofactor"), //
    ;

    // les identifiants par format
    String _IDDag;
    String _IDXml;

    Type(String Dag, String Xml)
    {
      _IDDag = Dag;
      _IDXml = Xml;
    }

    public String ToStringDag() { return _IDDag; }

    public String ToStringXml() { return _IDXml; }
  }

  // -- ***************************************************************************
  // -- DEFINITION D'INTERFACE
  // -- ***************************************************************************

  public abstract boolean isRoot();

  public abstract boolean isLeaf();

  public abstract boolean isHouseEvent();

  /**
   * A node flagged as root or leaf is never a gate, whatever its Type.
   */
  public boolean isGate() { return !isRoot() && !isLeaf(); }

  // -- FLAG pour indexer une zone du graphique
  @Override
  public abstract int getFlag();

  @Override
  public abstract void setFlag(int id);

  public abstract Type getType();

  public abstract AlbiExpression getDistribution();

  public abstract List<? extends AlbiNode> getParents();

  public abstract List<String> getParentsNames();

  public abstract int getParentsNumber();

  public abstract List<? extends AlbiNode> getChildren();

  public abstract List<String> getChildrenNames();

  public abstract int getChildrenNumber();

  public abstract int getIndice();

  /**
   * Stateless, and shared by every caller of getComparatorWithIndice. Indices -3 and 2 give 3 - 2
   * = 1, so the node at -3 sorts after the node at 2, and indices 4 and -4 compare equal.
   */
  private static Comparator<AlbiNode> __COMPARATOR = new Comparator<AlbiNode>()
  {
    @Override
    public int compare(AlbiNode o1, AlbiNode o2)
    {
      int i1 = o1.getIndice();
      int i2 = o2.getIndice();

      if (i1 < 0) i1 *= -1;
      if (i2 < 0) i2 *= -1;

      return i1 - i2;
    }
  };

  public static Comparator<AlbiNode> getComparatorWithIndice()
  {
    return __COMPARATOR;
  }
}
