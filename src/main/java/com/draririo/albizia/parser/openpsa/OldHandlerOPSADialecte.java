/*
 * Converts attributes ending in "@aw'" to "@Albizia'" attributes through one addAttribute method
 * that dispatches on the kind of object receiving the attribute. The mode starts as STD, or FT9
 * when the FilterFT9 system property is true. It switches to AW when a store receives
 * Application.Name = Aralia-WorkShop, which also records that store. Types, macros, laws and
 * planes are derived only in AW mode, so the store attribute must arrive before the parameter and
 * node attributes it should affect. setDistribution and cleanStore also depend on the mode, and
 * the filter properties are read again on each call.
 */
package com.draririo.albizia.parser.openpsa;

import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiExpression;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.expression.Expression;
import com.draririo.albizia.markov.MarkStore;
import com.draririo.albizia.parser.BasicLexer;
import com.draririo.albizia.parser.aralia.AraliaParser;
import com.draririo.albizia.store.CCF;
import com.draririo.albizia.store.Node;
import com.draririo.albizia.store.Parameter;
import com.draririo.albizia.store.Store;

import java.io.StringReader;

/**
 * <b>Specialisation of handler of dialecte</b>
 *                          
 */
public class OldHandlerOPSADialecte  {
  
  /**
   * Names of system properties read with Boolean.getBoolean, which is true only when the property
   * is set to "true" in any case.
   */
  public static final String PROP_FILTER_AW  = OldHandlerOPSADialecte.class.getName() + ".FilterAW"; // boolean : remove attribute @aw 
  public static final String PROP_FILTER_FT9 = OldHandlerOPSADialecte.class.getName() + ".FilterFT9";// boolean : remove attribute @ft9
  
  protected static final String APPLICATION_NAME = "Application.Name";
  protected static final String APPLICATION_AW = "Aralia-WorkShop";
  
  protected static final String PARAMETER_TYPE = "'parameter-type@aw'";
  protected static final String PARAMETER_TYPE_OTHER = "other";
  protected static final String PARAMETER_TYPE_PROBA = "probability";
  protected static final String PARAMETER_TYPE_RATE = "rate";
  protected static final String PARAMETER_TYPE_DURATION = "duration";
  protected static final String PARAMETER_TYPE_FACTOR = "factor";
  protected static final String PARAMETER_TYPE_BOOL = "boolean";
  protected static final String PARAMETER_MACRO = "'parameter-shortcut@aw'";
  protected static final String BASICEVT_SYMBOL = "'basic-event-symbol@aw'";
  protected static final String BASICEVT_SYMBOL_BEVT = "basic-event";
  protected static final String BASICEVT_SYMBOL_NBEVT = "non-basic-event";
  protected static final String BASICEVT_SYMBOL_EXPAND = "expand";
  protected static final String BASICEVT_SYMBOL_COND = "condition";
  protected static final String BASICEVT_SYMBOL_DORMANT = "dormant-failure";
  
  protected static final String BASICEVT_LAW = "'aralia-export@aw'";
  
  protected static final String BASICEVT_NULL = "'null@aw'";
  
  protected static final String NODE_GRAPHICS = "'graphics@aw'";

  enum Type {
    STD,
    AW,
    FT9
  }; 
  
  Type _type = Type.STD;
  /**
   * Set together with the AW mode, so it is non-null wherever AW-only code uses it.
   */
  Store _store = null;
  
  public OldHandlerOPSADialecte() {
    if(Boolean.getBoolean(PROP_FILTER_FT9))
      _type = Type.FT9;
  }
  
