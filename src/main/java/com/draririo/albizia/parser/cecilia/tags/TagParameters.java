package com.draririo.albizia.parser.cecilia.tags;

import com.draririo.albizia.Resources;
import com.draririo.albizia.expression.Expression;
import com.draririo.albizia.expression.ExpressionConstant;
import com.draririo.albizia.expression.ExpressionMissionTime;
import com.draririo.albizia.expression.ExpressionParameter;
import com.draririo.albizia.expression.ExpressionRandomDeviate;
import com.draririo.albizia.store.Parameter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Collects parameter expressions for the current law. It also keeps named parameters, which are
 * declared from a single expression inside an NPARAM tag.
 */
public class TagParameters extends TagAbstractCecilia {
  /** the parameter type tags, mapped to the type stored in the named parameter
   */
  private static Map<String,String> _tagsParameterType = new LinkedHashMap<>();
  static {
    _tagsParameterType.put("BOOLEAN", "boolean");
    _tagsParameterType.put("DELAY", "duration");
    _tagsParameterType.put("FACTOR", "factor");
    _tagsParameterType.put("PROBABILITY", "probability");
    _tagsParameterType.put("RATE", "rate");
  } // end of static fields

  /** the list of Parameter of a Law
   * each Expression is one parameter of the law ..
   */
  private List<Expression> _listParameters = new ArrayList<Expression>();
  /** the name of the current parameter data
   */
  private String _strNameOfNamedParameter = "";
  /** the label of the current parameter data
   */
  private String _strLabelOfNamedParameter = "";
  /** the type of the current parameter data
   */
  private String _strTypeOfNamedParameter = "";
  /** the list of Named Parameter
   * each hold one parameter (a number or a distribution) ..
   */
  private Map<String, Parameter> _allNamedParameters = new LinkedHashMap<String, Parameter>();

  /** Constructor
   * @param tags calling CeciliaTags
   */
  public TagParameters (CeciliaTags tags) {
    super(tags);
  }

  /** Parse the current tag data
   * @param qName name of the tag that may be some new data
   * @param attr attributes associate to the tag
   */
  @Override
  public void enterTag (String qName, Attributes attr) {
    // A missing or non-numeric COMPUTE_TIME is passed on as null and reported by addMissionTime.
    if (isInTheTag(qName, "TREE")) {
      // recuperation of the time of calculation
      String strTime = getAttributeValue(attr, "COMPUTE_TIME");
      Double time = null;
      if (strTime != null) {
        try {
          time = Double.parseDouble(strTime);
        } catch (NumberFormatException nfe) {
          time = null;
        }
      }
      addMissionTime(time);
    }else if (_tagsParameterType.containsKey(qName)){
      // This type applies to the next declared named parameter and is reset when NPARAM closes.
      _strTypeOfNamedParameter = _tagsParameterType.get(qName);
    }else if (isInTheTag(qName, "NPARAM")) {
      // get the name of the Parameter Data
      readNameOfNamedParameter(attr);
    }else if (isInTheTag(qName, "LOGNORMAL")) {
      // New parameter equal to a log normal law
      createParameterNLog(attr);
    }else if (isInTheTag(qName, "UNIFORM")) {
      // New parameter equal to an uniforme law
      createParameterUnif(attr);
    }else if (isInTheTag(qName, "VALUE_PARAMETER")) {
      // New Value parameter, 
      createParameterValue(attr);
    }else if (isInTheTag(qName, "PARAMETER_REF")) {
      // New Parameter Reference, 
      createParameterRef(attr);
    }
  }

  /** does nothing, because parameter tag does not hold any information in it
   * @param caracters for previous data, not needed in a parameter tag
   */
  @Override
  public void intoTag (String caracters) {
    // empty
  }

  /** leave the current tag and store(when needed) the data defined inside 
   * @param qName name of the tag that is the data or a new data, not needed the name
   */
  @Override
  public void leaveTag (String qName) {
    if (isInTheTag(qName,"NPARAM")) {
      // declare the Parameter Data
      declareNamedParameter();
    }
  }


  /** erase the previous list of parameters
   * where is no more parameter !!
   */
  @Override
  public void clear () {
    _listParameters.clear();
  }

