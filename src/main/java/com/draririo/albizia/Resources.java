package com.draririo.albizia;

import java.text.MessageFormat;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

/**
 * Management of resourcesBunchKeys.<br>
 * To add a new message :<br>
 * 1-And the label of the key, starting with a MESSAGE_ in english<br>
 * 2-Add in file Messages.properties, for this MESSAGE_X the texte in English<br>
 * 3-Add in file Messages_fr_FR.properties, for this MESSAGE_X the texte in
 * French<br>
 */

final public class Resources {

	/** Last segment of the package name. */
	static String getPackageName() {
		// For "com.draririo.albizia" the last dot is at index 9, so the result is "albizia".
		String result = Resources.class.getPackage().getName();
		int pos = result.lastIndexOf('.');
		// A name with no dot gives pos -1 and is returned whole; a valid package name never starts
		// with a dot, so pos 0 does not occur.
		if (pos > 0) {
			return result.substring(pos + 1);
		}
		return result;
	}

	/**
	 * NAME comes from a method call and is not a compile-time constant. LOGGER and every PROP_ key
	 * below are built from it, so they must stay declared after this line, where static
	 * initialization has already set it.
	 */
	public final static String NAME = getPackageName();

	/**
	 * VERSION is a compile-time constant, so other classes copy its value in when they compile.
	 * Changing it needs a rebuild of those classes too.
	 */
	public final static String VERSION = "1.4b"; //$NON-NLS-1$

	/**
	 * DEBUG is a compile-time constant false, so `if (DEBUG)` blocks in callers are dropped at
	 * compile time. Turning it on needs those callers recompiled.
	 */
	public final static boolean DEBUG = false;

	/**
	 * This is "\n" on Unix-like systems and "\r\n" on Windows, taken from the running JVM.
	 */
	public final static String CR = System.getProperty("line.separator"); //$NON-NLS-1$;

	/**
	 * The logger is named after NAME, e.g. "albizia"; getString and formatMsg report missing keys
	 * and bad patterns here at SEVERE level.
	 */
	public final static Logger LOGGER = Logger.getLogger(NAME);

	/**
	 * The base name "com.draririo.albizia.Messages" selects Messages.properties and its locale
	 * variants. For fr_FR, getBundle tries Messages_fr_FR, then Messages_fr, then the
	 * default-locale chain, then Messages.
	 */
	public final static String BUNDLE = Resources.class.getPackage().getName()
			+ ".Messages"; //$NON-NLS-1$

	/**
	 * Each thread takes this lock once, before its first lookup. Inside it, updateLocale also
	 * takes the class lock, so the lock order is this mutex first, then Resources.class.
	 */
	private static final Object _resMutex = new Object();

	/**
	 * The value starts null in every thread. It is set TRUE once that thread has passed through
	 * _resMutex, and after that getString reads _resBundle without locking.
	 */
	private static ThreadLocal<Boolean> _resInit = new ThreadLocal<Boolean>();

	/**
	 * This stays null until the first updateLocale, whether called directly or through the first
	 * getString.
	 */
	protected static ResourceBundle _resBundle = null;

	/**
	 * A null value means no bundle has been loaded yet, so the next updateLocale always loads one.
	 */
	protected static Locale _lgg = null;

	/**
	 * Update the current locale. <code><tt>
	 * updateLocale(new Locale("en"));
	 * updateLocale(Locale.ENGLISH);
	 * updateLocale(Locale.FRENCH);
	 * </tt></code>
	 * 
	 * @param lgg
	 *            new Locale, or null for the system language
	 */
	public synchronized static void updateLocale(Locale lgg) {
		// Null selects the system language. Only the language is kept, so a country or variant
		// from the environment does not reach the bundle lookup.
		if (lgg == null) {
			// ex: en.FR.UTF-8 => en
			String sysLgg = System.getProperty("user.language");
			// A set user.language of "fr" gives new Locale("fr"), which maps to the Messages_fr*
			// files.
			if (sysLgg != null)
				lgg = new Locale(sysLgg);
			// This is reached only when user.language is unset.
			if (lgg == null)
				lgg = Locale.getDefault();
		}
		// The bundle is reloaded only when the locale really changes; passing an equal Locale
		// keeps the cached bundle.
		if (_lgg == null || !_lgg.equals(lgg)) {
			_lgg = lgg;
			// getBundle throws MissingResourceException when no Messages bundle is on the
			// classpath at all. It is not caught here and goes up to the caller, including the
			// first getString, because that call sits outside its try.
			_resBundle = ResourceBundle.getBundle(BUNDLE, _lgg);
		}
	}

	/** Message for the key, or "[key]" when the key is missing. */
	public static String getString(String key) {
		// This is the fast path: after its first call a thread skips the lock entirely.
		if (_resInit.get() == null) {
			synchronized (_resMutex) {
				// Only the first thread to arrive loads the bundle, with the system language.
				// Later threads find it loaded and keep whatever locale updateLocale last set.
				if (_resBundle == null)
					updateLocale(null);
				// The flag is set even when the bundle was already loaded, so this thread never
				// enters the synchronized block again.
				_resInit.set(Boolean.TRUE);
			}
		}
		try {
			// A null key makes ResourceBundle throw NullPointerException, which this method does
			// not catch.
			return _resBundle.getString(key);
		} catch (MissingResourceException expt) {
			LOGGER.severe("MissingResourceException - " + key);
			// A missing key yields its own name in brackets, e.g. "[MSG_NO_TIME]", so the gap
			// shows in the text instead of throwing.
			return '[' + key + ']';
		}
	}

