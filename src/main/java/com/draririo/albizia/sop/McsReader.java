package com.draririo.albizia.sop;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.parser.BasicLexer;
import com.draririo.albizia.parser.cecilia.CeciliaSAXError;
import com.draririo.albizia.parser.cecilia.ConstantCECILIA;
import com.draririo.albizia.store.Node;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.LocatorImpl;

/**
 * Reads a cut set file and hands its cuts to a McsUser, with the events resolved in a store.
 * <ul>
 * <li>text: an optional header "products(label(top)) =", then one cut per line "{a, -b}",
 * optionally followed by a probability, then "end"; '#' starts a comment;</li>
 * <li>XML: &lt;product probability='..'&gt;&lt;variable name='a' polarity='0'/&gt;&lt;/product&gt;;</li>
 * <li>Cecilia XML: MINIMAL_CUT, CUT PROBABILITY='..', EVENT NAME='..'.</li>
 * </ul>
 * Every event goes through one of the addEvtToCut hooks, with its id and _negative set.
 */
public class McsReader {

	McsUser _user;

	AlbiStore _store;

	/** True when the event given to the next addEvtToCut call is negated. */
	protected boolean _negative;

	/** Line of the text cut being read. */
	int _line;

	public McsReader(McsUser user, AlbiStore store) {
		_user = user;
		_store = store;
	}

	/**
	 * @param ext "xml" for the XML form, else the text form; null to take the file's suffix
	 */
	public void readCuts(File file, String ext) throws IOException {
		if (ext == null) {
			String name = file.getName();
			ext = name.substring(name.lastIndexOf('.') + 1);
		}
		try (Reader in = new BufferedReader(new FileReader(file))) {
			readCuts(in, ext);
		}
	}

	/**
	 * @param ext "xml" for the XML form, else (null too) the text form
	 */
	public void readCuts(Reader in, String ext) throws IOException {
		if ("xml".equalsIgnoreCase(ext))
			readXML(in);
		else
			readText(in);
	}

	/**
	 * Reads a Cecilia cut file; its errors go to err.
	 */
	public void readXMLCecilia(Reader in, AlbiErrorHandler err) throws IOException {
		XMLHandler handler = new XMLHandler() {
			boolean _isCutFile = false;

			@Override
			public void startElement(String uri, String localName, String qName, Attributes attr) throws SAXException {
				if (qName.equals(ConstantCECILIA.TAG_MINIMALCUT))
					_isCutFile = true;
				else if (qName.equals(ConstantCECILIA.TAG_CUT)) {
					if (!_isCutFile)
						throw new SAXException(Resources.getString(Resources.CECILIA_NOT_CUT_FILE));
					_cut = new CutWithProba(convertProbaFromStringIntoSAXParser(attr.getValue(ConstantCECILIA.ATTR_PROB)));
				}
				else if (qName.equals(ConstantCECILIA.TAG_EVENT) && _cut != null) {
					_negative = false;
					addEvtToCut(_cut, attr.getValue(ConstantCECILIA.ATTR_NAME), _locator);
				}
			}

			@Override
			public void endElement(String uri, String localName, String qName) throws SAXException {
				if (qName.equals(ConstantCECILIA.TAG_CUT))
					endCut();
			}

			@Override
			public void endDocument() throws SAXException {
				if (!_isCutFile)
					throw new SAXException(Resources.getString(Resources.CECILIA_NOT_CUT_FILE));
			}
		};
		_user.beginSet();
		try {
			handler.parse(in);
			_user.endSet();
		}
		catch (SAXException exc) {
			err.addError(new CeciliaSAXError(exc.getMessage(), handler.getLine(exc)));
		}
	}

	/**
	 * @return the probability written in proba, with ',' or '.' as decimal separator
	 * @throws SAXException if proba is null, empty or not a number
	 */
	public static double convertProbaFromStringIntoSAXParser(String proba) throws SAXException {
		if (proba == null || proba.isEmpty())
			throw new SAXException(Resources.getString(Resources.CECILIA_FILE_ERROR_NULL_PROBA));
		try {
			return Double.parseDouble(proba.trim().replace(',', '.'));
		}
		catch (NumberFormatException exc) {
			throw new SAXException(Resources.formatMsg(Resources.CECILIA_FILE_ERROR_UNPARSEABLE_PROBA, proba));
		}
	}

	/**
	 * Adds the event id (negated if _negative) of an XML file to cut.
	 */
	protected void addEvtToCut(Cut cut, String id, Locator loc) throws SAXException {
		Node node = (Node) _store.getVariable(id);
		if (node == null)
			throw new SAXParseException("Unknown event '" + id + "'", loc);
		cut.addEvt(node, _negative);
	}

	/**
	 * Adds the event id (negated if _negative) of a text file to cut.
	 */
	protected void addEvtToCut(Cut cut, String id) throws IOException {
		Node node = (Node) _store.getVariable(id);
		if (node == null)
			throw error(_line, "Unknown event '" + id + "'");
		cut.addEvt(node, _negative);
	}

	//=======================================================
	// XML
	//=======================================================

