/*
 * Abstract registry of a model: nodes as variables, parameters, Markov models and common cause
 * groups, each looked up by name, plus the mission time expression. It also declares loading and
 * saving in the formats listed by Format, importance indexing with the Indexing orderings,
 * conversion of expressions between formats, renaming and copying. Loading the class prints a
 * header to standard output unless the header-suppressing system property is set. The identifier
 * patterns are compiled once and shared by all callers.
 */
package com.draririo.albizia.api;

import com.draririo.albizia.Resources;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Registre des données.
 */
public abstract class AlbiStore implements AlbiData {
  // -- ***************************************************************************
  // -- DEFINITION DE CLASSE
  // -- ***************************************************************************

  public static final String NULL_EVENT_NAME = "'Null@Albizia'";

  public static final String ATTR_UFI_WITHOUT = Resources.NAME + ".UFI.without";

  /**
   * Differs from ATTR_UFI_WITHOUT only in the case of its last word, so the two are distinct keys.
   */
  public static final String PROP_UFI_WITHOUT = Resources.NAME + ".UFI.Without";

  public static int DAG_PARSER_VERSION = 50;

  static {
    // Boolean.getBoolean reads a system property and is true only for the string "true" in any
    // case, so any other value, or none, leaves the header printed.
    if (!Boolean.getBoolean(Resources.PROP_NO_HEADER)) {
      System.out.println(Resources.NAME + " (version 1.4b)");
      System.out.println("    Propriete de ACME. Tous droits reserves.");
    }
  }

  // -- ***************************************************************************
  // -- CACHE FACTORY
  // -- ***************************************************************************

  /**
   * @deprecated Use the AlbiStoreFactory instead
   * @see com.draririo.albizia.api.AlbiStoreFactory
   */
  @Deprecated
  public static AlbiStore createStore() {
    // Goes through the factory, so the new store is registered there under a generated name and
    // may come back wrapped for tracing.
    return AlbiStoreFactory.getInstance().createStore();
  }

  // -- ***************************************************************************
  // -- DEFINITION D'INTERFACE
  // -- ***************************************************************************

  public abstract void addUser(AlbiStoreUser user);

  public abstract void removeUser(AlbiStoreUser user);

  public abstract Map<String, ? extends AlbiNode> getVariables();

  public abstract AlbiNode getVariable(String idx);

  public abstract AlbiParameter getParameter(String idx);

  public abstract Map<String, ? extends AlbiParameter> getParameters();

  public abstract AlbiExpression getExpressionMissionTime();

  public abstract void setTime(double time);

  /**
   * Retourne une chaine de Markov.
   */
  public abstract AlbiMarkov getMarkov(String name);

  public abstract Map<String, ? extends AlbiMarkov> getMarkovs();

  public abstract AlbiCCF getCCF(String name);

  public abstract Map<String, ? extends AlbiCCF> getCCFs();

  /** Assigne une propriete de comportement. */
  public abstract void setProperty(String key, String value);

  /** etablie la liste des evenements relatifs aux CCF. */
  @Deprecated
  public final Collection<AlbiCCF.Event> expandAllCCF(AlbiErrorHandler hError) {
    // Default properties answer every lookup with the caller's default, so the expansion runs with
    // default settings only.
    return expandAllCCF(hError, new AlbiProperties.Default());
  }

  /** etablie la liste des evenements relatifs aux CCF. */
  public abstract Collection<AlbiCCF.Event> expandAllCCF(AlbiErrorHandler hError, AlbiProperties props);

  // -- interface de transfert

  @Deprecated
  public abstract boolean loadFile(Format fmt, File input);

  /** lecture du contenu d'un fichier. */
  public abstract boolean loadFile(Format fmt, File input, AlbiErrorHandler hError);

  public abstract boolean loadStream(Format fmt, Reader input, String name, AlbiErrorHandler hError);

  public abstract boolean loadStream(Format fmt, InputStream input, String name, AlbiErrorHandler hError);

  @Deprecated
  public abstract void saveFile(Format fmt, String output) throws IOException;

  /** ecriture du contenu dans un fichier. */
  public abstract void saveFile(Format fmt, String output, AlbiErrorHandler hError) throws IOException;