	/** Message for the key formatted with the given parameters. */
	public static String formatMsg(String key, Object... params) {
		// For a missing key the pattern is "[key]". It has no braces or quotes, so MessageFormat
		// returns it unchanged.
		String format = getString(key);
		try {
			// {0} takes params[0], and a placeholder with no matching param stays as literal text,
			// e.g. "{1}". A single quote starts quoting, so an apostrophe in the properties file
			// must be written ''. The static format uses the JVM default format locale for numbers
			// and dates, not the locale set by updateLocale.
			return MessageFormat.format(format, params);
		} catch (IllegalFormatException exc) {
			LOGGER.severe("IllegalFormatException - " + key + " => " + format);
			// The raw pattern comes back marked, e.g. "Size {0,number}" given the String "abc"
			// returns "Size {0,number}[...]".
			return format + "[...]";
		} catch (IllegalArgumentException iae) {
			// MessageFormat itself throws IllegalArgumentException for unbalanced braces or an
			// argument that does not fit its format type. The log text is the same as in the
			// branch above, so the log does not show which exception occurred.
			LOGGER.severe("IllegalFormatException - " + key + " => " + format);
			return format + "[...]";
		}
	}

	/**
	 * Property names are NAME plus a suffix; here the result is "albizia.encoding".
	 */
	public static final String PROP_ENCODING = NAME + ".encoding";

	public static final String PROP_ENCODING_DEFAULT = "UTF-8";

	// test/xml/test_cafta.xfta,test/xml/test_cafta2.xfta{,..}
	public static final String PROP_XML_XFTA = NAME + ".xml.xfta";

	// Remove the three line "xml version, DOCTYPE and FTREE-ROOT)"
	public static final String PROP_NO_HEADER = NAME + ".noheader";

	// Activate multithread in OrdersProbaSensibiliteBDD.getResultats
	public static final String PROP_BDD_ORDERS_THREAD_ENABLE = NAME
			+ ".bdd.OrdersMultiThreadEnable";

	// Number of worker in OrdersProbaSensibiliteBDD.getResultats
	public static final String PROP_BDD_ORDERS_THREAD_NUMBER = NAME
			+ ".bdd.OrdersMultiThreadNumber";

	// Max queue size of worker in OrdersProbaSensibiliteBDD.getResultats
	public static final String PROP_BDD_ORDERS_THREAD_DEPTH = NAME
			+ ".bdd.OrdersMultiThreadDepth";

	// true by default if value not false(mcs with cache)
	public static final String PROP_BDD_SOP_WITH_CACHE = NAME
			+ ".bdd.SoPWithCache";

	// Sur Multi-Comptages, applique le ZPC
	public static final String PROP_BDD_MCS_ZPC = NAME + ".bdd.MCS.ZPC";

	// Calcul uniquement les opérations (arbre decoupe)
	public static final String PROP_BDD_CTRL_ONLYOPERATION = NAME
			+ ".bdd.ctrl.OnlyOperation";

	public static final String PROP_EXPR_FPT_SPECIFIC = NAME
			+ ".expression.FPTSpecific";

	public static final String PROP_EXPR_FACTOR_SPECIFIC = NAME
			+ ".expression.FactorSpecific";

	public static final String PROP_JUNIT_PERF = NAME + ".junit.Perf";

	public static final String PROP_ALBI_STATISTICS = NAME + ".albi.statistics";

	public static final String PROP_BDDMNG_PROPERTIES = NAME
			+ ".bdd.BDDManagerProperties";

	public static final String PROP_EXPR_EXPDRM_SIMPLIFY = NAME
			+ ".expression.EXPDRMSimplify";

	/** 0: NO, 1: YES in multithread, 2: YES in only thread, default NO */
	public static final String PROP_BDD_OUTOFMEORY_PAUSE = NAME
			+ ".bdd.OutOfMemoryPause";
	
	public static final String PROP_BDD_SIZE_WITH_CACHE = NAME
			+ ".bdd.GetBDDSizeWithCache";

	/** false by default */
	public static final String PROP_BDD_WCUTS_MEAN = NAME
			+ ".bdd.WCutsMean";

	/** false by default */
	public static final String PROP_BDD_WCUTS_MEAN_TIMES = NAME
			+ ".bdd.WCutsMeanTimes";

	/**
	 * From here on, each constant's value is the key looked up in Messages*.properties through
	 * getString or formatMsg. A trailing {n} comment lists the placeholders that callers pass to
	 * formatMsg.
	 */
	public final static String MSG_NO_MAGNITUDE = "MSG_NO_MAGNITUDE";// {0}
																		// {1}

	public final static String MSG_NO_TIME = "MSG_NO_TIME";// {0} {1}

	public final static String MSG_TIME_NEG = "MSG_TIME_NEG";// {0} {1} {2}

	public final static String MSG_NO_SYSTEM = "MSG_NO_SYSTEM";// {0}

	public final static String MSG_UNKOWN_SYSTEM = "MSG_UNKOWN_SYSTEM";// {1} {2}
																		// {3}

	public final static String MSG_NO_COMPONENT = "MSG_NO_COMPONENT";// {0} {1}

	public final static String MSG_UNKOWN_COMPONENT = "MSG_UNKOWN_COMPONENT";// {0}
																				// {1}

	public final static String MSG_BARLOW_PROSCHAN_WITH_LEAF_ONLY = "MSG_BARLOW_PROSCHAN_WITH_LEAF_ONLY";// {0}
																										// {1}

	public final static String MSG_NO_DISTRIBUTION = "MSG_NO_DISTRIBUTION"; // {0}................

	public final static String MSG_ONLY_ONE_MAGNITUDE = "MSG_ONLY_ONE_MAGNITUDE";

	public final static String MSG_ONLY_ONE_SYSTEM = "MSG_ONLY_ONE_SYSTEM";

	public final static String MSG_INTERVAL_INCLUDED = "MSG_INTERVAL_INCLUDED";

