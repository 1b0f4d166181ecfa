/*
 * Reads a tree description that begins with an ARBOR1.<minor> identifier string into the store.
 * read checks the identifier, readHeader consumes the parenthesised header and the two lines after
 * it, and readNode is then called repeatedly until the lexer returns char 0. Each node entry is
 * found by scanning to a fixed marker, then parsed field by field with BasicLexer plus the private
 * string, identifier and skip helpers; any mismatch returns false, which parse turns into one
 * syntax error showing the text around the stop point. Gates become store definitions over their
 * named children, while leaf nodes get an exponential distribution and optional attributes. Header
 * values and the minor version live in fields that node parsing reads later.
 */
package com.draririo.albizia.parser.aralia;

import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiErrorParser;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.expression.Expression;
import com.draririo.albizia.expression.ExpressionBuiltIn;
import com.draririo.albizia.expression.ExpressionConstant;
import com.draririo.albizia.parser.BasicLexer;
import com.draririo.albizia.parser.Parser;
import com.draririo.albizia.store.Node;
import com.draririo.albizia.store.Store;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class ParserArb extends Parser {

	public ParserArb(Store store, String locator, AlbiErrorHandler error) {
		super(store, locator, error);
	}

	/**
	 * Holds the whole identifier string. read sets _arborVersionMinor from its suffix, and
	 * readNode uses that minor number to decide which trailing groups a node may carry.
	 */
	String _arborID;

	int _arborVersionMajor = 1, _arborVersionMinor = 0;
	String _phaseName;
	/**
	 * Phase duration from the header's duree-phase entry, passed as the third argument of the
	 * EXPDRM distribution for periodic leaves; it stays 1 when the header omits it.
	 */
	double _phaseTime = 1.;
	String _treeName;
	String _treeProject;
	String _treeSystem;

	/**
	 * Error record handed to addError; the locator is fetched from the enclosing parser when asked
	 * for, and a record counts as an error unless setWarning(true) is called on it.
	 */
	class ArbParserError implements AlbiErrorParser {

		int _line;
		String _current;
		String _msg;
		boolean _isWarning;

		ArbParserError(int line, String current, String msg) {
			_line = line;
			_current = current;
			_msg = msg;
			_isWarning = false;
		}

		/**
		 * Returns this so the flag can be set inline inside an addError call.
		 */
		ArbParserError setWarning(boolean warning) {
			_isWarning = warning;
			return this;
		}

		@Override
		public String getLocator() {
			return ParserArb.this.getLocatorDesc();
		}

		@Override
		public int getLine() {
			return _line;
		}

		@Override
		public String getCurrent() {
			return _current;
		}

		@Override
		public String getMessag() {
			return _msg;
		}

		@Override
		public boolean isWarning() {
			return _isWarning;
		}

		/**
		 * Formats as locator:line:message and leaves out the current token.
		 */
		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer(128);
			sb.append(getLocator()).append(":").append(getLine()).append(":");
			sb.append(getMessag());
			return sb.toString();
		}
	}

	@Override
	public boolean parse(Reader reader) {
		BasicLexer lex = new BasicLexer(reader);
		boolean result = read(lex);
		// On failure the lexer is stepped back 32 characters and 64 are then read, so the message
		// shows the 32 characters before and after the stop point separated by ]<.>[; the line
		// number is taken before this moving.
		if (!result) {
			final int line = lex.getLine();
			StringBuffer sb = new StringBuffer(256);
			for (int i = 0; i < 32; i++)
				lex.ungetChar();
			sb.append("[");
			for (int i = 0; i < 32; i++)
				sb.append(lex.readChar());
			sb.append("]<.>[");
			for (int i = 0; i < 32; i++)
				sb.append(lex.readChar());
			sb.append("]");
			addError(new ArbParserError(line, "Syntax error", "Syntax error at: " + sb.toString()));
		}
		return result;
	}

	@Override
	public boolean parse(InputStream input) {
		return parse(new InputStreamReader(input));
	}

	/*** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***/

	private static final String _SIMPLE_SPCHAR_ID = "_-+=%/"; // and [A-Z][0-9]

	/**
	 * Reads a double-quoted string and returns its content, a doubled quote standing for one
	 * quote, so "a""b" gives a"b. Returns null if the next character is not a quote or the input
	 * ends before the closing quote.
	 */
	private String readNextString(BasicLexer lex) {
		char car = lex.readNextChar();
		StringBuffer result = new StringBuffer(64);

		if (car != '"')
			return null;
		do {
			car = lex.readChar();
			if (car == (char) 0)
				return null;
			// After an escaped quote, car is set to a space so the loop goes on; otherwise the
			// look-ahead character is pushed back and car is set to the quote to end the loop.
			if (car == '"') {
				car = lex.readChar();
				if (car == '"') {
					result.append(car);
					car = ' ';
				} else {
					lex.ungetChar();
					car = '"';
				}
			} else
				result.append(car);
		} while (car != '"');

		return result.toString();
	}

	/**
	 * Returns an identifier in one of two forms. A name between pipes keeps its pipes and is
	 * wrapped in single quotes, so |ab| gives '|ab|', while || gives the empty string. Otherwise
	 * it collects capitals, digits and the characters of _SIMPLE_SPCHAR_ID, pushes back the first
	 * other character and returns null if nothing was collected.
	 */
	private String readNextIdentify(BasicLexer lex) {
		char car = lex.readNextChar();
		StringBuffer result = new StringBuffer(64);
		boolean first = true;
		boolean othercar = false;

		if (car == '|') {
			result.append(car);
			do {
				car = lex.readChar();
				result.append(car);
			} while ((car != '|') && (car != (char) 0));
			if (result.length() < 2)
				return null;
			if (result.length() == 2)
				return "";
			return result.insert(0, '\'').append('\'').toString();
		}

		for (;;) {
			if (car >= 'A' && car <= 'Z') {
			} else if (car >= '0' && car <= '9') {
			} else if (_SIMPLE_SPCHAR_ID.indexOf(car) != -1) {
			} else {
				break;
			}

			// A name is wrapped in single quotes when its first character is not a capital or a
			// later character is +, =, % or /; a later _ or - keeps it plain. Example: A-B stays
			// A-B, while 1A gives '1A' and A+B gives 'A+B'.
			if (!othercar) {
				if (first) {
					if (car < 'A' || car > 'Z')
						othercar = true;
				} else {
					if (_SIMPLE_SPCHAR_ID.indexOf(car) > 1)
						// 0 '_' 1 '-', 2 '+' 3 '='
						othercar = true;
				}
			}
			first = false;
			result.append(car);
			car = lex.readChar();
		}
		lex.ungetChar();
		if (result.length() == 0)
			return null;
		if (othercar)
			return result.insert(0, '\'').append('\'').toString();
		return result.toString();
	}

	/**
	 * Consumes input up to and including the first occurrence of key and returns true, or returns
	 * false at end of input. On a mismatch the match restarts only from the current character, so
	 * key ab in aab still matches: the second a restarts at position 1 and b completes it.
	 */
	private boolean readUntil(BasicLexer lex, String key) {
		int posKey = 0;
		int lenKey = key.length();
		char carKey = key.charAt(posKey);

		for (char car = lex.readChar(); car != (char) 0; car = lex.readChar()) {
			if (carKey == car) {
				++posKey;
				if (posKey == lenKey)
					return true;
				carKey = key.charAt(posKey);
			} else {
				if (posKey != 0) {
					// restart the match, the current char may begin the key
					posKey = 0;
					carKey = key.charAt(posKey);
					if (carKey == car) {
						++posKey;
						carKey = key.charAt(posKey);
					}
				}
			}
		}

		return false;
	}

	/**
	 * Called after an opening parenthesis has been consumed: consumes through the matching close,
	 * counting nested pairs, so a(b)c) stops after the last ). Returns false if input ends first.
	 */
	private boolean readCloseParenthesis(BasicLexer lex) {
		int nbrOpen = 0;

		for (char car = lex.readChar(); car != (char) 0; car = lex.readChar()) {
			if (car == ')') {
				--nbrOpen;
				if (nbrOpen < 0) {
					return true;
				}
			} else if (car == '(') {
				++nbrOpen;
			}
		}

		return false;
	}

	/*** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***/

	private static final String BEGIN_NODE = "#:tclass:trait-event:#";

	/**
	 * Parses one node entry and adds it to the store, returning true without reading when only end
	 * of input remains. The entry is located by skipping everything up to BEGIN_NODE, and must
	 * then continue with [, a name, a quoted comment and a parenthesised list of identifiers that
	 * are read and discarded.
	 */
	private boolean readNode(BasicLexer lex) {
		char nextCar = lex.readNextChar();

		if (nextCar == (char) 0)
			return true;
		lex.ungetChar();

		if (!readUntil(lex, BEGIN_NODE))
			return false;
		if (lex.readNextChar() != '[')
			return false;
		String name = readNextIdentify(lex);
		if (name == null)
			return false;
		String comment = readNextString(lex);
		if (comment == null)
			return false;
		if (lex.readNextChar() != '(')
			return false;
		while ((nextCar = lex.readNextChar()) != ')') {
			if (nextCar == (char) 0)
				return false;
			lex.ungetChar();
			if (readNextIdentify(lex) == null)
				return false;	// tranche (trash)
		}

		// type stays null for a leaf; kOfN keeps Long.MIN_VALUE unless an au-moins group supplies
		// the threshold.
		AlbiNode.Type type = null;
		long kOfN = Long.MIN_VALUE;

		nextCar = lex.readNextChar();
		// The gate field is either a parenthesised group, empty for a leaf or holding au-moins and
		// an integer, or a bare lowercase operator word; any other word or character rejects the
		// node.
		if (nextCar == '(') {
			nextCar = lex.readNextChar();
			lex.ungetChar();
			if (nextCar >= 'a' && nextCar <= 'z') {
				// (au-moins <integer>)
				String op = lex.readNextIdentify();
				if (!"au-moins".equals(op))
					return false;
				type = AlbiNode.Type.ATLEAST;
				kOfN = lex.readNextInteger();
				if (kOfN == Long.MIN_VALUE)
					return false;
			}
			if (lex.readNextChar() != ')')
				return false;
		} else if (nextCar >= 'a' && nextCar <= 'z') {
			lex.ungetChar();
			String op = lex.readNextIdentify();

			if ("ou".equals(op)) {
				type = AlbiNode.Type.OR;
			} else if ("et".equals(op)) {
				type = AlbiNode.Type.AND;
			} else if ("non".equals(op)) {
				type = AlbiNode.Type.NOT;
			} else if ("non-et".equals(op)) {
				type = AlbiNode.Type.NAND;
			} else if ("non-ou".equals(op)) {
				type = AlbiNode.Type.NOR;
			} else if ("different".equals(op)) {
				type = AlbiNode.Type.XOR;
			} else if ("egal".equals(op)) {
				type = AlbiNode.Type.IFF;
			}
			if (type == null)
				return false;
		} else
			return false;

		// Names of a gate's children; a leaf must give an empty list, which is checked further
		// down.
		List<String> args = new ArrayList<String>();

		if (lex.readNextChar() != '(')
			return false;
		while ((nextCar = lex.readNextChar()) != ')') {
			if (nextCar == (char) 0)
				return false;
			lex.ungetChar();
			String arg = readNextIdentify(lex);
			if (arg == null)
				return false;
			args.add(arg);
		}

		// Of the three fields that follow, each either () or a number, only the first is kept, as
		// the leaf's rate; the other two are parsed only to check their form.
		double value = Double.NaN;

		nextCar = lex.readNextChar();
		if (nextCar == '(') {
			if (lex.readNextChar() != ')')
				return false;
		} else {
			lex.ungetChar();
			value = lex.readNextNumber();
			if (Double.isNaN(value))
				return false;
		}

		nextCar = lex.readNextChar();
		if (nextCar == '(') {
			if (lex.readNextChar() != ')')
				return false;
		} else {
			lex.ungetChar();
			if (Double.isNaN(lex.readNextNumber()))
				return false;
		}

		nextCar = lex.readNextChar();
		if (nextCar == '(') {
			if (lex.readNextChar() != ')')
				return false;
		} else {
			lex.ungetChar();
			if (Double.isNaN(lex.readNextNumber()))
				return false;
		}

		// Skips one whole parenthesised group without looking at its content.
		if (lex.readNextChar() != '(')
			return false;
		if (!readCloseParenthesis(lex))
			return false;

		// Periodicity and exposition each accept (), a group whose content starts with a number
		// and is skipped after it up to ), or a bare number starting with a digit; NaN records
		// that none was given.
		double periodicity = Double.NaN;

		nextCar = lex.readNextChar();
		if (nextCar == '(') {
			if (lex.readNextChar() != ')') {
				lex.ungetChar();
				periodicity = lex.readNextNumber();
				if (Double.isNaN(periodicity))
					return false;
				if (!readUntil(lex, ")"))
					return false;
			}
		} else { // nextCar must be a digit
			if (nextCar < '0' || nextCar > '9')
				return false;
			lex.ungetChar();
			periodicity = lex.readNextNumber();
			if (Double.isNaN(periodicity))
				return false;
		}

		double exposition = Double.NaN;

		nextCar = lex.readNextChar();
		if (nextCar == '(') {
			if (lex.readNextChar() != ')') {
				lex.ungetChar();
				exposition = lex.readNextNumber();
				if (Double.isNaN(exposition))
					return false;
				if (!readUntil(lex, ")"))
					return false;
			}
		} else { // nextCar must be a digit
			if (nextCar < '0' || nextCar > '9')
				return false;
			lex.ungetChar();
			exposition = lex.readNextNumber();
			if (Double.isNaN(exposition))
				return false;
		}

		// The tail before ] depends on the minor version: above 11 one parenthesised group is
		// required, and above 14 up to two more groups may follow, the first of which may instead
		// be the letter t.
		nextCar = lex.readNextChar();
		endNode: if (nextCar != ']') {
			if (_arborVersionMinor > 11) {
				if (nextCar != '(')
					return false;
				if (!readCloseParenthesis(lex))
					return false;
			}
			if (_arborVersionMinor > 14) {
				nextCar = lex.readNextChar();
				if (nextCar == ']')
					break endNode;
				else if (nextCar == '(') {
					if (!readCloseParenthesis(lex))
						return false;
				} else if (nextCar != 't')
					return false;
				nextCar = lex.readNextChar();
				if (nextCar == ']')
					break endNode;
				else if (nextCar != '(')
					return false;
				if (!readCloseParenthesis(lex))
					return false;
			}
			if (lex.readNextChar() != ']')
				return false;
		}

		// Last control
		if (type != null) {
			// Arity rules: every gate needs a child, NAND, NOR, XOR and IFF need two or more, NOT
			// exactly one, and au-moins more children than its threshold, so au-moins 2 fails over
			// two children but passes over three.
			if (args.size() == 0)
				return false;
			switch (type) {
			case AND:
			case OR:
				if (args.size() < 1)
					return false;
				break;
			case NAND:
			case NOR:
			case XOR:
			case IFF:
				if (args.size() < 2)
					return false;
				break;
			case IMPLY:
				if (args.size() != 2)
					return false;
				break;
			case NOT:
				if (args.size() != 1)
					return false;
				break;
			case ATLEAST:
				if (args.size() <= kOfN)
					return false;
				break;
			}
			// Periodicity or exposition on a gate only yields a warning; the values are not stored
			// for gates.
			if (!Double.isNaN(periodicity)) {
				addError(new ArbParserError(lex.getLine(), "<Consistency>", "Gate with periodicity ?").setWarning(true));
			}
			if (!Double.isNaN(exposition)) {
				addError(new ArbParserError(lex.getLine(), "<Consistency>", "Gate with exposition ?").setWarning(true));
			}
		} else { // Terminal node
			if (args.size() != 0) {
				return false;
			}
		}

		// Building node
		Node node = _store.findOrCreateVariable(name);

		// Children are resolved through the same findOrCreateVariable call as the node's own name,
		// and a false from assignDefinition rejects the whole entry.
		if (type != null) {
			List<Node> children = new ArrayList<Node>();

			int nbrArgs = args.size();
			for (int i = 0; i < nbrArgs; ++i) {
				Node child = _store.findOrCreateVariable(args.get(i));
				children.add(child);
			}
			Node def = null;
			switch (type) {
			case AND:
				def = _store.createAnd(children);
				break;
			case OR:
				def = _store.createOr(children);
				break;
			case NAND:
				def = _store.createNAnd(children);
				break;
			case NOR:
				def = _store.createNOr(children);
				break;
			case XOR:
				def = _store.createXor(children);
				break;
			case IFF:
				def = _store.createIff(children);
				break;
			case IMPLY:
				def = _store.createImply(children);
				break;
			case NOT:
				def = _store.createMinus(children);
				break;
			case ATLEAST:
				def = _store.createAtLeast(children, (int) kOfN);
				break;
			}
			if (def == null)
				return false;
			if (!_store.assignDefinition(node, def))
				return false;
		} else {
			// A periodic leaf with a rate gets EXPDRM over rate, periodicity, the header's phase
			// duration and mission time; without periodicity it gets EXP over rate and mission
			// time; a leaf whose rate is () gets no distribution.
			if (!Double.isNaN(value)) {
				Expression distrib = null;
				if (!Double.isNaN(periodicity)) {
					distrib = new ExpressionBuiltIn(ExpressionBuiltIn.Type.EXPDRM, new ExpressionConstant(value), new ExpressionConstant(periodicity),
							new ExpressionConstant(_phaseTime), _store.getExpressionMissionTime());
				} else {
					distrib = new ExpressionBuiltIn(ExpressionBuiltIn.Type.EXP, new ExpressionConstant(value), _store.getExpressionMissionTime());
				}
				if (distrib != null) {
					node.setDistribution(distrib);
				}
			}
			// Values are stored as attribute text from Double.toString, so 1200 is kept as 1200.0.
			if (!Double.isNaN(periodicity)) {
				node.addAttribute("'Cecilia.Periodicity@Albizia'", Double.toString(periodicity));
			}
			if (!Double.isNaN(exposition)) {
				node.addAttribute("'Cecilia.Exposition@Albizia'", Double.toString(exposition));
			}
		}

		return true;
	}

	/**
	 * After an opening parenthesis, reads (key.value) groups until a key it does not handle, whose
	 * group is left partly consumed. nom, projet and systeme take identifiers and must all appear;
	 * phase-vol and duree-phase set fields, and coef is checked and dropped. Two non-empty lines
	 * must follow the groups.
	 */
	private boolean readHeader(BasicLexer lex) {

		// (parametre-evenement (nom.''PM_CM_REV'') (phase-vol.''RADAR-Over'')
		// (gain-signif.'''') (coef.0))))
		// (duree-phase.1200.0))
		// (documentation
		if (lex.readNextChar() != '(')
			return false;

		for (;;) {
			if (lex.readNextChar() != '(')
				return false;

			String token = lex.readNextIdentify();
			if (token.isEmpty())
				return false;

			if (token.equals("phase-vol")) {
				char nextCar = lex.readNextChar();
				// For phase-vol, duree-phase and coef the value is optional: without a dot the
				// group is just (key).
				if (nextCar == '.') {
					_phaseName = readNextString(lex);
					if (_phaseName == null)
						return false;
				} else
					lex.ungetChar();

				if (lex.readNextChar() != ')')
					return false;
			} else if (token.equals("duree-phase")) {
				char nextCar = lex.readNextChar();
				if (nextCar == '.') {
					_phaseTime = lex.readNextNumber();
					if (Double.isNaN(_phaseTime))
						return false;
				} else
					lex.ungetChar();

				if (lex.readNextChar() != ')')
					return false;
			} else if (token.equals("coef")) {
				char nextCar = lex.readNextChar();
				if (nextCar == '.') {
					if (Double.isNaN(lex.readNextNumber()))
						return false;
				} else
					lex.ungetChar();

				if (lex.readNextChar() != ')')
					return false;
			} else if (token.equals("nom")) {
				if (lex.readNextChar() != '.')
					return false;
				_treeName = readNextIdentify(lex);
				if (_treeName == null)
					return false;
				if (lex.readNextChar() != ')')
					return false;
			} else if (token.equals("projet")) {
				if (lex.readNextChar() != '.')
					return false;
				_treeProject = readNextIdentify(lex);
				if (_treeProject == null)
					return false;
				if (lex.readNextChar() != ')')
					return false;
			} else if (token.equals("systeme")) {
				if (lex.readNextChar() != '.')
					return false;
				_treeSystem = readNextIdentify(lex);
				if (_treeSystem == null)
					return false;
				if (lex.readNextChar() != ')')
					return false;
			} else
				break;
		}

		if (_treeSystem == null)
			return false;
		if (_treeProject == null)
			return false;
		if (_treeName == null)
			return false;

		if (lex.readLine().length() == 0)
			return false;
		if (lex.readLine().length() == 0)
			return false;
		return true;
	}

	/**
	 * Rejects a missing identifier or one without the ARBOR1. prefix before reading the header,
	 * then parses node entries until the lexer returns char 0, stopping at the first entry that
	 * fails.
	 */
	private boolean read(BasicLexer lex) {

		_arborID = lex.readNextString();
		if (_arborID == null || _arborID.length() == 0)
			return false;
		if (!_arborID.startsWith("ARBOR1."))
			return false;
		// "ARBOR1.15" gives minor 15. An empty or non-numeric suffix returns false.
		try {
			_arborVersionMinor = Integer.parseInt(_arborID.substring(7));
		} catch (NumberFormatException e) {
			return false;
		}
		if (!readHeader(lex))
			return false;

		for (char nextCar = lex.readNextChar(); nextCar != (char) 0; nextCar = lex.readNextChar()) {
			// The peeked character is pushed back so readNode starts at the beginning of the
			// entry.
			lex.ungetChar();
			if (!readNode(lex))
				return false;
		}

		return true;
	}

}

//##############################################################################
//## END OF FILE
//##############################################################################