	/**
	 * SAX handler that keeps the locator and the cut being read.
	 */
	abstract class XMLHandler extends DefaultHandler {
		Locator _locator = new LocatorImpl();

		Cut _cut;

		@Override
		public void setDocumentLocator(Locator locator) {
			_locator = locator;
		}

		void endCut() throws SAXException {
			try {
				_user.addCut(_cut);
			}
			catch (IOException exc) {
				throw new SAXException(exc);
			}
			_cut = null;
		}

		void parse(Reader in) throws IOException, SAXException {
			try {
				SAXParserFactory factory = SAXParserFactory.newInstance();
				// do not resolve external entities nor load external DTDs
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				factory.newSAXParser().parse(new InputSource(in), this);
			}
			catch (ParserConfigurationException exc) {
				throw new SAXException(exc);
			}
		}

		int getLine(SAXException exc) {
			return (exc instanceof SAXParseException) ? ((SAXParseException) exc).getLineNumber() : _locator.getLineNumber();
		}
	}

	void readXML(Reader in) throws IOException {
		XMLHandler handler = new XMLHandler() {
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attr) throws SAXException {
				if (qName.equals("product")) {
					String proba = attr.getValue("probability");
					_cut = (proba == null) ? new Cut() : new CutWithProba(convertProbaFromStringIntoSAXParser(proba));
				}
				else if (qName.equals("variable") && _cut != null) {
					_negative = "0".equals(attr.getValue("polarity"));
					addEvtToCut(_cut, attr.getValue("name"), _locator);
				}
			}

			@Override
			public void endElement(String uri, String localName, String qName) throws SAXException {
				if (qName.equals("product"))
					endCut();
			}
		};
		_user.beginSet();
		try {
			handler.parse(in);
		}
		catch (SAXException exc) {
			throw error(handler.getLine(exc), exc.getMessage());
		}
		_user.endSet();
	}

	//=======================================================
	// Text
	//=======================================================

	void readText(Reader in) throws IOException {
		BasicLexer lex = new BasicLexer(in);
		_user.beginSet();
		char car = lex.readNextChar();
		while (car != 0) {
			if (car == '{')
				readCut(lex);
			else if (car == '#')
				readEndOfLine(lex);
			else {
				lex.ungetChar();
				String word = lex.readNextIdentify();
				if (word.equals("products"))
					readHeader(lex);
				else if (!word.equals("end"))
					throw error(lex.getLine(), "Unexpected '" + (word.isEmpty() ? String.valueOf(car) : word) + "'");
			}
			car = lex.readNextChar();
		}
		_user.endSet();
	}

	/**
	 * Reads "(label(top)) =" or "(top) =" after "products"; "=" is optional.
	 */
	private void readHeader(BasicLexer lex) throws IOException {
		int line = lex.getLine();
		String top = "";
		char car = lex.readNextChar();
		if (car == '(') {
			top = lex.readNextIdentify();
			car = lex.readNextChar();
			if (car == '(') {
				top = lex.readNextIdentify();
				car = (lex.readNextChar() == ')') ? lex.readNextChar() : 0;
			}
		}
		if (car != ')' || top.isEmpty())
			throw error(line, "Header 'products(name(top)) =' expected");
		car = lex.readNextChar();
		if (car != '=' && car != 0)
			lex.ungetChar();
		_user.setTop(top);
	}

	/**
	 * Reads a cut after its '{', then the rest of its line: an optional probability and a comment.
	 */
	private void readCut(BasicLexer lex) throws IOException {
		_line = lex.getLine();
		List<String> ids = new ArrayList<String>();
		List<Boolean> negatives = new ArrayList<Boolean>();
		char car = lex.readNextChar();
		while (car != '}') {
			if (!ids.isEmpty()) {
				if (car != ',')
					throw error(_line, "',' or '}' expected");
				car = lex.readNextChar();
			}
			negatives.add(car == '-');
			if (car != '-')
				lex.ungetChar();
			String id = lex.readNextIdentify();
			if (id.isEmpty())
				throw error(_line, "Event expected");
			ids.add(id);
			car = lex.readNextChar();
		}
		String rest = readEndOfLine(lex);
		if (rest.indexOf('#') >= 0)
			rest = rest.substring(0, rest.indexOf('#'));
		rest = rest.trim();
		Cut cut = new Cut();
		if (!rest.isEmpty()) {
			String proba = rest.split("\\s+")[0];
			try {
				cut = new CutWithProba(Double.parseDouble(proba));
			}
			catch (NumberFormatException exc) {
				throw error(_line, "Unreadable probability '" + proba + "'");
			}
		}
		for (int i = 0; i < ids.size(); i++) {
			_negative = negatives.get(i);
			addEvtToCut(cut, ids.get(i));
		}
		_user.addCut(cut);
	}

	private static String readEndOfLine(BasicLexer lex) {
		StringBuilder sb = new StringBuilder();
		char car = lex.readChar();
		while (car != 0 && car != '\n') {
			sb.append(car);
			car = lex.readChar();
		}
		return sb.toString();
	}

	private static IOException error(int line, String msg) {
		return new IOException("Line " + line + " : " + msg);
	}
}
