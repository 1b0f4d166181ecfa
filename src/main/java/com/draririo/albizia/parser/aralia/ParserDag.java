/*
 * Parses DAG-format text by delegating to an AraliaParser, or to a SimTree21Parser when the format
 * is SIMTREE21, each built on this parser's store. The delegate reports into this parser's error
 * handler, and parse succeeds only when that handler is still empty afterwards.
 */
package com.draririo.albizia.parser.aralia;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.parser.Parser;
import com.draririo.albizia.store.Store;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.logging.Level;

/**
 * Parser object for DAG format.
 */
public class ParserDag extends Parser {

	/**
	 * Set at construction; only SIMTREE21 makes createParser choose the other parser.
	 */
	protected AlbiStore.Format _format;

	public ParserDag(Store store, String locator, AlbiErrorHandler error, AlbiStore.Format format) {
		super(store, locator, error);
		this._format = format;
	}

	AraliaParser createParser(Reader reader) {
		switch (_format) {
		case SIMTREE21:
			return new SimTree21Parser(reader, _store);
		default:
			return new AraliaParser(reader, _store);
		}
	}

	@Override
	public boolean parse(Reader reader) {
		AraliaParser parse = createParser(reader);
		parse.setErrorHandler(getLocatorDesc(), getErrorHandler());
		try {
			parse.parse();
			return getErrorHandler().isEmpty();
		} catch (Exception e) {
			// Any exception becomes a ParseException at the delegate's current line, is logged as
			// a warning, and makes parse return false.
			this.addError(new Parser.ParseException(e, this.getLocatorDesc(), parse.getCurrentLine()));
			Resources.LOGGER.log(Level.WARNING, "Line " + parse.getCurrentLine() + " : Internal parser error [" + e.getMessage() + "]", e);
			return false;
		}
	}

	@Override
	public boolean parse(InputStream input) {
		return this.parse(new InputStreamReader(input));
	}

}

//##############################################################################
//## END OF FILE
//##############################################################################
