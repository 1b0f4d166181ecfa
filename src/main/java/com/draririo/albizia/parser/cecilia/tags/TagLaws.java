package com.draririo.albizia.parser.cecilia.tags;

import com.draririo.albizia.Resources;
import com.draririo.albizia.expression.Expression;
import com.draririo.albizia.expression.ExpressionBuiltIn;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Handles one law tag and its optional BOUND element. The distribution is built when the law tag
 * closes, from the parameters that TagParameters has gathered by then.
 */
public class TagLaws extends TagAbstractCecilia {

  private String _lawName = "";
  private boolean _isABoundTime = false;
  private Expression _boundParameterT0 = null;
  private Expression _boundParameterDelay = null;

  private Expression _distribution = null;
  private String _informations = null;

  /**
   * Constructor
   * @param tags calling CeciliaTags .. to know to other tags
   */
  public TagLaws (CeciliaTags tags) {
    super(tags);
  }

  @Override
  public void enterTag (String qName, Attributes attr) {
    // Any key of _lawTags counts as a law tag, including UNDEF.
    if(_lawTags.containsKey(qName)){
      _lawName = qName;
    }
    if(isInTheTag(qName, "BOUND")){
      String paramT0 = getAttributeValue(attr, "BEGIN");
      String paramDelay = getAttributeValue(attr, "DURATION");
      // The bound is kept only when both BEGIN and DURATION are present. Otherwise the law is
      // built without a bound time.
      if(paramT0 != null && paramDelay != null){
        // We save the parameters,
        // they will be used when the distribution is formed
        _isABoundTime = true;
        // t0
        _boundParameterT0 =  getTagParameters().parseParameterOfLaw(paramT0);
        // delay
        _boundParameterDelay =  getTagParameters().parseParameterOfLaw(paramDelay);
      }
    }
  }

  @Override
  public void intoTag (String caracters) {
    // empty
  }

  @Override
  public void leaveTag (String qName) {
    // The law's parameters are read only now, so every parameter tag nested inside the law is
    // already in the list.
    if (_lawTags.containsKey(qName)){
      createDistribution();
    }
  }

  @Override
  public void clear () {
    _lawName = "";
    _isABoundTime = false;
    _boundParameterT0 = null;
    _boundParameterDelay = null;
    _distribution = null;
    _informations = null;
  }

  /** get the name of the law
   *
   * @return name the name of the current law, "" if no testing law is declared
   */
  public String getLaw () {
    return _lawName;
  }

  public Expression getDistribution () {
    return _distribution;
  }

  public String getInformations () {
    return _informations;
  }

  /** when a law is declared, we can construct the distribution expression
   *
   */
  private void createDistribution () {
    StringBuilder sb = new StringBuilder();
    // The finally block runs on every exit, including the early returns. It stores the collected
    // text and empties the shared parameter list so the next law does not inherit these
    // parameters.
    try {
      // name of the law
      if(_lawName == null || _lawName.isEmpty()){
        addNewWarning(Resources.getString("CECILIA_LAW_WARN_MISSING_NAME"));
        sb.append(Resources.getString("WARN_NOTIMPORTEDLAW")).append(Resources.getString("UNKNOWN_LAW")).
           append('\n');
        return;
      }
      // parameters
      List<Expression> parameters = getTagParameters().getListParameters();
      // getListParameters returns null, not an empty list, when nothing was collected.
      if(parameters == null || parameters.isEmpty()){
        addNewWarning(Resources.getString("CECILIA_LAW_WARN_MISSING_PARAMETER"));
        sb.append(Resources.getString("WARN_NOTIMPORTEDLAW")).append(_lawName).
           append('\n');
        return;
      }
      // should we need a mission time
      if(needAMissionTime(_lawName)){
        // duplicate the list to keep the original intact 
        parameters = new ArrayList<Expression>(parameters);
        // add the mission time to parameters
        parameters.add(getCurrentStore().getExpressionMissionTime());
      }
      // Now, we can create the distribution
      // A law tag without a mapped type (UNDEF) is not imported.
      if(getTypeLaw(_lawName) == null){
        sb.append(Resources.getString("WARN_NOTIMPORTEDLAW")).append(_lawName).
           append('\n');
        return;
      }
      Expression distrib = null;
      // For laws that need it, the mission time has already been appended as the last parameter,
      // on a copy. TagParameters' own list therefore keeps only the declared parameters.
      try{
        distrib =  new  ExpressionBuiltIn(getTypeLaw(_lawName), parameters);
      }catch(IllegalArgumentException e){
        // A rejected parameter list leaves distrib null. No bound is applied and _distribution
        // becomes null.
        addNewError(Resources.formatMsg("LAW_ILLEGAL_NUMBER_PARAMETER", parameters.size() - 1, getTypeLaw(_lawName).getNbrArg() - 1));
        sb.append(Resources.getString("WARN_NOTIMPORTEDLAW")).append(_lawName).
           append('\n');
      }
      // Bound time
      if(_isABoundTime && distrib != null){
        // The bounded law wraps the inner law with arguments in this order: t0, delay, inner
        // distribution, mission time.
        distrib =  new  ExpressionBuiltIn(ExpressionBuiltIn.Type.BTI, _boundParameterT0, _boundParameterDelay, distrib, getCurrentStore().getExpressionMissionTime());
        sb.append(Resources.getString("WARN_BOUNDTIME"));
        sb.append(Resources.getString("BOUNDTIME"));
        sb.append("t0=");
        sb.append(_boundParameterT0.toString());
        sb.append("/delay=");
        sb.append(_boundParameterDelay.toString());
        sb.append('\n');
      }
      _distribution = distrib;
    }finally{
      // Information if there is any
      if(sb.length() > 0){
        // When no text was added, _informations keeps its previous value, which is null after
        // clear().
        _informations = sb.toString();
      }
      // clear the stored parameter tag
      getTagParameters().clear();
    }
  }

  /**
   * True from the first law tag entered until clear().
   */
  public boolean isANewLaw () {
    return _lawName.isEmpty() == false;
  }

  protected boolean needAMissionTime(String law){
    return needMissionTime.contains(law);
  }

  private ExpressionBuiltIn.Type getTypeLaw(final String law){
    return _lawTags.get(law);
  }

  /**
   * Keys are tag names. UNDEF maps to a null type, yet it still counts as a law tag in enterTag
   * and leaveTag.
   */
  private static Map<String, ExpressionBuiltIn.Type> _lawTags = new LinkedHashMap<>();
  static {
    _lawTags.put("EXPONENTIAL", ExpressionBuiltIn.Type.EXP);
    _lawTags.put("DORMANT", ExpressionBuiltIn.Type.DRM);
    _lawTags.put("WEIBULL", ExpressionBuiltIn.Type.WEB);
    _lawTags.put("GLM", ExpressionBuiltIn.Type.GLM);
    _lawTags.put("GLM_ASYMP", ExpressionBuiltIn.Type.AGLM);
    _lawTags.put("PERIODIC", ExpressionBuiltIn.Type.SPT);
    _lawTags.put("PERIODIC_C", ExpressionBuiltIn.Type.FPT);
    _lawTags.put("NRD", ExpressionBuiltIn.Type.NRD);
    _lawTags.put("CONSTANT",ExpressionBuiltIn.Type.CST0);
    _lawTags.put("CMT", ExpressionBuiltIn.Type.CMT);
//    And UNDEF
    _lawTags.put("UNDEF", null);
  }

}