	public final static String MSG_TRIES_WITHOUT_INCERTITUDE = "MSG_TRIES_WITHOUT_INCERTITUDE";// {0}
																								// {1}

	public final static String MSG_TRIES_DEFAULT_RANDOM = "MSG_TRIES_DEFAULT_RANDOM";// {0}
																						// {1}

	public final static String MSG_NO_ADD_SINGULAR_POINT_WITH_SCALE_COMPUTE = "MSG_NO_ADD_SINGULAR_POINT_WITH_SCALE_COMPUTE";
	// [ msgComp ] Calcul des points singulers selectionn (temps/donne) mais
	// un des cellules de type scalaire se trouve dans le calcul.

	public final static String MSG_CIRCULAR_DEFINITION = "MSG_CIRCULAR_DEFINITION"; // {0}
																					// -
																					// dfinition
																					// circulaire
																					// !
																					// {1}

	/** "DAG_SYNTAX_ERROR" */
	public final static String DAG_SYNTAX_ERROR = "DAG_SYNTAX_ERROR";// {0}

	/** "Facteur dj dfini: {0}, CCF, {1}({2})" **/
	public final static String CCF_ALREADY_DEFINE = "CCF_ALREADY_DEFINE";

	/** "CCF d'un Facteur {0}, est d'un modle {1} inconnue, CCF, {2}" */
	public final static String CCF_MODEL_UNKNOWN = "CCF_MODEL_UNKNOWN";

	/** "CCF d'un Facteur {0} est vide, CCF, {1}"" **/
	public final static String CCF_ERROR_NOFACTOR = "CCF_ERROR_NOFACTOR";

	/** "Le type de la Distribution est inconnue pour laloi {0}" */
	public final static String CCF_TYPE_OF_DISTRIBUTION_UNKNOWN = "CCF_TYPE_OF_DISTRIBUTION_UNKNOWN";

	/** "La Distribution {0} dans le CCF {1} doit avoir un ELOG" */
	public final static String CCF_BETA_ERROR = "CCF_BETA_ERROR";

	/** "Valeur du Beta {0} Error, CCF, {1}" **/
	public final static String CCF_BETA_ERROR_VALUE = "CCF_BETA_ERROR_VALUE";

	/** "Le BFR: {0} manque une Distribution du modle , CCF, {1}" **/
	public final static String CCF_BFR_ERROR = "CCF_BETA_ERROR";

	/** "Le BFR: Distribution {0} Error, CCF {1}" **/
	public final static String CCF_SHOCK_MODEL_ERROR = "CCF_SHOCK_MODEL_ERROR";

	/** "Le CCF: Valeur de Shock Model  {0}, CCF {1}" **/
	public final static String CCF_SHOCK_MODEL_ERROR_VALUE = "CCF_SHOCK_MODEL_ERROR_VALUE";

	/** "Le BFR: Valeur {0}, CCF {1}" **/
	public final static String CCF_BFR_ERROR_VALUE = "CCF_BETA_ERROR_VALUE";

	/** "Le MGL manque une Distribution du modle dans le {0} lvl, CCF {1}" **/
	public final static String CCF_MGL_ERROR_SIZE = "CCF_MGL_ERROR_SIZE";

	/** "Le MGL diffrent lvl attendu: {0}, trouv: {1}, CCF {2}" **/
	public final static String CCF_MGL_ERROR_LVL1 = "CCF_MGL_ERROR_LVL1";

	/** "Le MGL valeur du {0} lvl doit etre entre 0...1, CCF {1}" **/
	public final static String CCF_MGL_ERROR_VALUE = "CCF_MGL_ERROR_VALUE";

	/** "Le Alpha Factor manque une Distribution du modle, CCF {0}" **/
	public final static String CCF_ALPHA_ERROR_SIZE = "CCF_ALPHA_ERROR_SIZE";

	/** "Le Alpha Factor valeur de la {0}  alpha value, CCF {1}(value must be between 0...1)" **/
	public final static String CCF_ALPHA_ERROR_VALUE = "CCF_ALPHA_ERROR_VALUE";

	/** "Le Alpha Factor diffrent que 1, CCF {0}" **/
	public final static String CCF_ALPHA_ERROR_SUM = "CCF_ALPHA_ERROR_SUM";

	/** "Le Phi Factor manque une Distribution du modle, CCF {0}" **/
	public final static String CCF_PHI_ERROR_SIZE = "CCF_PHI_ERROR_SIZE";

	/** "Le Phi Factor valeur de la {0}  phi value, CCF {1} (value must be between 0...1)" **/
	public final static String CCF_PHI_ERROR_VALUE = "CCF_PHI_ERROR_VALUE";

	/** "Le Phi Factor diffrent que sum Phi n'est pas 1, CCF {0}" **/
	public final static String CCF_PHI_ERROR_SUM = "CCF_PHI_ERROR_SUM";

	/** "group {0}: un composant existe dans 2 groups" **/
	public final static String CCF_EVENT_IN_TWO_SET = "CCF_EVENT_IN_TWO_SET";

	/** "group {0}: melange de types de distribution" **/
	public final static String CCF_DISTRIB_EVENT_NOT_EQUAL = "CCF_DISTRIB_EVENT_NOT_EQUAL";

	/** "No of Sets of CCFGroup {0}, facteur {1} are not compatible" **/
	public final static String CCF_INCOMPATIBLE_NUMBER_FACTOR = "CCF_INCOMPATIBLE_NUMBER_FACTOR";

	/** "No distribution en CCFGroup: {0}" **/
	public final static String CCF_WITHOUT_DISTRIBUTION = "CCF_WITHOUT_DISTRIBUTION";

	/** group {0}: ce composant n'est pas un composant. **/
	public final static String CCF_EVENT_IS_NOT_EVENT = "CCF_EVENT_IS_NOT_EVENT";

