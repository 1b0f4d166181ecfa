/*
 * Extends the SAX handler so that attributes ending in "@aw'" become "@Albizia'" attributes on
 * parameters, basic events, gates, house events and CCF groups. createFactory installs a factory
 * whose element handlers override putAttribute: known "@aw'" names are converted, other "@aw'"
 * names are dropped, and every other name goes to the base handler. Graphics strings go through
 * parseGraphicsAttribute and the inner AWGraphic parser. The two warning sets are shared by all
 * graphics read by one handler, so each bad folder or plane name is warned about once. At
 * endDocument the 'null@aw' variable is removed or renamed before the base handler finishes.
 */
package com.draririo.albizia.parser.openpsa;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiError;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiExpression;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.expression.Expression;
import com.draririo.albizia.parser.BasicLexer;
import com.draririo.albizia.parser.ConstantOPSArlShop;
import com.draririo.albizia.parser.aralia.AraliaParser;
import com.draririo.albizia.store.Node;
import com.draririo.albizia.store.Store;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class HandlerOPSArlShop extends HandlerOPSA implements ConstantOPSArlShop {

  public HandlerOPSArlShop(Store store, String locatorDesc, AlbiErrorHandler hError) {
    super(store, locatorDesc, hError);
  }

  @Override
  public void endDocument() throws SAXException {
    // Only the first variable named 'null@aw' is handled, and the loop breaks right after removing
    // or renaming it, so iteration never resumes over a changed collection. An unreferenced one is
    // deleted, while one still used by a parent is kept under the name 'Null@Albizia' so those
    // references stay valid.
    for (AlbiNode node : _store.getVariables().values()) {
      if ("'null@aw'".equals(node.getName())) {
        if(node.getParentsNumber() == 0) {
          _store.removeVariable(((Node)node)); // null@aw
        } else {
          _store.renameVariable(node, "'Null@Albizia'");
        }
        break;
      }
    }
    super.endDocument();
  }
  
  /**
   * Shared by every AWGraphic of this handler: each distinct folder or plane name with a forbidden
   * character is warned about once, however many graphics use it.
   */
  Set<String> _foldersWithWarning = new HashSet<String>();
  Set<String> _planesWithWarning = new HashSet<String>();

  /**
   * One graphic entry of the form {folder,plane,x,y,w,h}, e.g. {Top,Page1,10,20,30,40}. parse
   * fills the fields from the lexer, convert cleans the names and toString writes them back.
   */
  class AWGraphic {
    String _folder;
    String _plane;
    long _x;
    long _y;
    long _w;
    long _h;

    /**
     * Reads characters up to the first single comma and consumes it, so it serves for both folder
     * and plane. A doubled comma yields one literal comma, e.g. A,,B,P gives A,B. Returns null if
     * the value ends first.
     */
    String parseFolder(BasicLexer lex) {
      StringBuffer path = new StringBuffer();
      char car;
      do {
        car = lex.readChar();
        if (car == 0) {
          return null;
        }
        if (car == ',') {
          if (lex.readChar() == ',') {
            path.append(car); // doubled comma stands for a literal comma
            car = ' '; // keep reading
          } else {
            lex.ungetChar(); // back to marker
          }
        } else {
          path.append(car);
        }
      } while (car != ',');
      return path.toString();
    }

    /**
     * A leading minus is warned about and the value becomes 0, e.g. -5 gives 0. Otherwise the
     * character is pushed back and the lexer's integer is returned as is, Long.MIN_VALUE included,
     * which parse treats as failure.
     */
    long readNextInteger(BasicLexer lex) throws SAXParseException {
      boolean neg = false;
      if (lex.readNextChar() == '-') {
        warning(new SAXParseException(
          Resources.formatMsg("OPSAEXT_FT9_NEGATIVE_LENGTH", lex.getBuffer()), _locator));
        neg = true;
      } else {
        lex.ungetChar(); // back to integer
      }
      long result = lex.readNextInteger();
      return neg ? 0 : result;
    }

    /**
     * Expects the lexer to be just before '{'. Returns false at the first malformed part, leaving
     * the fields read so far set; on true the closing '}' has been consumed.
     */
    boolean parse(BasicLexer lex) throws SAXParseException {
      if (lex.readNextChar() != '{')
        return false;
      // parse folder
      _folder = parseFolder(lex);
      if (_folder == null) {
        return false;
      }
      // parse plane
      _plane = parseFolder(lex);
      if (_plane == null) {
        return false;
      }
      // parse numbers
      _x = readNextInteger(lex);
      if (_x == Long.MIN_VALUE) {
        return false;
      }
      if (lex.readNextChar() != ',')
        return false;
      _y = readNextInteger(lex);
      if (_y == Long.MIN_VALUE) {
        return false;
      }
      if (lex.readNextChar() != ',')
        return false;
      _w = readNextInteger(lex);
      if (_w == Long.MIN_VALUE) {
        return false;
      }
      if (lex.readNextChar() != ',')
        return false;
      _h = readNextInteger(lex);
      if (_h == Long.MIN_VALUE) {
        return false;
      }
      // check end
      if (lex.readNextChar() != '}')
        return false;
      return true;
    }

    /**
     * Replaces '"' and '/' by spaces before turning backslashes into '/', so every '/' in the
     * result comes from a backslash: Sys\Sub/A becomes Sys/Sub A. Returns whether a forbidden
     * character was found, which parseGraphicsAttribute ignores.
     */
    boolean convert() throws SAXParseException {
      boolean result = false;
      if(_folder.contains("\"") || _folder.contains("/")) {
        if(!_foldersWithWarning.contains(_folder)) {
          _foldersWithWarning.add(_folder);
          warning(new SAXParseException(
            Resources.formatMsg("OPSAEXT_FT9_FORBID_CHAR_FOLDER", _folder), _locator));
        }
        _folder = _folder.replace('"', ' ').replace('/', ' ');
        result = true;
      }
      _folder = _folder.replace('\\', '/');
      if(_plane.contains("\"") || _plane.contains("/")) {
        if(!_planesWithWarning.contains(_plane)) {
            _planesWithWarning.add(_plane);
            warning(new SAXParseException(
              Resources.formatMsg("OPSAEXT_FT9_FORBID_CHAR_PLANE", _plane), _locator));
        }
        _plane = _plane.replace('"', ' ').replace('/', ' ');
        result = true;
      }
      _plane = _plane.replace('\\', '/');
      return result;
    }

    /**
     * Writes the quoted folder and plane with x and y only; width and height are not output, e.g.
     * {"Top","Page1",10,20}.
     */
    @Override
    public String toString() {
      StringBuffer buf = new StringBuffer(256);
      buf.append("{\"").append(_folder).append("\"");
      buf.append(",\"").append(_plane).append("\"");
      buf.append(",").append(_x);
      buf.append(",").append(_y);
      buf.append("}");
      return buf.toString();
    }
  }

  /**
   * Reads comma-separated graphics until the character after one is not a comma, which makes the
   * whole value valid. A value not starting with '{', or a graphic that fails to parse, leaves
   * bResult false; that is reported as an error unless the value is blank.
   */
  public void parseGraphicsAttribute(String attrValue, Node node, boolean isGate) throws SAXParseException {
    BasicLexer lex = new BasicLexer(attrValue);
    List<AWGraphic> graphics = new ArrayList<AWGraphic>();
    boolean bResult = false;
    // The '{' is pushed back because AWGraphic.parse reads it itself.
    while (!bResult && lex.readNextChar() == '{') {
      lex.ungetChar();
      AWGraphic grph = new AWGraphic();
      if (!grph.parse(lex))
        break;
      graphics.add(grph);
      if (lex.readNextChar() != ',')
        bResult = true;
    }
    // bResult is only set after a graphic was added, so the list is not empty here.
    if (bResult) {
      if (graphics.size() > 0) {
        StringBuffer strGraphics = new StringBuffer();
        StringBuffer strPlane = null;
        for (AWGraphic awGraphic : graphics) {
          awGraphic.convert();
          // For gates only the first graphic gives the plane, joining folder and plane with no
          // separator, e.g. folder Top and plane Page1 give TopPage1.
          if(strPlane == null && isGate) {
            // rebuild the plane of the event
            strPlane = new StringBuffer();
            strPlane.append(awGraphic._folder).append(awGraphic._plane);
          }
          // Each graphic is followed by a comma and the last one is removed below, so two graphics
          // give {..},{..}.
          strGraphics.append(awGraphic.toString()).append(",");
        }
        if(strPlane != null) {
          node.addAttribute("'Plane@Albizia'", strPlane.toString());
        }
        if (strGraphics.length() > 1) {
          strGraphics.deleteCharAt(strGraphics.length() - 1); // last comma
          node.addAttribute("'Graphics@Albizia'", strGraphics.toString());
        }
      }
    } else if (attrValue.trim().length() > 0) {
      error(new SAXParseException("Error in syntax of 'graphics@aw' attribute: " + attrValue, _locator));
    }
  }

  @Override
  protected HandlerFactoryElt createFactory() {
    return new HandlerFactoryEltArlShop(this);
  }

  class HandlerFactoryEltArlShop extends HandlerFactoryElt {
    HandlerFactoryEltArlShop(HandlerOPSArlShop owner) {
      super(owner);
    }

    @Override
    public HandlerElement createHEltParameter() {
      return new HandlerEltParameter(_owner) {
        @Override
        protected void putAttribute(String name, String value) {
          // Known parameter-type values are copied to 'Type@Albizia' unchanged, and an unknown
          // value adds nothing. The shortcut becomes 'Macro@Albizia', other names ending in @aw'
          // are dropped, and the rest go to the base handler.
          if ("'parameter-type@aw'".equals(name)) {
            String type = null;
            if ("other".equals(value)) {
              type = "other";
            } else if ("probability".equals(value)) {
              type = "probability";
            } else if ("rate".equals(value)) {
              type = "rate";
            } else if ("duration".equals(value)) {
              type = "duration";
            } else if ("factor".equals(value)) {
              type = "factor";
            } else if ("boolean".equals(value)) {
              type = "boolean";
            }
            if (type != null)
              _param.addAttribute("'Type@Albizia'", type);
          } else if ("'parameter-shortcut@aw'".equals(name)) {
            _param.addAttribute("'Macro@Albizia'", value);
          } else if (! name.endsWith("@aw'")) {
            super.putAttribute(name, value);
          }
        }
      };
    }

    @Override
    public HandlerElement createHEltBasicEvent() {
      return new HandlerEltBasicEvent(_owner) {
        @Override
        protected void putAttribute(String name, String value) throws SAXException {
          // Maps the symbol to an Albizia type name, e.g. non-basic-event becomes default; unknown
          // symbols add nothing.
          if ("'basic-event-symbol@aw'".equals(name)) {
            String type = null;
            if ("basic-event".equals(value)) {
              type = "basic";
            } else if ("non-basic-event".equals(value)) {
              type = "default";
            } else if ("expand".equals(value)) {
              type = "expand";
            } else if ("dormant-failure".equals(value)) {
              type = "dormant";
            } else if ("condition".equals(value)) {
              type = "condition";
            }
            if (type != null)
              super.putAttribute("'Type@Albizia'", type);
          } else if ("'aralia-export@aw'".equals(name)) {
            // The value is parsed as an Aralia law under the name Internal-Law[event name] with
            // its own error handler. Its errors are wrapped and passed to this handler's error
            // handler, and the distribution is set only when there were none.
            AlbiErrorHandler hErrorDag = new AlbiErrorHandler();
            AlbiExpression distrib = (AlbiExpression) getStore().loadStreamSpecific(AlbiStore.Format.ARALIA,
              new StringReader(value), "Internal-Law[" + _node.getName() + "]", hErrorDag, (short) AraliaParser.START_LAW);
            if (hErrorDag.withError()) {
              Iterator<AlbiError> iError = hErrorDag.iterator();
              while (iError.hasNext()) {
                AlbiError err = iError.next();
                HandlerOPSArlShop.this._hError.addError(new DelegateError(
                    Resources.formatMsg("OPSAEXT_FT9_DELEGATE_LOG_EXPORT", "'aralia-export@aw'"),
                    err, false));
              }
            } else if (distrib != null) {
              _node.setDistribution((Expression) distrib);
            }
          } else if ("'graphics@aw'".equals(name)) {
            parseGraphicsAttribute(value, _node, false);
          } else if ("'datasrc-userflag@aw'".equals(name)) {
            // Boolean.parseBoolean is true only for "true" in any case; any other value adds no
            // flag.
            if(Boolean.parseBoolean(value)) {
              super.putAttribute("'Flag@Albizia'", "true");
            }
          } else if (! name.endsWith("@aw'")) {
            super.putAttribute(name, value);
          }
        }

        // Keeps a distribution already on the event, such as one set from 'aralia-export@aw', so a
        // later one does not replace it.
        @Override
        protected void setDistribution(Node event, Expression distrib) {
          if (event.getDistribution() == null) // if not set
            super.setDistribution(event, distrib);
        }
      };
    }

    @Override
    public HandlerElement createHEltGate() {
      return new HandlerEltGate(_owner) {
        @Override
        protected void putAttribute(String name, String value) throws SAXException {
          if ("'graphics@aw'".equals(name)) {
            // Gates pass true so that their first graphic also sets 'Plane@Albizia'.
            parseGraphicsAttribute(value, _node, true);
          } else if ("'datasrc-userflag@aw'".equals(name)) {
            if(Boolean.parseBoolean(value)) {
              super.putAttribute("'Flag@Albizia'", "true");
            }
          } else if (! name.endsWith("@aw'")) {
            super.putAttribute(name, value);
          }
        }
      };
    }

    @Override
    public HandlerElement createHEltHouseEvent() {
      return new HandlerEltHouseEvent(_owner) {
        @Override
        protected void putAttribute(String name, String value) throws SAXException {
          if ("'graphics@aw'".equals(name)) {
            parseGraphicsAttribute(value, _node, false);
          } else if ("'datasrc-userflag@aw'".equals(name)) {
            if(Boolean.parseBoolean(value)) {
              super.putAttribute("'Flag@Albizia'", "true");
            }
          } else if (! name.endsWith("@aw'")) {
            super.putAttribute(name, value);
          }
        }
      };
    }

    @Override
    public HandlerElement createHEltCCF() {
      // CCF groups take only the user flag; all their other @aw' attributes are dropped.
      return new HandlerEltCCF(_owner) {
        @Override
        protected void putAttribute(String name, String value) throws SAXException {
          if ("'datasrc-userflag@aw'".equals(name)) {
            if(Boolean.parseBoolean(value)) {
              super.putAttribute("'Flag@Albizia'", "true");
            }
          } else if (! name.endsWith("@aw'")) {
            super.putAttribute(name, value);
          }
        }
      };
    }
  }

}
