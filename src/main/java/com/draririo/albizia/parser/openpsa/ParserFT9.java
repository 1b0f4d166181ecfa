/*
 * Reads a zip-packaged model whose entries graphic.xml and logical.xml are each run through their
 * own SAX handler, then merges the two results. parse walks the zip entries, and parseXml runs one
 * entry and turns every failure into a recorded ParseException. The logical handler is given the
 * shared store, while the graphic handler collects layout text keyed by node name. Once both
 * entries have parsed, graphic and plane text is attached to the store's variables, missing data
 * is reported per node, and the logical handler finalizes the store.
 */
package com.draririo.albizia.parser.openpsa;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.parser.ConstantFT9;
import com.draririo.albizia.parser.Parser;
import com.draririo.albizia.store.SemanticError;
import com.draririo.albizia.store.Store;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Map;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class ParserFT9 extends Parser implements ConstantFT9
{

  /**
   * Constructor.
   * @param store Store the nodes, parameters.
   * @param locator Locator for the file parsed.
   * @param error Error handler.
   */
  public ParserFT9(Store store, String locator, AlbiErrorHandler error)
  {
    super(store, locator, error);
  }


  /**
   * Returns true only when the SAX parse runs to its end. Every exception is caught here, recorded
   * with the error handler, logged and turned into false, so callers never see a throw. The
   * locator argument supplies line numbers for failures that carry none of their own.
   */
  private boolean parseXml(InputStream stream, DefaultHandler handler, Locator locator, String locatorString)
  {
    try
    {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      // Do not resolve external entities or DTDs.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      // If the platform parser does not support one of these features, setFeature throws before
      // parsing starts, and the failure lands in one of the catch blocks below.
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      SAXParser saxParser = factory.newSAXParser();
      saxParser.parse(stream, handler);
      return true;
    }
    // Catch parser error.
    catch (SAXParseException spe)
    {
      // SAXParseException is caught before its superclass SAXException, so syntax errors keep the
      // line number the parser reported instead of the handler's locator line.
      addError(new ParseException(spe, locatorString, spe.getLineNumber()));
      Resources.LOGGER.log(Level.INFO, "Line " + locatorString + ":" + spe.getLineNumber() + " : Parser exception [" + spe.getMessage() + "]");
    }
    // Catch application parser error.
    catch (SAXException sxe)
    {
      // Exceptions raised from inside the handler are given the line the handler's locator
      // currently points at.
      addError(new ParseException(sxe, locatorString, locator.getLineNumber()));
      Resources.LOGGER.log(Level.INFO, "Line " + locatorString + ":" + locator.getLineNumber() + " : Application parser error [" + sxe.getMessage() + "]");
    }
    // Catch parser configuration error.
    catch (ParserConfigurationException pce)
    {
      addError(new ParseException(pce, locatorString, locator.getLineNumber()));
      Resources.LOGGER.log(Level.SEVERE, "Parser configuration error [" + pce.getMessage() + "]", pce);
    }
    catch (IOException ioe)
    {
      addError(new ParseException(ioe, locatorString, locator.getLineNumber()));
      Resources.LOGGER.log(Level.SEVERE, "IO error [" + ioe.getMessage() + "]", ioe);
    }
    catch (Throwable t)
    {
      // Any other failure, including runtime errors thrown by the handler, still ends as a
      // recorded error and a false result.
      addError(new ParseException(t, locatorString, locator.getLineNumber()));
      Resources.LOGGER.log(Level.SEVERE, "Other error [" + t.getMessage() + "]", t);
    }
    return false;
  }


  private HandlerFT9Graphic parseGraphic(InputStream stream)
  {
    // The entry name is appended to the parser's own description, so messages point at a path
    // ending in /graphic.xml.
    final String locatorString = getLocatorDesc() + "/graphic.xml";
    HandlerFT9Graphic handler = new HandlerFT9Graphic(locatorString, getErrorHandler());
    // A failed parse yields null, which parse treats the same way as an absent entry.
    if (parseXml(stream, handler, handler.getLocator(), locatorString))
    {
      return handler;
    }
    return null;
  }


  private HandlerOPSAFT9 parseLogical(InputStream stream)
  {
    final String locatorString = getLocatorDesc() + "/logical.xml";
    // Unlike the graphic handler, this one is given the store, and parse later calls finalizeStore
    // on it.
    HandlerOPSAFT9 handler = new HandlerOPSAFT9(_store, locatorString, getErrorHandler());
    if (parseXml(stream, handler, handler.getLocator(), locatorString))
    {
      return handler;
    }
    return null;
  }


  /** 
   * Helper to handle not close InputStream. 
   */
  static class NotCloseInputStream extends InputStream
  {
    /**
     * Every call except close is passed straight to this stream, which is the open ZipInputStream.
     */
    InputStream _delegate;


    NotCloseInputStream(InputStream delegate)
    {
      _delegate = delegate;
    }


    @Override
    public int read() throws IOException
    {
      return _delegate.read();
    }


    @Override
    public int read(byte[] b) throws IOException
    {
      return _delegate.read(b);
    }


    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
      return _delegate.read(b, off, len);
    }


    @Override
    public long skip(long n) throws IOException
    {
      return _delegate.skip(n);
    }


    @Override
    public int available() throws IOException
    {
      return _delegate.available();
    }


    /**
     * Does nothing, because SAX parsers may close their input when done. Closing the
     * ZipInputStream would end the scan, and later entries could then not be read.
     */
    @Override
    public void close() throws IOException
    {
      // Not do close!
    }


    @Override
    public void mark(int readlimit)
    {
      _delegate.mark(readlimit);
    }


    @Override
    public void reset() throws IOException
    {
      _delegate.reset();
    }


    @Override
    public boolean markSupported()
    {
      return _delegate.markSupported();
    }

  }


  /**
   * FT9 structure are a zip with 2 files (graphic.xml and logical.xml)
   */
  @Override
  public boolean parse(InputStream input)
  {
    HandlerOPSAFT9 logicalHandler = null;
    HandlerFT9Graphic graphicHandler = null;

    ZipInputStream zipIn = null;
    ZipEntry zipEntry;
    try
    {
      // Each getNextEntry call positions zipIn at the start of that entry's data, and reads stop
      // at the entry's end, so each handler sees only its own file.
      zipIn = new ZipInputStream(input);
      InputStream notCloseIn = new NotCloseInputStream(zipIn);
      while ((zipEntry = zipIn.getNextEntry()) != null)
      {
        // Names must match exactly, so an entry such as model/graphic.xml is skipped. A repeated
        // name replaces the earlier handler, and if the repeat fails to parse, the handler is set
        // back to null.
        if ("graphic.xml".equals(zipEntry.getName()))
        {
          graphicHandler = parseGraphic(notCloseIn);
        }
        else if ("logical.xml".equals(zipEntry.getName()))
        {
          logicalHandler = parseLogical(notCloseIn);
        }
      }
    }
    catch (IOException ioe)
    {
      // An I/O failure ends the scan but not the method; any handlers already set still decide the
      // outcome below.
      ioe.printStackTrace();
    }

    // Unless both entries parsed successfully, nothing is added to the store and the result is
    // false.
    if (logicalHandler != null && graphicHandler != null)
    {
      _store.addAttribute("'Contents@Albizia'", graphicHandler.getContentsPlanes());
      _store.addAttribute("'GraphicOptions@Albizia'", graphicHandler.getDocOptions());
      Map<String, String> graphicsInfo = graphicHandler.getGraphicsInformations();
      for (AlbiNode node : _store.getVariables().values())
      {
        // Add graphic informations. 
        String graphicInfo = graphicsInfo.remove(node.getName());
        if (graphicInfo != null)
        {
          node.addAttribute("'Graphics@Albizia'", graphicInfo);
        }
        else
        {
          // Severity for a missing graphic entry depends on the node kind: leaves and house events
          // get a warning (flag true), and the node named 'Null@Albizia' gets nothing at all.
          // Every other node gets an error (flag false).
          if (node.isLeaf() || node.isHouseEvent())
          {
            // Missing graphic information on an event is only a warning.
            if (!"'Null@Albizia'".equals(node.getName()))
            {
              addError(new SemanticError(node.getName(), "No graphical information!", true));
            }
          }
          else
          {
            addError(new SemanticError(node.getName(), "No graphical information!", false));
          }
        }
      }
      Map<String, String> planeInfo = graphicHandler.getPlaneInformations();
      for (AlbiNode node : _store.getVariables().values())
      {
        // Plane text is looked up only for nodes that are neither leaves nor house events, and a
        // missing entry is recorded as a warning.
        if (!node.isLeaf() && !node.isHouseEvent())
        {
          // Add plane informations.
          String graphicInfo = planeInfo.remove(node.getName());
          if (graphicInfo != null)
          {
            node.addAttribute("'Plane@Albizia'", graphicInfo);
          }
          else
          {
            addError(new SemanticError(node.getName(), "No plane information!", true));
          }
        }
      }
      // Finalizing runs after all attributes are attached. Success then requires
      // getErrorHandler().isEmpty(), checked after everything recorded above and by finalizeStore.
      logicalHandler.finalizeStore(getErrorHandler());
      return getErrorHandler().isEmpty();
    }
    return false;
  }


  /**
   * Always false, so FT9 input must be passed through the InputStream overload.
   */
  @Override
  public boolean parse(Reader reader)
  {
    // This parser does not use characters directly.
    return false;
  }
}