	public final static String ATTR_INVALID_VALUE_CHARACTER = "ATTR_INVALID_VALUE_CHARACTER";// {0}
																								// {1}

	/*
	 * *********************************** OPSA
	 *********************************** ************
	 */

	public final static String OPSA_SYNTAX_ERROR = "OPSA_SYNTAX_ERROR";

	public final static String OPSA_PARAM_ALREADY_DEFINE = "OPSA_PARAM_ALREADY_DEFINE";

	public final static String OPSA_PARAM_UNDEFINE = "OPSA_PARAM_UNDEFINE";

	public final static String OPSA_GATE_ALREADY_DEFINE = "OPSA_GATE_ALREADY_DEFINE";

	public final static String OPSA_HEVT_ALREADY_DEFINE = "OPSA_HEVT_ALREADY_DEFINE";

	public final static String OPSA_BEVT_ALREADY_DEFINE = "OPSA_BEVT_ALREADY_DEFINE";

	public final static String OPSA_EVENT_ALREADY_DEFINE = "OPSA_EVENT_ALREADY_DEFINE";

	public final static String OPSA_NAME_NO_ATTRIB = "OPSA_NAME_NO_ATTRIB";

	public final static String OPSA_NAME_NO_VALID = "OPSA_NAME_NO_VALID";

	public final static String OPSA_ELEMENT_UNKNOW = "OPSA_ELEMENT_UNKNOW";

	public final static String OPSA_EVENT_UNKNOW_TYPE = "OPSA_EVENT_UNKNOW_TYPE";

	public final static String OPSA_EVENT_UNKNOW_FORMULA = "OPSA_EVENT_UNKNOW_FORMULA";

	public final static String OPSA_FAULTTREE_ONLY_ONE = "OPSA_FAULTTREE_ONLY_ONE";

	public final static String OPSA_GATE_NO_DEFINE = "OPSA_GATE_NO_DEFINE";

	public final static String OPSA_GATE_CHILDREN = "OPSA_GATE_CHILDREN";

	public final static String OPSA_GATE_ATLEAST_MIN = "OPSA_GATE_ATLEAST_MIN";

	public final static String OPSA_GATE_CARD_MAX = "OPSA_GATE_CARD_MAX";

	public final static String OPSA_GATE_CARD_MIN_MAX = "OPSA_GATE_CARD_MIN_MAX";

	public final static String OPSA_EXPR_CHILDREN = "OPSA_EXPR_CHILDREN";

	public final static String OPSA_EXPR_BUILDIN_ARGS = "OPSA_EXPR_BUILDIN_ARGS";

	public final static String OPSA_EXPR_UNSUPPORTED = "OPSA_EXPR_UNSUPPORTED";

	public final static String OPSA_EXPR_SWITCH_NOCASE = "OPSA_EXPR_SWITCH_NOCASE";

	public final static String OPSA_EXPR_SWITCH_ELSE = "OPSA_EXPR_SWITCH_ELSE";

	public final static String OPSA_EXPR_BUILDIN_UNKNOW = "OPSA_EXPR_BUILDIN_UNKNOW";

	public final static String OPSA_EXPR_EMPIRIC_NBR = "OPSA_EXPR_EMPIRIC_NBR";

	public final static String OPSA_EXPR_EMPIRIC_TIME = "OPSA_EXPR_EMPIRIC_TIME";

	public final static String OPSA_EXPR_EMPIRIC_TIMES = "OPSA_EXPR_EMPIRIC_TIMES";

	public final static String OPSA_EXPR_PREDEFINE_TESTS_NBR = "OPSA_EXPR_PREDEFINE_TESTS_NBR";

	public final static String OPSA_EXPR_PREDEFINE_TESTS_PI = "OPSA_EXPR_PREDEFINE_TESTS_PI";

	/*
	 * *********************************** OPSA EXTENSION
	 *********************************** *
	 */

	public final static String OPSAEXT_MARKOV_ALREADY_DEFINE = "OPSAEXT_MARKOV_ALREADY_DEFINE";

	public final static String OPSAEXT_MARKOV_ID_SOURCE_UNKOWN = "OPSAEXT_MARKOV_ID_SOURCE_UNKOWN";

	public final static String OPSAEXT_MARKOV_ID_TARGET_UNKOWN = "OPSAEXT_MARKOV_ID_TARGET_UNKOWN";

	public final static String OPSAEXT_MARKOV_ID_GRAPH_UNKOWN = "OPSAEXT_MARKOV_ID_GRAPH_UNKOWN";

	public final static String OPSAEXT_MARKOV_ID_MATRIX_UNKOWN = "OPSAEXT_MARKOV_ID_MATRIX_UNKOWN";

	public final static String OPSAEXT_MARKOV_ID_PHASE_UNKOWN = "OPSAEXT_MARKOV_ID_PHASE_UNKOWN";

	public final static String OPSAEXT_MARKOV_PHASE_FIRST_ERROR = "OPSAEXT_MARKOV_PHASE_FIRST_ERROR";

	public final static String OPSAEXT_MARKOV_PHASE_NEXT_ERROR = "OPSAEXT_MARKOV_PHASE_NEXT_ERROR";

	/**
	 * OpsaMgr.checkLinkPass2 - {0} {1} Error - {2} - Event Id already used
	 */
	public final static String OPSAEXT_MARKOV_ID_ALREADY_DEFINE = "OPSAEXT_MARKOV_ID_ALREADY_DEFINE";

	/**
	 * OpsaMgr.checkLinkPass2 - {0} {1} Error - {2} - Property Id already used
	 */
	public final static String OPSAEXT_MARKOV_PROPERTY_ALREADY_DEFINE = "OPSAEXT_MARKOV_PROPERTY_ALREADY_DEFINE";

