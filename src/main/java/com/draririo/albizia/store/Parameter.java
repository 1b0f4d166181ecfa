package com.draririo.albizia.store;

import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiParameter;
import com.draririo.albizia.api.AlbiProperties;
import com.draririo.albizia.expression.Expression;
import com.draririo.albizia.expression.ExpressionConstant;
import com.draririo.albizia.util.CopyUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * Albizia peut manipuler des expressions paramétrées.
 * Un paramètre est définie par un nom et une expression.
 *  
 */
public class Parameter extends Expression implements AlbiParameter
{

  /** Le nom d'un paramètre dans le format DAG. */
  public static final String DAG_ATTR_PARAM = "parameter";

  /** le nom du paramètre */
  String _name;

  /** l'expression du paramètre */
  Expression _value;
  
  /** label associé au paramètre */
  private String _label;

  /** la table d'attributs d'un paramètre */
  private Map<String, String>  _attributes;

  /**
   * Construit un paramètre et l'initialise avec un NAN
   * @param name le nom du paramètre
   */
  public Parameter(String name)
  {
    _name = new String(name);
    // Until a value is set, evaluation reads NaN.
    _value = new ExpressionConstant(Double.NaN);

  }

  /**
   * Construit un paramètre
   * @param name le nom du paramètre
   * @param value l'expression associée. Ne peut etre NULL.
   */
  public Parameter(String name,Expression value)
  {
    _name = new String(name);
    _value = value;
  }

  @Override
  public boolean equals(Object obj)
  {
    // Equality compares name, value expression and label. Attributes and users are ignored.
    if (obj == this)
    {
      return true;
    }

    if (obj == null)
    {
      return false;
    }
    if (obj.getClass() != this.getClass())
    {
      return false;
    }

    final Parameter other = (Parameter) obj;
    if (!_name.equals(other._name))
    {
      return false;
    }
    if (!_value.equals(other._value))
    {
      return false;
    }
    if (_label == null)
    {
      if (other._label != null)
      {
        return false;
      }
    }
    else
    {
      if (!_label.equals(other._label))
      {
        return false;
      }
    }
    return true;
  }

  @Override
  public String getName()
  {
    return _name;
  }
  
  void setName(String newName)
  {
    _name = newName;
  }
  
  @Override
  public Expression getExpression()
  {
    return _value;
  }

  void setValue(Expression value)
  {
    _value = value;
  }
  
  @Override
  public String getLabel()
  {
    return _label;
  }

  @Override
  public void setLabel(String lbl)
  {
    _label = lbl;
  }
  
  @Override
  public Map<String, String> getAttributes()
  {
    return _attributes;
  }

  @Override
  public void addAttribute(String attr, String val)
  {
    if (_attributes == null)
    {
      _attributes = new TreeMap<>();
    }
    _attributes.put(attr, val);
  }

  @Override
  public String getAttribute(String nameAttr)
  {
    if (_attributes == null)
    {
      return null;
    }
    return _attributes.get(nameAttr);
  }
  
  /** Les expressions qui utilisent ce paramètre */
  List<ParameterUser>  _users=new ArrayList<>();

  /** ajoute un utilisateur de ce parametre */
  public void addUser(ParameterUser user) {_users.add(user)  ;}

  /** enleve un utilisateur de ce parametre */
  public void removeUser(ParameterUser user) {_users.remove(user);}

  @Override
  public void setFlag(int value, boolean withChildren)
  {
    super.setFlag(value, withChildren);
    if (withChildren)
    {
      // Flags reach the value expression only when children are requested.
      _value.setFlag(value, withChildren);
    }
  }

  @Override
  public void clearValue()
  {
    super.clearValue();
    // The value expression is cleared as well.
    _value.clearValue();
  }

  // Partie évaluation numérique
  @Override
  public double evaluate()
  {
    return _value.getValue();
  }
  
  @Override
  public boolean verify(AlbiErrorHandler errorHandler, AlbiProperties props)
  {
    return _value.verify(errorHandler, props);
  }

  @Override
  public boolean withSensibility()
  {
    // Parameters report no sensitivity, and playSensibility does nothing.
    return false;
  }

  @Override
  public void playSensibility(Random random, AlbiProperties props)
  {
    // (NOP)
  }
  
  @Override
  public void printDAG(Appendable out, boolean first) throws IOException
  {
    // Les parametres sont porte par un champ distinct de "law",
    // ce champ se nomme "parameter". 
    out.append("parameter set ");
    // A parameter is written as its own "parameter set" line, never inside a law. The first
    // argument is ignored, and the value is always printed with first set to true.
    out.append(_name);
    out.append(" ");
    _value.printDAG(out, true);
    out.append(";\n");

    if (_attributes != null)
    {
      for (Map.Entry<String, String> attr : _attributes.entrySet())
      {
        String key = attr.getKey();
        if (!key.startsWith("#")) // les attributs qui commencent par # sont des attributs de noms réservés de albizia
        {
          out.append("attribute set ");
          out.append(key);
          out.append(" ");
          // The "parameter" keyword attaches the attribute to a parameter. Key k with value v on
          // parameter p writes: attribute set k parameter p "v" ;
          out.append(Parameter.DAG_ATTR_PARAM);
          out.append(" ");
          out.append(getName());
          out.append(" \"");
          out.append(attr.getValue());
          out.append("\" ;\n");
        }
      }
    }
}

  //-------------------------------------------------------------------------------------------------
  @Override
  public Parameter getCopy(CopyUtility util,Store store)
  {
    Object ref=util.getRef(this);
    if (ref==null)
    {
      // The copy is memoized through util, as for nodes, so a parameter shared by several
      // expressions is copied once. Users are not copied, so the copy starts with an empty user
      // list.
      Parameter copy=new Parameter(_name);
      copy.copy(this, util,store);
      util.setRef(this, copy);
      return copy;
    }
    else
    {
      return (Parameter) ref;
    }
  }

  /**
   * Effectue la copie de la source vers this.
   * @param src la source
   * @param util l'utilitaire de copie
   * @param store le conteneur cible
   */
  @Override
  protected void copy(Expression src, CopyUtility util,Store store)
  {
    // super.copy runs first. The Parameter fields are filled only when the source is a Parameter.
    super.copy(src, util,store);
    if (src instanceof Parameter)
    {
      Parameter param=(Parameter) src;
      _label=param.getLabel();
      if (param.getAttributes()!=null)
      {
        _attributes=new TreeMap<String,String>(param.getAttributes());
      }
      _value=param.getExpression().getCopy(util, store);
    }
  }
  
}