  /** get the list of parameters of the last law
   * null when there is no parameter for it
   * @return parameters the list of parameters necessary for the last law
   */
  public List<Expression> getListParameters () {
    // This returns the live list, not a copy, so changes made by a caller affect the collected
    // parameters.
    return _listParameters.isEmpty() ? null : _listParameters;
  }

  /** add parameters in the list of last law
   */
  public void addParameters (List<Expression> list) {
    _listParameters.addAll(list);
  }

  /** recover the name and the comment of the named parameter
   *  @param attr attribute for this tag
   */
  private void readNameOfNamedParameter (Attributes attr) {
    String name = getAttributeValue(attr, "NAME");
    // A missing NAME is reported, but the name is still set to null, so declareNamedParameter
    // skips the declaration.
    if (name == null) {
      addNewError( Resources.formatMsg("CECILIA_TAG_ERR_FIELD_MISSING",
                      Resources.getString("VOC_PARAMETER"), "NAME"));
    }
    _strNameOfNamedParameter = name;
    String comment = getAttributeValue(attr, "COMMENT");
    if(comment != null){
      // Without COMMENT the label keeps its current value, which declareNamedParameter resets to
      // "".
      _strLabelOfNamedParameter = comment;
    }
  } // end of readNameOfNamedParameter() method

  private void declareNamedParameter () {
    // A declaration needs exactly one collected expression. Zero or several expressions are
    // dropped without a message. A repeated name replaces the earlier entry.
    if(_strNameOfNamedParameter != null && !_strNameOfNamedParameter.isEmpty() && _listParameters.size() == 1){
      // remove illegal characters
      String name = checkName(_strNameOfNamedParameter);
      // The expression is taken before clear() empties the list. The Parameter keeps its own
      // reference to it.
      Parameter parameter = new Parameter(name, _listParameters.get(0));
      if(_strLabelOfNamedParameter != null && !_strLabelOfNamedParameter.isEmpty()){
        parameter.setLabel( _strLabelOfNamedParameter );
      }
      if(_strTypeOfNamedParameter != null && !_strTypeOfNamedParameter.isEmpty()){
        parameter.addAttribute("'Type@Albizia'", _strTypeOfNamedParameter);
      }
      // Put it in all Parameters
      _allNamedParameters.put(name, parameter);
    }
    // Reset the tmp list
    _strNameOfNamedParameter = "";
    // Name, label and type are reset on every NPARAM close, so nothing carries over to the next
    // declaration.
    _strLabelOfNamedParameter = "";
    _strTypeOfNamedParameter = "";
    // Only one parameter per Named Parameter Data
    clear();
  }

  /** Set the mission time of the current store
   * @param time the missiontime to be set
   * Sauvegarde le temps de mission
   */
  private void addMissionTime (Double time) {
    if (time == null) {
      addNewError(Resources.getString("CECILIA_PARAMETER_ERR_FIELD_MISSIONTIME"));
      return;
    }
    // we have to have a specific expression for the mission time
    ExpressionMissionTime missionTime = (ExpressionMissionTime) getCurrentStore().getExpressionMissionTime();
    // The store's mission time expression must be an ExpressionMissionTime, or the cast throws
    // ClassCastException.
    missionTime.setTime(time);
  } // end of addMissionTime() method

  /** create a new Expression that wrap it parameter
   * @param paramValue the string value of the parameter
   * @return the wrapping parameter as an Expression
   */
  Expression parseParameterOfLaw (String paramValue) {
    // NaN is always replaced, either by the parsed value or by 1.0.
    double value = Double.NaN;
    try {
      value = Double.parseDouble(paramValue);
    }  catch (NumberFormatException nbe) {
      // not a number: report it and use 1.0
      addNewError(Resources.getString("CECILIA_PARAMETER_ERR_FORMAT_NUMBER"));
      // Non-numeric text such as "abc" becomes 1.0 after the error is reported. A null string
      // throws NullPointerException, which is not caught here, so callers check for null first.
      value = 1.0;
    }
    return new ExpressionConstant(value);
  }