	/** OpsaMgr - Type de proprit inconnue */
	public final static String OPSAEXT_MARKOV_PROPERTY_UNKNOWN_TYPE = "OPSAEXT_MARKOV_PROPERTY_UNKNOWN_TYPE";

	public final static String OPSAEXT_MARKOV_GRAPH_TRANS_ERROR = "OPSAEXT_MARKOV_GRAPH_TRANS_ERROR";

	public final static String OPSAEXT_MARKOV_GRAPH_STATE_ERROR = "OPSAEXT_MARKOV_GRAPH_STATE_ERROR";

	public final static String OPSAEXT_MARKOV_MATRIX_TRANS_ERROR = "OPSAEXT_MARKOV_MATRIX_TRANS_ERROR";

	public final static String OPSAEXT_MARKOV_UNKNOW = "OPSAEXT_MARKOV_UNKNOW";

	public final static String OPSAEXT_MARKOV_PROPERTY_UNKNOWN = "OPSAEXT_MARKOV_PROPERTY_UNKNOWN";

	/*
	 * ************************************************** OPSA OPSA EXTENSION
	 * FT9 *************************************************
	 */

	/** FT9 {0} : Forbidden Escape Character in the Folder Paths */
	public final static String OPSAEXT_FT9_FORBID_CHAR_FOLDER = "OPSAEXT_FT9_FORBID_CHAR_FOLDER";

	/** FT9 {0} : Forbidden Escape Character in the Plane File Name */
	public final static String OPSAEXT_FT9_FORBID_CHAR_PLANE = "OPSAEXT_FT9_FORBID_CHAR_PLANE";

	/** FT9 GRAPHICAL : Logs Int&Ext must be exported in the same file. */
	public final static String OPSAEXT_FT9_DELEGATE_LOG_EXPORT = "OPSAEXT_FT9_DELEGATE_LOG_EXPORT";

	/** FT9 Length of rectangle TE < 0 : {0} */
	public final static String OPSAEXT_FT9_NEGATIVE_LENGTH = "OPSAEXT_FT9_NEGATIVE_LENGTH";

	/** Graphical Symbol after delegation for leaf {0} */
	public final static String OPSAEXT_FT9_NO_GRAPHIC_SYMBOL = "OPSAEXT_FT9_NO_GRAPHIC_SYMBOL";

	/**
	 * ************************************************** RAMCO
	 ***************************************************
	 */

	/** "RAMCO: Only Constant & Exponential Distribution are allowed {0} {1}" */
	public final static String RAMCO_ERR_TYPE_UNKNOWN_ = "RAMCO_ERR_TYPE_UNKNOWN_";

	/** "RAMCO: All Id must be have a different Code: {0} {1}" */
	public final static String RAMCO_ERR_CODE_SAME_ = "RAMCO_ERR_CODE_SAME_";

	/**
	 * "RAMCO: All Top Events must be defined in a different Codes: {0} {1}"
	 */
	public final static String RAMCO_ERR_CODE_SAME_TOPEVENTS_ = "RAMCO_ERR_CODE_SAME_TOPEVENTS_";

	/** "RAMCO: K of KOFN must be strictly greater than 1: {0} {1}" */
	public final static String RAMCO_ERR_K_OF_KOFN_ = "RAMCO_ERR_K_OF_KOFN_";

	/** "RAMCO: N of degraded System KOFN must be >=2: {0} {1}" */
	public final static String RAMCO_ERR_N_OF_KOFN_ = "RAMCO_ERR_N_OF_KOFN_";

	/** "RAMCO: Subtree with more than 2 sons not supported: {0} {1}" */
	public final static String RAMCO_ERR_SUBTREE_ = "RAMCO_ERR_SUBTREE_";

	/** "RAMCO: No compatible Gates: {0} {1}" */
	public final static String RAMCO_ERR_GATE_INCOMPATIBLE_ = "RAMCO_ERR_GATE_INCOMPATIBLE_";

	/** "RAMCO: No event unknown (not a leaf): {0} {1}" */
	public final static String RAMCO_ERR_EVENT_UNKNOWN_ = "RAMCO_ERR_EVENT_UNKNOWN_";

	/** "RAMCO: No law incompatible: {0} {1}" */
	public final static String RAMCO_ERR_LAW_INCOMPATIBLE_ = "RAMCO_ERR_LAW_INCOMPATIBLE_";

	/** "RAMCO: No law unconverted: {0} {1}" */
	public final static String RAMCO_ERR_LAW_UNCONVERTABLE_ = "RAMCO_ERR_LAW_UNCONVERTABLE_";

	/** "RAMCO: No law parameters: {0} {1} {2} {3}" */
	public final static String RAMCO_ERR_LAW_PARAM_ = "RAMCO_ERR_LAW_PARAM_";

	/** "RAMCO: Id unknown in probability Q : {0} {1}" */
	public final static String RAMCO_ERR_PARAM_Q_ = "RAMCO_ERR_PARAM_Q_";

	/**
	 * ******************************************* SyntaxMarkupFactoryException
	 *******************************************
	 */

	public final static String MXPR_ID_ALREADY_DEFINE = "MXPR_ID_ALREADY_DEFINE";

	public final static String MXPR_ID_UNDEFINE = "MXPR_ID_UNDEFINE";

	public final static String MXPR_NAME_NO_VALID = "MXPR_NAME_NO_VALID";

	public final static String MXPR_VALUE_NO_VALID = "MXPR_VALUE_NO_VALID";

	public final static String MXPR_EXPR_CHILDREN = "MXPR_EXPR_CHILDREN";

	/*
	 * ************************************************** ModelVerifier
	 * **************************************************
	 */

	public final static String EXPR_VERIFY_PARAM_ERROR_SEE_DOC_MF = "EXPR_VERIFY_PARAM_ERROR_SEE_DOC_MF";