  public abstract void save(Format fmt, AlbiErrorHandler hError, Appendable output) throws IOException;

  public abstract void saveStream(Format fmt, AlbiErrorHandler hError, OutputStream output, String name)
      throws IOException;

  // -- FACTEURS D'IMPORTANCE

  public abstract void clearIndex();

  public abstract boolean computeIndex(Indexing op);

  public abstract boolean computeIndex(Indexing op, AlbiControlCompute control);

  public abstract List<? extends AlbiNode> getSortedLeaves();

  public abstract List<? extends AlbiNode> getSortedLeaves(Collection<AlbiNode> subSet);

  public abstract void convertExpression(Reader input, Format inputFormat, Writer output, Format outputFormat, AlbiErrorHandler errorHandler) throws IOException;

  // -- renomme la base
  public abstract void setName(String newName);

  // -- duplique le stock
  public abstract AlbiStore getCopy();

  // -- ***************************************************************************
  // -- ENUMERES
  // -- ***************************************************************************

  public static enum Format {
    // -- format historiques
    ARALIA(true, true, false, false), SIMTREE21(true, true, true, false), OPENPSA(true, true, false, false),

    // -- format d'etude
    OPENPSA_ALBI(true, true, true, false), OPENPSA_AW(true, false, true, true), OPENPSA_AA(true, true, false, false), OPENPSA_XFTA(false, true, false, false),

    // -- format de recherche
    CECILIA_ARB(true, false, false, false), CECILIA_DEF(true, false, false, false), CECILIA_XML(true, false, false, false),

    // -- puis d'autres sociétés
    RAMCO(true, false, true, false), FT9(true, true, true, true), FT10(true, false, true, false), CAFTA(true, false, false, false),

    ITK(true, false, true, false), AIRBUS(true, false, false, false),
    ;

    boolean _read; // lecture
    boolean _write; // ecriture
    boolean _plan; // knowledge sur le plan d'experience
    boolean _position; // knowledge sur la position graphique

    /**
     * Each constant states four capabilities: read, write, knowledge of the experiment plan and
     * knowledge of graphical position; for example OPENPSA_AW is readable but not writable, and
     * OPENPSA_XFTA is writable but not readable.
     */
    Format(boolean read, boolean write, boolean plan, boolean position) {
      _read = read;
      _write = write;
      _plan = plan;
      _position = position;
    }

    public boolean isReadable() {
      return _read;
    }

    public boolean isWritable() {
      return _write;
    }

    public boolean knowPlan() {
      return _plan;
    }

    public boolean knowPosition() {
      return _position;
    }
  }

  public static enum Indexing {
    CURRENT, LEXICOGRAPHIC, ATTRIBUTE_INDEXING, DEPTH_FIRST_SEARCH, DFS, MIY90a, MIY90b, FFK88, BBR97,
  }

  // -- ***************************************************************************
  // -- ACCES
  // -- ***************************************************************************

  public AlbiStore getStore() {
    // Returns the store itself, not a copy.
    return this;
  }

  // -- ***************************************************************************
  // -- PATTERN CACHE
  // -- ***************************************************************************

  static Pattern __PatternIDFull = Pattern.compile("([A-Za-z][A-Za-z0-9_\\-\\.\\^]*)|([`'][^']+')");

  /**
   * The full pattern accepts either a simple identifier or a quoted one, which is a backtick or
   * apostrophe, then one or more characters other than an apostrophe, then a closing apostrophe.
   * Matched as a whole string, "Pump_1.a" fits the first branch, "'Null@Albizia'" fits the second,
   * and "1abc" fits neither, since a simple identifier must start with a letter.
   */
  public static final Pattern getPatternFullID() {
    return __PatternIDFull;
  }

  /**
   * Same as the first branch of the full pattern, so quoted names such as NULL_EVENT_NAME never
   * match it.
   */
  static Pattern __PatternIDSimple = Pattern.compile("[A-Za-z][A-Za-z0-9_\\-\\.\\^]*");

  public static final Pattern getPatternSimpleID() {
    return __PatternIDSimple;
  }
}
