package com.draririo.albizia.parser.cecilia;

import java.util.Arrays;
import java.util.List;

/**
 * Names and codes of the Cecilia XML format. Field comments give level, optional, multiplicity and
 * the parent tags.
 */
public interface ConstantCECILIA {

	//==========================================
	//II ... Tag : Niveau, optionnel, multiplicite, contient 
	final String TAG_EXPORT         = "EXPORT";           // 1, * (SYSTEM)
	final String TAG_COMPUTEOPTIONS = "COMPUTE_OPTIONS";  // 1, * (EXPORT)
	final String TAG_CHILD          = "CHILD";            // 1, * (EXPORT)
	final String TAG_PROJECT        = "PROJECT";          // 1, * (CHILD)
	final String TAG_SYSTEM         = "SYSTEM";           // 1, * (PROJECT)
	final String TAG_TREE           = "TREE";             // 1, * (SYSTEM)
	final String TAG_IDENTIFICATION = "IDENTIFICATION";   // 1, 1, (CHILD, SYSTEM, TREE, SUBTREE, OPERATOR, EVENT, EVENTMODEL, FUNCTION, PARAMETER, VALUE_PARAMETER, BOUND, VALUE, PARAMETER_REF, ...) 

	// ===============================================
	// Evenement
	final String TAG_EVENT       = "EVENT";     // 1, *, (TREE, SUBTREE) 
	final String TAG_OPERATOR    = "OPERATOR"; // 1, *, (TREE, SUBTREE) 

	// ===============================================
	// Loi : Niveau, optionnelle, multiplicite, contient
	final String TAG_VALUEPARAMETER = "VALUE_PARAMETER"; // 0, 1, * (Loi)
	/**
	 * NPARAM and PARAMETER are law tags too, but TAG_INTOLAW does not hold them.
	 */
	final String TAG_BOUND          = "BOUND";           // 0, 1, * (Loi)
	final String TAG_NPARAM         = "NPARAM";          // 0, 1, * (Loi)
	final String TAG_PARAMETERREF   = "PARAMETER_REF";   // 0, 1, * (Loi)
	final String TAG_LOGNORMAL      = "LOGNORMAL";       // 0, 1, * (Loi)
	final String TAG_PARAM          = "PARAMETER";         // 0, 1, * (loi)
	final String TAG_UNIFORM        = "UNIFORM"; // 0, 1, * (loi)

	// ===============================================
	// Attribut : Niveau, optionnelle, multiplicite, contient
	final String TAG_ATTRIBUTELIST    = "ATTRIBUTE_LIST";     // 0, *, (TREE, EVENTMODEL, SUBTREE) 
	final String TAG_ATTRIBUTE        = "ATTRIBUTE";          // 0, 1, * (attributlist) 
	final String TAG_ATTRIBUTEINSTANCE= "ATTRIBUTE_INSTANCE";   // 0, 1, * (ATTRIBUTE)
	// ===============================================
	// Arbre / Sous-arbre / Equipement / Fonction / composant : Niveau, optionnelle, multiplicite, contient
	final String TAG_SUBTREE    = "SUBTREE"; // 0, *, (SUBTREE, EQUIPMENT, TREE, FUNCTION)
	final String TAG_EVENTMODEL = "EVENT_MODEL"; // 0, *, (TREE, SUBTREE, EQUIPMENT, FUNCTION, DEFECT)
	final String TAG_DEFECT     = "DEFECT"; // 0, *, (EQUIPMENT DEFECT)
	final String TAG_FUNCTION   = "FUNCTION"; // 0, *,(SUBTREE, EQUIPMENT, TREE, FUNCTION)
	final String TAG_EQUIPMENT  = "EQUIPMENT"; // 0, *, (SUBTREE, EQUIPMENT, TREE, FUNCTION )

	// ===============================================
	// Defaillance de base : Niveau, optionnelle, multiplicite, contient
	final String TAG_FAMILY = "FAMILY"; // 0, *, FAMILY, IDENTIFICATION, PROBABILITY, COMMENT

	// =============================================
	// en gestion des types de defaillances de base
	final String TAG_BOOLEAN     = "BOOLEAN"; // 0, 1, * (UNDEVELOPPED)
	final String TAG_PROBABILITY = "PROBABILITY"; // 0, 1, * (UNDEVELOPPED) 
	final String TAG_FACTOR      = "FACTOR"; // 0, 1, * (UNDEVELOPPED) 
	final String TAG_RATE        = "RATE"; // 0, 1, * (PROBABILITY FACTOR) 
	final String TAG_ENUMERATION = "ENUMERATION"; // 0, 1, * (UNDEVELOPPED) 
	final String TAG_NUMBER      = "NUMBER"; // 0, 1, * (UNDEVELOPPED) 
	final String TAG_ALIAS       = "ALIAS";
	final String TAG_DELAY       = "DELAY";
	final String TAG_STRING      = "STRING"; // 0, 1, * (UNDEVELOPPED)