	public final static String EXPR_VERIFY_RATE = "EXPR_VERIFY_RATE";

	public final static String EXPR_VERIFY_PRBA = "EXPR_VERIFY_PRBA";

	public final static String EXPR_VERIFY_DATE = "EXPR_VERIFY_DATE";

	public final static String EXPR_VERIFY_BOOL = "EXPR_VERIFY_BOOL";

	public final static String EXPR_VERIFY_FACTOR = "EXPR_VERIFY_FACTOR";

	public final static String EXPR_VERIFY_NOT_NULL = "EXPR_VERIFY_NOT_NULL";

	public final static String EXPR_VERIFY_POSITIVE_STRICT = "EXPR_VERIFY_POSITIVE_STRICT";

	public final static String EXPR_VERIFY_POSITIVE_OR_NULL = "EXPR_VERIFY_POSITIVE_OR_NULL";

	/**
	 * Increasing values
	 */
	public final static String EXPR_VERIFY_POSITIVE_INCREASING = "EXPR_VERIFY_POSITIVE_INCREASING";

	public final static String EXPR_VERIFY_NUMBER_ARGS = "EXPR_VERIFY_NUMBER_ARGS";

	public final static String EXPR_VERIFY_WEB = "EXPR_VERIFY_WEB";

	public final static String EXPR_VERIFY_GPT_PI = "EXPR_VERIFY_GPT_PI";

	public final static String EXPR_VERIFY_TIME_DEPEND = "EXPR_VERIFY_TIME_DEPEND";

	/**
	 * **** Distribution
	 */

	public final static String EXPR_VERIFY_RATEBETA = "EXPR_VERIFY_RATEBETA";

	public final static String EXPR_VERIFY_UNIF = "EXPR_VERIFY_UNIF";

	public final static String EXPR_VERIFY_BETA = "EXPR_VERIFY_BETA";

	/**
	 * ****** Markov ********
	 */

	public final static String EXPR_VERIFY_MARKOV_SUM = "EXPR_VERIFY_MARKOV_SUM";

	public final static String EXPR_VERIFY_MARKOV_STATES = "EXPR_VERIFY_MARKOV_STATES";

	public final static String EXPR_VERIFY_MARKOV_M_N = "EXPR_VERIFY_MARKOV_M_N";

	public final static String EXPR_VERIFY_MARKOV_M_N_LIMIT = "EXPR_VERIFY_MARKOV_M_N_LIMIT";

	public final static String EXPR_VERIFY_FACTOR_LBL = "EXPR_VERIFY_FACTOR_LBL";

	/*
	 * *************************************************** CementTreeModel
	 * ***************************************************
	 */

	public final static String EMPTY_TREE = "EMPTY_TREE"; // La racine de
															// l'arbre est
															// vide

	public final static String ILLEGAL_NODE_NAME = "ILLEGAL_NODE_NAME";// Le
																		// nom
																		// de
																		// la
																		// porte
																		// en
																		// entre
																		// n'est
																		// pas
																		// un
																		// nom
																		// de
																		// porte
																		// accept.

	public final static String ILLEGAL_CHARACTER = "ILLEGAL_CHARACTER";

	/**
	 * ***************************************************** CementTreeOps
	 ******************************************************
	 */

	public final static String FORMAT_ERR_INPUT = "FORMAT_ERR_INPUT";// {0} The
																		// format
																		// of
																		// the
																		// input
																		// file
																		// {1}
																		// is
																		// not
																		// reconized

	public final static String DATABASE_ERR = "DATABASE_ERR";// {0}

	public final static String GATE_WARN_UNKNOWN = "GATE_WARN_UNKNOWN";// {0} The
																		// gate
																		// {1}
																		// is of
																		// unknown
																		// type,
																		// it
																		// has
																		// been
																		// imported
																		// as
																		// an
																		// event.

	public final static String FILE_ERR_NOT_FOUND = "FILE_ERR_NOT_FOUND";// {0}

	/**
	 * ************************************************ lawException
	 ***************************************************
	 */

	public final static String UNKNOWN_LAW = "UNKNOWN_LAW";

	public final static String LAW_ILLEGAL_NUMBER_PARAMETER = "LAW_ILLEGAL_NUMBER_PARAMETER";

	/**
	 * ******************************************************* Factor
	 ******************************************************
	 */

	public final static String EXP_WITH_ATTREXP = "EXP_WITH_EXP";// {0} The
																	// parameter
																	// {1} can
																	// not be an
																	// exported
																	// parameter
																	// because
																	// it is the
																	// attribute
																	// of a
																	// parameter
																	// which is
																	// already
																	// exported

	public final static String EXP_WITH_INFLIGHT = "EXP_WITH_INFLIGHT";// {0} The
																		// parameter
																		// {1}
																		// can
																		// not
																		// be an
																		// exported
																		// parameter
																		// because
																		// it is
																		// the
																		// test
																		// mode
																		// during
																		// flight
																		// of a
																		// parameter
																		// which
																		// is
																		// already
																		// exported

	/**
	 * ********************************************** FaultTree******************
	 * ********************************************
	 */

	public final static String PRESENCE_CCF = "PRESENCE_CCF";

	public final static String WARN_BOUNDTIME = "WARN_BOUNDTIME";

	public final static String WARN_NOTIMPORTEDLAW = "WARN_NOTIMPORTEDLAW";

	/**
	 * ************************ ListModel and cementGraphicalInput
	 ***************************
	 */

	public final static String BOUNDTIME = "BOUNDTIME";

	public final static String INITIATOR = "INITIATOR";

	/**
	 * ********************************** OPratSaISTML
	 ************************************
	 */

	public final static String VOC_PARAMETER = "VOC_PARAMETER";