  /** add a new uniform distribution with min and max parameters
   * puis on l'ajoute à la liste des parametres en tant qu'un seul
   * @param attr ne peut être null
   */
  private void createParameterUnif (Attributes attr) {
    String strMin = getAttributeValue(attr, "MIN");
    String strMax = getAttributeValue(attr, "MAX");
    // MIN and MAX are both required and are passed in that order. The deviate counts as a single
    // law parameter.
    if ((strMin != null) && (strMax != null)) {
      // Le premier parametre c'est le min et le second le max !!
      Expression min = parseParameterOfLaw(strMin);
      Expression max = parseParameterOfLaw(strMax);
  
      // create the uniform
      Expression rnd =  new ExpressionRandomDeviate(ExpressionRandomDeviate.Type.UNIF, min, max);
  
      // Add new parameter to the list
      _listParameters.add(rnd);
    } else {
      addNewError(Resources.getString("CECILIA_PARAMETER_ERR_MISSING_LAW_FIELD"));
    }

  }

  /** add a new log normal distribution with mean and error parameters
   * puis on l'ajoute à la liste des parametres en tant qu'un seul
   * @param attr ne peut être null
   */
  private void createParameterNLog (Attributes attr) {
    String strMean = getAttributeValue(attr, "MEAN");
    String strError = getAttributeValue(attr, "ERROR");
    // MEAN and ERROR are both required. The deviate receives mean, error and a fixed 0.9, in that
    // order.
    if ((strMean != null) && (strError != null)) {
      // Le premier parametre c'est le mean et le second le error !!
      Expression mean = parseParameterOfLaw(strMean);
      Expression error = parseParameterOfLaw(strError);

      // create the Normal + LOG
      Expression rnd =  new ExpressionRandomDeviate(ExpressionRandomDeviate.Type.NLOG
          , mean, error, new ExpressionConstant(0.9));
  
      // Add new parameter to the list
      _listParameters.add(rnd);
    } else {
      addNewError(Resources.getString("CECILIA_PARAMETER_ERR_MISSING_LAW_FIELD"));
    }

  }

  /** 
   * Add a constant value parameter
   * puis on l'ajoute à la liste des parametres
   */
  private void createParameterValue (Attributes attr) {
    String paramValue = getAttributeValue(attr, "VALUE");
    if (paramValue == null) {
      addNewError(Resources.getString("CECILIA_PARAMETER_ERR_MISSING_FIELD"));
      // A missing VALUE adds nothing, so the law sees one parameter fewer.
      return;
    }
    // le parametre lui meme
    Expression param =  parseParameterOfLaw(paramValue);
  
    // Add new parameter to the list
    _listParameters.add(param);

  }

  /** Verifier un reference d'un parametre, si il est en local on le referencie
   * sinon une valeur fixe est utilisee
   * puis on l'ajoute à la liste des parametres
   */
  private void createParameterRef (Attributes attr) {
    String value = getAttributeValue(attr, "VALUE");
    if (value == null) {
      addNewError(Resources.getString("CECILIA_PARAMETER_ERR_MISSING_FIELD"));
    }
    // remove illegal characters
    String name = checkName(value);
  
    // A Reference to another parameter
    // firt, check if it is defined in the current store
    Parameter parameter = getCurrentStore().getParameter(name);
    // The current store is searched first, then the named parameters. A named parameter that is
    // found gets copied into the store, so later references find it there.
    if(parameter == null){
      parameter = getNamedParameter(name);
      if(parameter != null){
        // add if it is not already existing in
        getCurrentStore().setParameter(name, parameter);
      }
    }
    if (parameter != null) {
      // on le reference
      Expression exp = new ExpressionParameter(parameter);
      
      // Add new parameter to the list
      _listParameters.add(exp);

    } else {
      // An unresolved reference becomes the constant 1e-6, which keeps the law's parameter count
      // unchanged.
      addNewWarning(Resources.formatMsg("CECILIA_PARAMETER_WARN_MISSING_DECLARATION", name));
      // on met une valeur fixe
      _listParameters.add(new ExpressionConstant(1e-6));
    }

  }

  /**
   * The lookup uses the name after checkName, as stored by declareNamedParameter.
   */
  public Parameter getNamedParameter (String name) {
    return _allNamedParameters.get(name);
  }

}
