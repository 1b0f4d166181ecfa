/*
 * Parses Aralia-format probability laws and common-cause-failure model lines. parseLawDag checks
 * and strips the closing semicolon of a law and passes the rest to the store's Aralia loader,
 * which starts at the law rule. CCFModelArlShop reads a line through a BasicLexer: first a model
 * name, then numbers and identifiers as arguments, until it meets a word in LAW_KEYWORDS. That
 * word and the rest of the line become the law text. convertModelToCCF then turns the stored name
 * and arguments into a CCF model and its factors, looking up identifiers as store parameters, and
 * getLaw returns the captured law; parse must succeed before either is used.
 */
package com.draririo.albizia.parser.aralia;

import com.draririo.albizia.api.AlbiCCF;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiExpression;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.expression.Expression;
import com.draririo.albizia.expression.ExpressionConstant;
import com.draririo.albizia.expression.ExpressionParameter;
import com.draririo.albizia.parser.BasicLexer;
import com.draririo.albizia.store.CCF;
import com.draririo.albizia.store.Parameter;
import com.draririo.albizia.store.Store;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class UtilityLawParser
{
  /**
   * Returns null for a blank law or one not ending in ';'. Otherwise the semicolon is cut off and
   * the text is loaded with "ParseLaw[idNode]" as its source name, and the result is cast to
   * AlbiExpression.
   */
  public static AlbiExpression parseLawDag(String law, Store hStore, AlbiErrorHandler hErrors, String idNode)
  {
    law = law.trim();

    if ( law.length() == 0 )
    {
      return null;
    }

    if ( law.charAt(law.length() -1) != ';' )
    {
      return null;
    }

    law = law.substring(0, law.length() -1);
    return (AlbiExpression) hStore.loadStreamSpecific(AlbiStore.Format.ARALIA, new StringReader(law), "ParseLaw[" + idNode + "]", hErrors, (short) AraliaParser.START_LAW);
  }

  //////

  public static class CCFModelArlShop
  {
    /**
     * Model name, the arguments in order (Double for numbers, String for identifiers), and the law
     * text that follows them.
     */
    String       ccfmodel;
    List<Object> ccfArgs = new ArrayList<Object>();
    String       law;

    //////

    public boolean parse(BasicLexer lex)
    {
      // An empty model name fails the parse. A new argument list is then created, so calling parse
      // again does not add to the old arguments.
      ccfmodel = lex.readNextIdentify();

      if ( ccfmodel.length() == 0 )
      {
        return false;
      }

      //////

      ccfArgs = new ArrayList<Object>();

      for (;;)
      {
        // Peeks at one char and pushes it back: only a leading digit 0-9 starts a number, and
        // anything else is read as an identifier.
        char cur = lex.readNextChar();
        lex.ungetChar();

        //////

        if ( ( cur >= '0' ) && ( cur <= '9' ) )
        {
          double number = lex.readNextNumber();

          // A NaN from the lexer fails the whole parse.
          if ( Double.isNaN(number) )
          {
            return false;
          }

          ccfArgs.add(number);
          continue;
        }

        String id = lex.readNextIdentify();

        if ( id.length() == 0 )
        {
          return false;
        }

        // The first law keyword ends the arguments. For example, "Alpha 0.9 0.1 exponential
        // lambda" gives model Alpha, arguments [0.9, 0.1] and a law that begins "exponential"
        // followed by the rest of the line. A keyword that comes before any argument fails the
        // parse.
        if ( UtilityLawParser.LAW_KEYWORDS.contains(id) )
        {
          //////

          law = id + " " + lex.readLine();

          if ( ( ccfArgs == null ) || ( ccfArgs.size() == 0 ) )
          {
            return false;
          }

          if ( law == null )
          {
            return false;
          }

          break;
        }
        else
        {
          ccfArgs.add(id);
        }
      }

      return true;
    }

    //////

    protected Expression ccfConvertArg(Object arg, Store hStore)
    {
      // An identifier must name a store parameter, and a number becomes a constant. An unknown
      // name or any other type gives null, which makes convertModelToCCF return false.
      if ( arg instanceof String )
      {
        Parameter pr = hStore.getParameter((String) arg);

        if ( pr == null )
        {
          return null;
        }

        return new ExpressionParameter(pr);
      }

      if ( arg instanceof Number )
      {
        return new ExpressionConstant(((Number) arg).doubleValue());
      }

      return null;
    }

    //////

    public boolean convertModelToCCF(CCF hCCF, Store hStore)
    {
      // ccfmodel must have been set by parse. Names are matched case-sensitively, and an
      // unrecognised name returns true without setting any model.
      ccfmodel = ccfmodel.trim();

      if ( ccfmodel.equals("Alpha") )
      {
        hCCF.setModel(AlbiCCF.Type.ALPHA);
        int nbrMembers = hCCF.getMembers().size();

        // drop trailing zero factors beyond the number of members
        while ( ( ccfArgs.size() > nbrMembers ) && ( ccfArgs.size() > 0 ) )
        {
          Object last = ccfArgs.get(ccfArgs.size() -1);

          if ( !( last instanceof Number ) || ( ((Number) last).doubleValue() != 0.0 ) )
          {
            break;
          }

          ccfArgs.remove(ccfArgs.size() -1);
        }

        // Alpha factors go to indexes 1..n. For example, with 2 members the arguments [0.9, 0.1,
        // 0, 0] are trimmed to [0.9, 0.1] and set as factors 1 and 2; a nonzero or identifier
        // argument stops the trimming.
        for (int idx = 1; idx <= ccfArgs.size(); idx++)
        {
          Expression arg = ccfConvertArg(ccfArgs.get(idx -1), hStore);

          if ( arg == null )
          {
            return false;
          }

          hCCF.setModelFactor(idx, arg);
        }
        return true;
      }
      else
      {
        if ( ccfmodel.equals("beta") )
        {
          hCCF.setModel(AlbiCCF.Type.BETA);

          // The model is already set to BETA when the count is checked, so a wrong count returns
          // false with BETA still in place.
          if ( ccfArgs.size() != 1 )
          {
            return false;
          }

          Expression k = ccfConvertArg(ccfArgs.get(0), hStore);

          if ( k == null )
          {
            return false;
          }

          hCCF.setModelFactor(1, k);
        }
        else
        {
          if ( ccfmodel.equals("MGL") )
          {
            hCCF.setModel(AlbiCCF.Type.MGL);

            int nbrMembers = hCCF.getMembers().size();

            // drop trailing factors equal to 1 beyond the number of members
            while ( ( ccfArgs.size() + 1 > nbrMembers ) && ( ccfArgs.size() > 0 ) )
            {
              Object last = ccfArgs.get(ccfArgs.size() -1);

              if ( !( last instanceof Number ) || ( ((Number) last).doubleValue() != 1.0 ) )
              {
                break;
              }

              ccfArgs.remove(ccfArgs.size() -1);
            }

            // MGL factors start at index 2. With 3 members, [0.2, 0.5, 1, 1] is trimmed while
            // size+1 exceeds 3, which leaves [0.2, 0.5] as factors 2 and 3.
            for (int idx = 1; idx <= ccfArgs.size(); idx++)
            {
              Expression arg = ccfConvertArg(ccfArgs.get(idx -1), hStore);

              if ( arg == null )
              {
                return false;
              }

              hCCF.setModelFactor(idx +1, arg);
            }
            return true;
          }
        }
      }

      return true;
    }

    //////

    public String getLaw()
    {
      return law;
    }
  }

  /**
   * Case-sensitive words that end a CCF argument list and begin its law text.
   */
  protected static HashSet<String> LAW_KEYWORDS = new HashSet<String>(Arrays.asList("constant", "exponential", "GLM", "Weibull", "periodic-test", "NRD", "GLM-asymptotic", "CMT", "dormant", "bound-time"));
}