	public final static String VOC_FRB = "VOC_FRB";

	public final static String VOC_ATTRIBUTE = "VOC_ATTRIBUTE";

	public final static String VOC_CCF = "VOC_CCF";

	public final static String VOC_EVENT = "VOC_EVENT";

	/**
	 * ************************ CECILIA input **************************
	 */

	public final static String CECILIA_TAG_ERR_FIELD_MISSING = "CECILIA_TAG_ERR_FIELD_MISSING";// {0}

	public final static String CECILIA_ATTRIBUTE_WARN_WRONG_SYNTAX = "CECILIA_ATTRIBUTE_WARN_WRONG_SYNTAX";// {0}

	public final static String CECILIA_ATTRIBUTE_ERR_MISSING_VALUE = "CECILIA_ATTRIBUTE_ERR_MISSING_VALUE";// {0}

	public final static String CECILIA_ATTRIBUTE_WARN_ISINFLIGHTTESTED = "CECILIA_ATTRIBUTE_WARN_ISINFLIGHTTESTED";// {0}

	public final static String CECILIA_BTP_WARN_MISSING_DECLARATION = "CECILIA_BTP_WARN_MISSING_DECLARATION";// {0}

	public final static String CECILIA_CCF_ERR_UNKNOWN_CCF = "CECILIA_CCF_ERR_UNKNOWN_CCF";// {0}

	// CCF : cloning error
	public final static String CECILIA_CCF_ERR_CLONING_ERROR = "CECILIA_CCF_ERR_CLONING_ERROR";// {0}

	public final static String CECILIA_EVENT_ERR_UNKNOWN_TREE = "CECILIA_EVENT_ERR_UNKNOWN_TREE";// {0}

	public final static String CECILIA_EVENT_ERR_LOOP = "CECILIA_EVENT_ERR_LOOP";// {0}

	public final static String CECILIA_NODE_ERR_MULTIPLE_NODE_SAME_ID = "CECILIA_NODE_ERR_MULTIPLE_NODE_SAME_ID";// {0}

	public final static String CECILIA_LAW_WARN_MISSING_PARAMETER = "CECILIA_LAW_WARN_MISSING_PARAMETER";// {0}

	public final static String CECILIA_LAW_WARN_MISSING_NAME = "CECILIA_LAW_WARN_MISSING_NAME";// {0}

	public final static String CECILIA_PARAMETER_ERR_MISSING_LAW_FIELD = "CECILIA_PARAMETER_ERR_MISSING_LAW_FIELD";// {0}

	public final static String CECILIA_PARAMETER_ERR_MISSING_FIELD = "CECILIA_PARAMETER_ERR_MISSING_FIELD";// {0}

	public final static String CECILIA_PARAMETER_ERR_ADD_MISSIONTIME = "CECILIA_PARAMETER_ERR_ADD_MISSIONTIME";// {0}

	public final static String CECILIA_PARAMETER_ERR_FIELD_MISSIONTIME = "CECILIA_PARAMETER_ERR_FIELD_MISSIONTIME";// {0}

	public final static String CECILIA_PARAMETER_ERR_FIELD_NAME = "CECILIA_PARAMETER_ERR_FIELD_NAME";

	public final static String CECILIA_PARAMETER_WARN_MISSING_DECLARATION = "CECILIA_PARAMETER_WARN_MISSING_DECLARATION";// {0}

	public final static String CECILIA_PARAMETER_ERR_FORMAT_NUMBER = "CECILIA_PARAMETER_ERR_FORMAT_NUMBER";// {0}

	public final static String CECILIA_TAG_WARN_UNKNOWN = "CECILIA_TAG_WARN_UNKNOWN";// {0}

	public final static String CECILIA_UNSUPPORTED_TAG_WARN = "CECILIA_UNSUPPORTED_TAG_WARN";// {0}

	public final static String CECILIA_ILLEGAL_NODE_NAME = "CECILIA_ILLEGAL_NODE_NAME";// {0}

	public final static String CECILIA_EVENTCUT_FILE = "CECILIA_EVENTCUT_FILE";

	public final static String CECILIA_NOT_EVENT_FILE = "CECILIA_NOT_EVENT_FILE";

	public final static String CECILIA_NOT_CUT_FILE = "CECILIA_NOT_CUT_FILE";

	public final static String CECILIA_FILE_ERROR_NULL_PROBA = "CECILIA_FILE_ERROR_NULL_PROBA";

	/**
	 * The bundle key is this string value, not the field name, so the properties files must use
	 * "CECILIA_CUT_FILE_ERROR_UNPARSEABLE_PROBA".
	 */
	public final static String CECILIA_FILE_ERROR_UNPARSEABLE_PROBA = "CECILIA_CUT_FILE_ERROR_UNPARSEABLE_PROBA";

	/** CECILIA not support Link by reference : {0} */
	public final static String CECILIA_LINK_UNSUPPORTED = "CECILIA_LINK_UNSUPPORTED";

	/* ---------------FaultTreePlus input---------------- */

	public final static String FTPLUS_CCF_ERR_FACTORS_UNCLONABLE = "FTPLUS_CCF_ERR_FACTORS_UNCLONABLE";// {0}

	/** CCF missing a tag. {0} : elements missing */
	public final static String FTPLUS_CCF_ERR_MISSING_FIELD_0 = "FTPLUS_CCF_ERR_MISSING_FIELD_0";

	/** CCF missing a field. {0} : elements missing */
	public final static String FTPLUS_CCF_ERR_MISSING_FIELD_1 = "FTPLUS_CCF_ERR_MISSING_FIELD_1";

	public final static String FTPLUS_CCF_ERR_UNKNOWN_CCF = "FTPLUS_CCF_ERR_UNKNOWN_CCF";// {0}

