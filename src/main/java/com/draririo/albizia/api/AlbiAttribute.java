/*
 * Shared string constants naming application attributes and the allowed values of some of them.
 * Most keys have the form "'Name" followed by the common suffix, so every key can be told apart
 * from ordinary attributes in the same map.
 */
package com.draririo.albizia.api;

import java.util.Arrays;
import java.util.List;

public interface AlbiAttribute
{
  
  /**
   * This suffix is appended to nearly every key below; changing it renames all of those keys at
   * once.
   */
  String APPL_SPECIFIC         = "@Albizia'";
  
  String APPL_INDEXING         = "indexing";
  

  String ATTR_VALUE_TRUE       = "true";


  /**
   * Built by concatenation, for example "'Macro" + APPL_SPECIFIC; interface fields are implicitly
   * public static final, so these are compile-time constants.
   */
  String ATTR_MACRO            = "'Macro" + APPL_SPECIFIC;

  String ATTR_FLAG             = "'Flag" + APPL_SPECIFIC;
  
  /**
   * Only ALIAS, STRING, NUMBER and ENUM exist; code that switches on this enum must be updated if
   * a constant is added.
   */
  public enum Type { ALIAS, STRING, NUMBER, ENUM };

  String ATTR_TYPE             = "'Type" + APPL_SPECIFIC;
  
  /**
   * Plain value strings with no suffix, compared as attribute values rather than used as keys.
   */
  String ATTR_PARAM_TYPE_OTHER        = "other";
  String ATTR_PARAM_TYPE_PROBA        = "probability";
  String ATTR_PARAM_TYPE_RATE         = "rate";
  String ATTR_PARAM_TYPE_DURATION     = "duration";
  String ATTR_PARAM_TYPE_FACTOR       = "factor";
  String ATTR_PARAM_TYPE_BOOL         = "boolean";
  
  
  /**
   * These are value strings too; the later four are written public static final explicitly, which
   * has the same effect as the implicit modifiers above.
   */
  String ATTR_BEVT_TYPE_BASIC         = "basic";
 
  public static final String ATTR_BEVT_TYPE_DEFAULT   = "default";
  public static final String ATTR_BEVT_TYPE_EXPAND    = "expand";
  public static final String ATTR_BEVT_TYPE_COND      = "condition";  
  public static final String ATTR_BEVT_TYPE_DORMANT   = "dormant";
  
  
  String ATTR_MEMO              = "'Memo" + APPL_SPECIFIC;

  String ATTR_WARNING           = "'Warning" + APPL_SPECIFIC;
  
  String ATTR_PLANE            = "'Plane" + APPL_SPECIFIC;
  
  
  String ATTR_GRAPHICS          = "'Graphics" + APPL_SPECIFIC;
  String ATTR_CONTENTS          = "'Contents" + APPL_SPECIFIC;
  
  String ATTR_GRAPHIC_OPTIONS    = "'GraphicOptions" + APPL_SPECIFIC;
   
    
  String ATTR_CECILIA_PERIODICITY   = "'Cecilia.Periodicity" + APPL_SPECIFIC;
  
  String ATTR_CECILIA_EXPOSITION    = "'Cecilia.Exposition" + APPL_SPECIFIC;

  String ATTR_CECILIA_FRB_LINK      = "'Cecilia.FRBLink" + APPL_SPECIFIC;
  
  
  /**
   * Arrays.asList gives a fixed-size list, so add or remove on this shared constant throws
   * UnsupportedOperationException.
   */
  List<String> ATTR_CECILIA_LIST = Arrays.asList(ATTR_CECILIA_PERIODICITY, ATTR_CECILIA_EXPOSITION, ATTR_CECILIA_FRB_LINK);

  /**
   * Unlike the keys above, these prefixes end in a dot and lack the APPL_SPECIFIC suffix.
   */
  String ATTR_CECILIA_HEADER_PROJ   = "'Cecilia.Project.";
  String ATTR_CECILIA_HEADER_SYST   = "'Cecilia.System.";
  String ATTR_CECILIA_HEADER_TREE   = "'Cecilia.Tree.";
  String ATTR_CECILIA_HEADER_VERS   = "'Cecilia.Version.";
  String ATTR_CECILIA_INFO_NAME     = "Name";
  String ATTR_CECILIA_INFO_COMMENT  = "Comment";
  String ATTR_CECILIA_INFO_OWNER    = "Owner";
  String ATTR_CECILIA_INFO_DATECREATE = "CreateDate";
  String ATTR_CECILIA_INFO_DATEMODIFY = "ModifyDate";
  String ATTR_CECILIA_INFO_TIME       = "Time";
  String ATTR_CECILIA_INFO_CRITICITY  = "Criticity";
  
  
}
