/*
 * Parses a Cecilia input holding several stores into a map of AlbiStore, driving its own SAX
 * parser rather than ParserXML. An anonymous HandlerCecilia creates a CeciliaStoresTags at
 * document start and keeps it in _tags, from which parse reads the map once parsing completes.
 * Every failure becomes a ParseException added to the error handler, is logged, and yields null.
 */
package com.draririo.albizia.parser.cecilia;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiError;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.parser.Parser;
import com.draririo.albizia.parser.ParserXML;
import com.draririo.albizia.parser.cecilia.tags.CeciliaStoresTags;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.logging.Level;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class ParserCeciliaStores {

	private String _locatorString;
	private AlbiErrorHandler _hErrors;

	public ParserCeciliaStores( final String locator, final AlbiErrorHandler error){
		_locatorString= locator;
		_hErrors= error;
	}

	protected String getLocatorDesc(){
		return _locatorString;
	}

	protected void addError( final AlbiError error){
		_hErrors.addError( error);
	}

	/**
	 * Replaced at each document start, so after parse it holds the processor of the latest
	 * document.
	 */
	CeciliaStoresTags _tags= null;

	public Map<String, AlbiStore> parse( final InputStream input) {

		ParserXML.AlbiDefaultHandler handler= new HandlerCecilia(_hErrors) {

			@Override
			public void startDocument() throws SAXException {
				_saxTag= _tags= new CeciliaStoresTags(_hErrors, _locatorDesc);
			}
		};

		try {
			// The features turn off external general and parameter entities and external DTD
			// loading; a factory that does not recognize one throws a SAXException subclass,
			// handled below before any parsing.
			SAXParserFactory factory= SAXParserFactory.newInstance();
			// Pas d'entites generales externes
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser saxParser = factory.newSAXParser();
			saxParser.parse( new InputSource( input), handler);
			// Reached only when parsing completed, so startDocument has already set _tags.
			return _tags.getStores();

		} catch (final SAXParseException spe) {

			// Ajout d'une erreur
			//
			addError( new Parser.ParseException( spe, getLocatorDesc(), spe.getLineNumber() ));

			// Trace d'erreur
			//
			Resources.LOGGER.log(Level.INFO, "Line " + 
					getLocatorDesc() + ":" + 
					spe.getLineNumber() +
					" : Parser exception [" +
					spe.getMessage() + "]");

			// fin de l'analyse
			//
		} catch (final SAXException sxe) {
			
			// SAXParseException is caught first because it extends SAXException and carries its
			// own line; other SAX failures, such as those thrown by tag processors, take the line
			// from the handler's locator, which reports 0 if parsing never started.
			addError(new Parser.ParseException(sxe, getLocatorDesc(), handler.getLocator().getLineNumber()));
			
			Resources.LOGGER.log(Level.INFO, "Line " + getLocatorDesc() + ":" + handler.getLocator().getLineNumber() + " : Application parser error [" + sxe.getMessage() + "]");

			// fin de l'analyse
			//
		} catch (final ParserConfigurationException pce) {
			
			addError(new Parser.ParseException(pce, getLocatorDesc(), handler.getLocator().getLineNumber()));
			
			Resources.LOGGER.log(Level.SEVERE, "Parser configuration error [" + pce.getMessage() + "]", pce);

			// fin de l'analyse
			//
		} catch (final IOException ioe) {
			
			addError(new Parser.ParseException(ioe, getLocatorDesc(), handler.getLocator().getLineNumber()));
			
			Resources.LOGGER.log(Level.SEVERE, "IO error [" + ioe.getMessage() + "]", ioe);

			// fin de l'analyse
			//
		} catch (final Throwable t) {
			
			// Any other failure, including runtime errors from tag processors, ends parsing the
			// same way but is logged as SEVERE.
			addError(new Parser.ParseException(t, getLocatorDesc(), handler.getLocator().getLineNumber()));
			
			Resources.LOGGER.log(Level.SEVERE, "Other error [" + t.getMessage() + "]", t);

			// fin de l'analyse
			//
		}
		// fallout
		//
		return null;
	}
}
