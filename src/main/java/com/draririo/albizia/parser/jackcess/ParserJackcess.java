package com.draririo.albizia.parser.jackcess;

import com.draririo.albizia.api.AlbiErrorDefault;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.parser.Parser;
import com.draririo.albizia.store.Store;

import java.io.InputStream;
import java.io.Reader;

/**
 * Parser for reading access files.
 * Only accessible with files
 */
public class ParserJackcess extends Parser {

	/**
	 * 
	 * Construct a parser thanks to information for the database to be parsed
	 * 
	 * @param store        a {@link Store} implementation
	 * @param localisation the input to be parsed
	 * @param error        the parser to handler error
	 */
	public ParserJackcess(Store store, String localisation, AlbiErrorHandler error) {
		super(store, localisation, error);
	}

	@Override
	public boolean parse(Reader reader) {
		// Reader input is always rejected: an error is recorded and false is returned.
		// getCurrent() reports null.
		addError(new AlbiErrorDefault("Use Library Error: Parser with access run only with file (use parse(File))", true) {
			@Override
			public String getCurrent() {
				return null;
			}});
		return false;
	}

	@Override
	public boolean parse(InputStream input) {
		// Stream input is rejected in the same way, so only file input can be parsed.
		addError(new AlbiErrorDefault("Use Library Error: Parser with access run only with file (use parse(File))", true) {
			@Override
			public String getCurrent() {
				return null;
			}});
		return false;
	}

}