	// =================================================
	// multi BTPs / multi appli / multi user
	final String TAG_CONFIGDSF           = "CONFIG_DSF"; // 0, 1, * (EQUIPMENT FUNCTION SUBTREE TREE) 
	final String TAG_BTP                 = "BTP"; // 0, 1, * (CODEPARAM) 
	final String TAG_IDENTIFICATIONBTP   = "IDENTIFICATION_BTP"; // 0, 1, * (BTP TREE TREE_REMOTE) 
	final String TAG_APPLICATION         = "APPLICATION"; // 0, 1, * (SYSTEM) 
	final String TAG_AUTHOR              = "AUTHOR"; // 0, 1, * (SYSTEM) 
	final String TAG_GENERICITY          = "GENERICITY"; // 0, 1, * (PARAMETER PROBABILITY FACTOR)
	final String TAG_CUT                 = "CUT"; // 0, 1, * (SUBTREE TREE_REMOTE EQUIPMENT)
	final String TAG_IDENTIFICATIONLIST  = "IDENTIFICATION_LIST";
	final String TAG_CCFLIST             = "CCF_LIST"; // 0, 1, * (TREE SUBTREE)
	final String TAG_CCF                 = "CCF"; // 0, 1, * (CCF_LIST)
	final String TAG_CCFMGLMODEL         = "CCF_MGL_MODEL"; // 0, 1, * (CCF_MGL_MODEL)
	final String TAG_CCFALPHAMODEL       = "CCF_ALPHA_MODEL"; // 0, 1, * (CCF_ALPHA_MODEL)
	final String TAG_CCFBETAMODEL        = "CCF_BETA_MODEL"; // 0, 1, * (CCF_BETA_MODEL)
	final String TAG_BIGTREEEQ           = "BIGTREE_EQUATION";//BigTree
	final String TAG_BIGTREEDEF          = "BIGTREE_DEFINITION";//BigTree
	final String TAG_MINIMALCUT          = "MINIMAL_CUT"; // 0, 1, (CUT_SET)
	final String TAG_EVENTLIST           = "EVENT_LIST"; // 0, 1, (CUT)

	/**
	 * Arrays.asList lists are fixed-size. add or remove throws UnsupportedOperationException, and
	 * set would change the list for every user of the constant.
	 */
	final List<String> TAG_INTOLAW = Arrays.asList(TAG_BOUND, TAG_VALUEPARAMETER, TAG_UNIFORM, TAG_LOGNORMAL, TAG_PARAMETERREF);

	final String ATTR_NAME             = "NAME";          //1, 1, *
	final String ATTR_INSPECTED        = "ISINSPECTED";   //1, 1 
	final String ATTR_STATE            = "STATE";         //1, 1 
	final String ATTR_COMMENT          = "COMMENT";       //1, 1 
	final String ATTR_DESCRIPTION      = "DESCRIPTION";   //1, 1 
	final String ATTR_INFLIGHTTESTED   = "ISINFLIGHTTESTED";//1, 1 
	final String ATTR_VALUE            = "VALUE";          //1,1      
	final String ATTR_COMPUTETIME      = "COMPUTE_TIME";   //1
	final String ATTR_CRITICITY        = "CRITICITY";      //0
	final String ATTR_BEGIN            = "BEGIN";        
	final String ATTR_DURATION         = "DURATION";
	final String ATTR_VERSION          = "VERSION";
	final String ATTR_COMMENTVERSION   = "VERSION_COMMENT";
	final String ATTR_IDENTIFICATIONBTP= "IDENTIFICATION_BTP";
	final String ATTR_ISUNLINKSUBTREE  = "ISUNLINKSUBTREE";
	final String ATTR_BTPREF           = "BTP_REF";
	final String ATTR_CCFREF           = "CCF_REF";
	final String ATTR_RELEASE          = "RELEASE";
	/**
	 * Attribute and element names are matched separately, so PROBABILITY can be both this
	 * attribute and TAG_PROBABILITY. IDENTIFICATION_BTP is both as well.
	 */
	final String ATTR_PROB             = "PROBABILITY";
	final String ATTR_MIN              = "MIN";
	final String ATTR_MAX              = "MAX";
	final String ATTR_MEAN             = "MEAN";
	final String ATTR_ERROR            = "ERROR";
	final String ATTR_OWNER            = "OWNER";
	final String ATTR_CREATIONDATE     = "CREATION_DATE";
	final String ATTR_UPDATEDATE       = "UPDATE_DATE";
	//======================================
	// GATE

	final String GATE_NOT     = "NOT";   //  3,  1,  *  (SUBTREE TREE FUNCTION)
	final String GATE_OR      = "OU";    // -1, -1,  *  (SUBTREE TREE FUNCTION)
	final String GATE_AND     = "AND";   // -1, -1,  *  (SUBTREE TREE FUNCTION)
	final String GATE_NAND    = "NAND";  // -1, -1,  *  (SUBTREE TREE FUNCTION)
	final String GATE_NOR     = "NOR";   // -1, -1,  *  (SUBTREE TREE FUNCTION)
	final String GATE_XOR     = "XOR";   // -1, -1,  *  (SUBTREE TREE FUNCTION)
	final String GATE_NXOR    = "NXOR";  // -1, -1,  *  (SUBTREE TREE FUNCTION)
	final String GATE_ATLEAST = "N";     // -1, -1,  *  (SUBTREE TREE FUNCTION)
	final String GATE_ITE     = "ITE";   //  3,  3,  *  (SUBTREE TREE FUNCTION)