	public final static String FTPLUS_CCF_ERR_UNKNOWN_TYPE_FACTOR = "FTPLUS_CCF_ERR_UNKNOWN_TYPE_FACTOR";// {0}

	public final static String FTPLUS_CLONE_ERR = "FTPLUS_CLONE_ERR";// {0}

	public final static String FTPLUS_EVENTS_ERR_MISSING_FIELD = "FTPLUS_EVENTS_ERR_MISSING_FIELD";// {0}

	public final static String FTPLUS_FORMAT_ERR_UNKNOWN = "FTPLUS_FORMAT_ERR_UNKNOWN";// {0}

	public final static String FTPLUS_GATES_ERR_MISSING_FIELD = "FTPLUS_GATES_ERR_MISSING_FIELD";// {0}

	public final static String FTPLUS_GATE_ERR_NO_SONS = "FTPLUS_GATE_ERR_NO_SONS";// {0}

	public final static String FTPLUS_GATE_WARN_NOT_DEFINED = "FTPLUS_GATE_WARN_NOT_DEFINED";// {0}

	public final static String FTPLUS_GATE_WARN_TRANSFER = "FTPLUS_GATE_WARN_TRANSFER";// {0}

	/** Generic missing a tag. {0} : elements missing */
	public final static String FTPLUS_GENERICS_ERR_MISSING_FIELD_0 = "FTPLUS_GENERICS_ERR_MISSING_FIELD_0";

	/** Generic missing a field. {0} : elements missing */
	public final static String FTPLUS_GENERICS_ERR_MISSING_FIELD_1 = "FTPLUS_GENERICS_ERR_MISSING_FIELD_1";

	public final static String FTPLUS_GENERICS_ERR_UNKNOWN_GENERICS = "FTPLUS_GENERICS_ERR_UNKNOWN_GENERICS";// {0}

	public final static String FTPLUS_LAW_ERR_DISTRIBUTION = "FTPLUS_LAW_ERR_DISTRIBUTION";// {0}

	public final static String FTPLUS_NODE_ERR_FORMAT_FT10 = "FTPLUS_NODE_ERR_FORMAT_FT10";// {0}

	public final static String FTPLUS_TEST_ERR_FILE_NOT_FOUND = "FTPLUS_TEST_ERR_FILE_NOT_FOUND";// {0}

	/* --------------- CAFTA Input ---------------- */

	public final static String CAFTA_FORMAT_ERR_INPUT = "CAFTA_FORMAT_ERR_INPUT";// {0}

	public final static String CAFTA_PARAMETER_ERR_MISSING_FIELD = "CAFTA_PARAMETER_ERR_MISSING_FIELD";

	public final static String CAFTA_FILE_ERR_MISSING_FILE = "CAFTA_FILE_ERR_MISSING_FILE";

	public final static String CAFTA_DATABASE_ERR_NOT_FOUND = "CAFTA_DATABASE_ERR_NOT_FOUND";

	public final static String CAFTA_LAW_ERR_MISSING_LAW = "CAFTA_LAW_ERR_MISSING_LAW";// {0}

	public final static String CAFTA_EVENT_WARN_INITIATOR = "CAFTA_EVENT_WARN_INITIATOR";

	public final static String CAFTA_PARAMETER_WARN_FACTOR_UNKNOWN = "CAFTA_PARAMETER_WARN_FACTOR_UNKNOWN";

	public final static String CAFTA_CCF_WARN_UNHANDLED = "CAFTA_CCF_WARN_UNHANDLED";// {0}

	public final static String CAFTA_PARAMETER_WARN_NO_DB = "CAFTA_PARAMETER_WARN_NO_DB";

	public final static String CAFTA_GATE_WARN_PRIOAND = "CAFTA_GATE_WARN_PRIOAND";// {0}

	public final static String CAFTA_CCF_WARN_DIFF_LAWS = "CAFTA_CCF_WARN_DIFF_LAWS";// {0}

	public final static String CAFTA_DISTRIB_WARN_UNSUPPORTED_LAW = "CAFTA_DISTRIB_WARN_UNSUPPORTED_LAW";// {0}

	/* --------------- Itemtoolkit input ---------------- */

	public final static String ITEMTOOLKIT_LAW_NOT_AVAILABLE = "ITEMTOOLKIT_LAW_NOT_AVAILABLE";// {0}

	public final static String ITEMTOOLKIT_UNKNOWN_VALUE = "ITEMTOOLKIT_UNKNOWN_VALUE";

	public final static String ITEMTOOLKIT_MISSING_INFO = "ITEMTOOLKIT_MISSING_INFO";

	public final static String ITEMTOOLKIT_MISSING_LAW = "ITEMTOOLKIT_MISSING_LAW";// {0}

	public final static String ITEMTOOLKIT_NO_DEF_ON_GATE = "ITEMTOOLKIT_NO_DEF_ON_GATE";// {0}

	public final static String ITEMTOOLKIT_NO_TYPE_ON_GATE = "ITEMTOOLKIT_NO_TYPE_ON_GATE";// {0}

	public final static String ITEMTOOLKIT_DISTRIBUTION_NOT_CONVERTIBLE = "ITEMTOOLKIT_DISTRIBUTION_NOT_CONVERTIBLE";// {0}

	public final static String ITEMTOOLKIT_GATE_MULTIPLE_SONS = "ITEMTOOLKIT_GATE_MULTIPLE_SONS";// {0}

	public final static String ITEMTOOLKIT_GATE_INHIBIT_TO_AND = "ITEMTOOLKIT_GATE_INHIBIT_TO_AND";// {0}

	public final static String ITEMTOOLKIT_COLUMN_NOT_EXIST = "ITEMTOOLKIT_COLUMN_NOT_EXIST";// {0}

}