  /**
   * Stores the raw attribute first unless filtered, then derives Albizia attributes. Returns false
   * only when an 'aralia-export@aw' law has parse errors, and true otherwise, including for data
   * of any other type.
   */
  boolean addAttribute(String name, String value, Object data) {
    if (data instanceof Parameter) {
      Parameter param = (Parameter) data;
      if (! isFilteredAttribute(name)) {
        param.addAttribute(name, value);
      }
      if (_type == Type.AW) {
        if (PARAMETER_TYPE.equals(name)) {
          String type = null;
          if (PARAMETER_TYPE_OTHER.equals(value)) {
            type = "other";
          } else if (PARAMETER_TYPE_PROBA.equals(value)) {
            type = "probability";
          } else if (PARAMETER_TYPE_RATE.equals(value)) {
            type = "rate";
          } else if (PARAMETER_TYPE_DURATION.equals(value)) {
            type = "duration";
          } else if (PARAMETER_TYPE_FACTOR.equals(value)) {
            type = "factor";
          } else if (PARAMETER_TYPE_BOOL.equals(value)) {
            type = "boolean";
          }
          if (type != null)
            param.addAttribute("'Type@Albizia'", type);
        } else if (PARAMETER_MACRO.equals(name)) {
          param.addAttribute("'Macro@Albizia'", value);
        }
      } else if (_type == Type.FT9) {
      }
    } else if (data instanceof Node) {
      Node node = (Node) data;
      // Nodes are filtered on @aw' names only; @ft9' names are kept whatever the FT9 property
      // says.
      if (!Boolean.getBoolean(PROP_FILTER_AW) || ! name.endsWith("@aw'")) {
        node.addAttribute(name, value);
      }
      if (_type == Type.AW) {
        if (node.isLeaf()) {
          if (BASICEVT_SYMBOL.equals(name)) {
            String type = null;
            if (BASICEVT_SYMBOL_BEVT.equals(value)) {
              type = "basic";
            } else if (BASICEVT_SYMBOL_NBEVT.equals(value)) {
              type = "default";
            } else if (BASICEVT_SYMBOL_EXPAND.equals(value)) {
              type = "expand";
            } else if (BASICEVT_SYMBOL_DORMANT.equals(value)) {
              type = "dormant";
            } else if (BASICEVT_SYMBOL_COND.equals(value)) {
              type = "condition";
            }
            if (type != null)
              node.addAttribute("'Type@Albizia'", type);
          } else if (BASICEVT_LAW.equals(name)) {
            AlbiErrorHandler hError = new AlbiErrorHandler();
            AlbiExpression distrib = (AlbiExpression) _store.loadStreamSpecific(AlbiStore.Format.ARALIA, 
                new StringReader(value), "Internal-Law[" + node.getName() + "]", hError, (short) AraliaParser.START_LAW);
            if(hError.withError()) {
              return false;
            } else {
              if (distrib!=null) {
                node.setDistribution((Expression)distrib);
              }
            }
          } 
        } 
        // Applies to any node, leaf or not. The first two comma-ended tokens are joined with no
        // separator, so {Top,Page1,10,20} gives TopPage1; a value ending before the second comma
        // gives no plane.
        if (NODE_GRAPHICS.equals(name)) {
          BasicLexer lex = new BasicLexer(value);
          StringBuffer path = new StringBuffer(value.length());
          boolean result = false;
          parsePlane: {
            if (lex.readNextChar() == '{') {
              for(int i=0;i<2;i++) { // max 2 tokens
                char car;
                do {
                  car = lex.readNextChar();
                  if (car == 0) {
                    break parsePlane; // unexpected end of value
                  }
                  if (car != ',') {
                    path.append(car);
                  }
                } while (car != ',');
              }
              result = true;
            }
          }
          if(result && path.length() > 0) {
             node.addAttribute("'Plane@Albizia'", path.toString());
          }
        }
      }
    } else if (data instanceof Store) {
      Store store = (Store) data;
      store.addAttribute(name, value);
      // Only a handler still in STD mode switches, so an FT9 handler stays FT9 even for an
      // Aralia-WorkShop store.
      if (_type == Type.STD) {
        if (APPLICATION_NAME.equals(name) && APPLICATION_AW.equals(value)) {
          _store = store;
          _type = Type.AW;
        }
      }
    } else if (data instanceof MarkStore) {
      MarkStore markov = (MarkStore) data;
      markov.addAttribute(name, value);      
    } else if (data instanceof CCF) {
      CCF ccf = (CCF) data;
      ccf.addAttribute(name, value);
    }
    return true;
  }

  /**
   * Both properties are checked here, but addAttribute uses this method for parameters only.
   */
  public boolean isFilteredAttribute(String name) {
    if (Boolean.getBoolean(PROP_FILTER_AW) && name.endsWith("@aw'"))
      return true;
    if (Boolean.getBoolean(PROP_FILTER_FT9) && name.endsWith("@ft9'"))
      return true;
    return false;
  }

  public void setValue(Store store, Parameter father, Expression child) {
    store.changeParameterValue(father,child);
  }

  /**
   * In AW mode the first distribution wins, e.g. one set from 'aralia-export@aw'; in other modes
   * each call overwrites.
   */
  public void setDistribution(Node father, Expression child) {
    if(_type == Type.AW && father.getDistribution() != null)
      return;
    father.setDistribution(child);
  }
  
  /**
   * Removes the first 'null@aw' variable without parents and returns at once, so iteration never
   * continues after the removal. A 'null@aw' that still has parents is kept.
   */
  public void cleanStore() {
    if(_type != Type.AW)
      return;
    for (AlbiNode node : _store.getVariables().values()) {
      if(BASICEVT_NULL.equals(node.getName()) && node.getParentsNumber() == 0) {
        _store.removeVariable(((Node)node)); // null@aw
        return;
      }
    }
  }

}