	//======================================
	// Lois 
	// 
	final String LAW_EXP         = "EXPONENTIAL"; // 2, 1, *    (EVENTMODEL EVENT)
	final String LAW_DRM         = "DORMANT";

	final String LAW_WEI         = "WEIBULL";     //3,2,*    (EVENTMODEL EVENT)
	final String LAW_GLM         = "GLM";         //3,2,*    (EVENTMODEL EVENT)
	final String LAW_AGLM        = "GLM_ASYMP";   //3,2,*    (EVENTMODEL EVENT)
	final String LAW_PERIODIC    = "PERIODIC";    // 3, 1, *  (EVENT EVENTMODEL)
	final String LAW_NRD	     = "NRD";         // 2, 2, *  (EVENT EVENTMODEL)
	final String LAW_CPERIODIC   = "PERIODIC_C";
	final String LAW_CNST        = "CONSTANT";    // 0, 0, * (EVENT EVENTMODEL)
	final String LAW_CMT         = "CMT";         //0,0,*    (EVENTMODEL EVENT)
	final String LAW_UNDEF       = "UNDEF";

	/**
	 * UNDEF is not in this list, so a contains check on KNOWN_LAWS rejects LAW_UNDEF.
	 */
	final List<String> KNOWN_LAWS = Arrays.asList(LAW_EXP, LAW_DRM, LAW_WEI, LAW_GLM, LAW_AGLM, LAW_PERIODIC, LAW_NRD, LAW_CPERIODIC, LAW_CNST, LAW_CMT);

	// Ces tags necessitent l'ecriture d'un parametre nomme "Mission Time"
	final List<String> needMissionTime = Arrays.asList(LAW_EXP, LAW_GLM, LAW_PERIODIC, LAW_CPERIODIC, LAW_WEI);

	/**
	 * These are boxed Double codes, not the TAG_LOGNORMAL or TAG_UNIFORM strings. Compare them
	 * with equals, never with ==.
	 */
	final Double LAW_LOGNORMAL = Double.valueOf(0); //0 logn et mean error
	final Double LAW_UNIFORM   = Double.valueOf(1);

	/**
	 * Zero-based positions: INDEX_1 = 0 is the first slot, INDEX_2 = 1 the second, and TYPE_LAW =
	 * 2 the third.
	 */
	final int INDEX_1 = 0;         // Pointe sur l'indice 1
	final int INDEX_2 = 1;         // Pointe sur l'indice 2
	final int TYPE_LAW= 2;		// Pointe sur le type

	final String STRING_EMPTY = "";

	/**
	 * A tag counts as known only if it is listed here. CUT, IDENTIFICATION_LIST, MINIMAL_CUT and
	 * EVENT_LIST are not in it.
	 */
	final List<String> KNOWN_TAG = Arrays.asList(TAG_FAMILY, TAG_EQUIPMENT, TAG_FUNCTION, TAG_DEFECT, TAG_EVENTMODEL, TAG_SUBTREE, TAG_ATTRIBUTEINSTANCE, TAG_ATTRIBUTE, TAG_ATTRIBUTELIST, TAG_UNIFORM, TAG_PARAM, TAG_LOGNORMAL, TAG_PARAMETERREF, TAG_NPARAM, TAG_BOUND, TAG_VALUEPARAMETER, TAG_OPERATOR, TAG_EVENT, TAG_IDENTIFICATION, TAG_TREE, TAG_SYSTEM, TAG_PROJECT, TAG_EXPORT, TAG_CHILD, TAG_COMPUTEOPTIONS, TAG_BOOLEAN, TAG_PROBABILITY, TAG_FACTOR, TAG_RATE, TAG_ENUMERATION, TAG_NUMBER, TAG_STRING, TAG_CONFIGDSF, TAG_BTP, TAG_IDENTIFICATIONBTP, TAG_APPLICATION, TAG_AUTHOR, TAG_ALIAS, TAG_DELAY, TAG_GENERICITY, TAG_CCFALPHAMODEL, TAG_CCFLIST, TAG_CCF, TAG_CCFBETAMODEL, TAG_CCFMGLMODEL, TAG_BIGTREEEQ, TAG_BIGTREEDEF);
	/**
	 * This is built once, when the interface is initialised, by joining two list toString results.
	 * For example "[FAMILY, EQUIPMENT, ...][EXPONENTIAL, DORMANT, ...]". Later set calls on the
	 * lists do not change it.
	 */
	String ALL_KNOWN_TAG = KNOWN_TAG.toString() + KNOWN_LAWS.toString();

	// Constante par defaut lors de la creation d'une valeur avec une loi 
	final Double DEFAULT_PARAMETER= 0.001;

}
