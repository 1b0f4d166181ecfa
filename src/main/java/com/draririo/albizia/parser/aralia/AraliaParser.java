package com.draririo.albizia.parser.aralia;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiCCF;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiErrorParser;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.expression.Expression;
import com.draririo.albizia.expression.ExpressionBuiltIn;
import com.draririo.albizia.expression.ExpressionConstant;
import com.draririo.albizia.expression.ExpressionFunction;
import com.draririo.albizia.expression.ExpressionParameter;
import com.draririo.albizia.expression.ExpressionRandomDeviate;
import com.draririo.albizia.parser.BasicLexer;
import com.draririo.albizia.store.CCF;
import com.draririo.albizia.store.Node;
import com.draririo.albizia.store.Parameter;
import com.draririo.albizia.store.Selector;
import com.draririo.albizia.store.SelectorNode;
import com.draririo.albizia.store.Store;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import java.util.logging.Level;

/**
 * Reader of the Aralia text (DAG) format, written by hand as a recursive descent over a one-token
 * lookahead (two tokens where a statement or a blank-separated argument needs it).
 * <p>
 * A whole file is a list of statements, each ended by ';' :
 * <pre>
 * NAME := FORMULA ;                        NAME := ;   (isolated node)
 * law NAME LAW ;                           parameter set NAME EXPR ;
 * attribute set KEY [parameter|ccf] NAME "VALUE" ;
 * set attribute KEY NAME VALUE ;
 * ccf NAME { members ID, ... model MODEL( EXPR, ... ) law [lethal|nonlethal] LAW ... } ;
 * </pre>
 * The first token given to the constructor selects a single law, a single value or a selector
 * instead; {@link #_result} then holds the {@link Expression} or the {@link Selector} read.
 * <p>
 * Each statement is built as soon as its ';' is the current token, before the text after it is
 * read, so a comment that follows (handled by {@link #parseComment(String)} while reading the next
 * token) sees it. A syntax error is reported to the error handler and stops the reading; no
 * exception leaves {@link #parse()}.
 */
public class AraliaParser {

	/** First token of a selector ({@link Selector#parseSelector}). */
	public static final int START_SELECTOR = 348;

	/** First token of a law: the text after "law NAME". */
	public static final int START_LAW = 349;

	/** First token of a value: the text after "parameter set NAME". */
	public static final int START_EXPRESSION = 350;

	/** Token kinds. An operator keeps its text, e.g. ":=" or "&". */
	private static final int END = 0;
	private static final int ID = 1;
	private static final int NUMBER = 2;
	private static final int STRING = 3;
	private static final int OP = 4;

	/** Operators read as one token; any other non-blank character is a token by itself. */
	private static final List<String> DOUBLE_OPERATORS = Arrays.asList(":=", "=>", "<=", ">=", "!=");

	private static final String SINGLE_OPERATORS = ";,()[]{}&|#=-!?:@+*/%^<>";

	/** Boolean operators from the lowest precedence to the highest (below them: unary '-'). */
	private static final AlbiNode.Type[] FORMULA_LEVELS = { AlbiNode.Type.IFF, AlbiNode.Type.IMPLY,
			AlbiNode.Type.OR, AlbiNode.Type.XOR, AlbiNode.Type.AND };

	/** Numeric operators from the lowest precedence to the highest (above them: '^' and unary). */
	private static final List<List<String>> EXPRESSION_LEVELS = Arrays.asList(Arrays.asList("|"),
			Arrays.asList("&"), Arrays.asList("=", "!="), Arrays.asList("<", ">", "<=", ">="),
			Arrays.asList("+", "-"), Arrays.asList("*", "/", "%"));

	private static final String KW_LAW = "law";

	private static final String LABEL_START = "/*label(";

	private static class Token {
		int _kind;
		String _text;
		int _line;
		/** a blank or a comment comes just before the token */
		boolean _blank;
	}

	/** Thrown once a syntax error is reported, to leave the reading. */
	private static class SyntaxAbort extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}

	/** Result of a law, value or selector reading. */
	public Object _result = null;

	protected Store _store;

	protected AlbiErrorHandler _errorHandler = new AlbiErrorHandler();

	/** Last variable defined or given a law. */
	protected Node _lastNode = null;

	private Reader _reader;

	private int _firstTok;

	private String _locator = null;

	private BasicLexer _lex = null;

	private boolean _stopRead = false;

	private Token _tok = null;

	private Token _peek = null;

	/** Reading the blank-separated arguments of a law, where " -x" starts a new argument. */
	private boolean _blankArgs = false;

	/** Parameters created by a reference and not yet given a value. */
	private Set<String> _undefinedParameters = new LinkedHashSet<String>();

	public AraliaParser(Reader reader, Store store) {
		this(reader, store, 0);
	}

	public AraliaParser(Reader reader, Store store, int firstTok) {
		// Nothing is read here: a subclass gets its comments only once it is built.
		_reader = reader;
		_store = store;
		_firstTok = firstTok;
	}

	public void setErrorHandler(String locator, AlbiErrorHandler errorHandler) {
		_locator = locator;
		_errorHandler = errorHandler;
	}

	/**
	 * @return the line (from 1) the reading has reached
	 */
	public int getCurrentLine() {
		return (_lex == null) ? 1 : _lex.getLine();
	}

	/**
	 * Reports an error at the current line.
	 */
	public void yyerror(String message) {
		_errorHandler.addError(new AraliaParserError(getCurrentLine(), (_tok == null) ? "" : _tok._text,
				Resources.formatMsg(Resources.DAG_SYNTAX_ERROR, message)));
	}

	/**
	 * The text left is read as the end of the text.
	 */
	public void stopRead() {
		_stopRead = true;
	}

	/**
	 * Called with each comment, its delimiters included. A label comment as Node writes it,
	 * "/*label(NAME):TEXT*&#47;", gives its text to the variable.
	 */
	protected boolean parseComment(String comment) {
		if (comment.startsWith(LABEL_START)) {
			int end = comment.indexOf("):", LABEL_START.length());
			Node node = (end < 0) ? null : _store.getVariable(comment.substring(LABEL_START.length(), end));
			if (node != null) {
				node.setLabel(comment.substring(end + 2, comment.length() - 2));
			}
		}
		return true;
	}

	/**
	 * Gives its definition to a variable; a loop is reported.
	 */
	protected void assignDefinition(Node variable, Node def) {
		if (!_store.assignDefinition(variable, def)) {
			yyerror("loop in the definition of " + variable.getName());
		}
	}

	/**
	 * Reads the whole text.
	 * 
	 * @return 0 when no syntax error stopped the reading, 1 otherwise
	 */
	public int parse() {
		_lex = new BasicLexer(_reader);
		try {
			next();
			switch (_firstTok) {
			case START_SELECTOR: {
				Selector selector = parseSelector();
				expectEnd();
				_result = selector;
				break;
			}
			case START_LAW:
			case START_EXPRESSION: {
				Expression value = parseExpression();
				// a law may keep its ';'
				if (isOp(";")) {
					next();
				}
				expectEnd();
				_result = value;
				break;
			}
			default:
				while (_tok._kind != END) {
					parseStatement();
				}
			}
		} catch (SyntaxAbort abort) {
			return 1;
		} catch (RuntimeException exc) {
			Resources.LOGGER.log(Level.WARNING, "Line " + getCurrentLine() + " : Internal parser error", exc);
			yyerror(exc.toString());
			return 1;
		}
		for (String name : _undefinedParameters) {
			_errorHandler.addError(new AraliaParserError(getCurrentLine(), name,
					Resources.formatMsg(Resources.OPSA_PARAM_UNDEFINE, name)).setWarning(true));
		}
		return 0;
	}

	// ------------------------------------------------------------------------------------------
	// Statements

	private void parseStatement() {
		if (_tok._kind == ID && peek()._kind == OP && peek()._text.equals(":=")) {
			parseDefinition();
		} else if (isKeyword(KW_LAW)) {
			next();
			String name = expectId("variable name");
			Expression law = parseExpression();
			expectOp(";");
			_store.setVariablesDistribution(Collections.singletonList(name), law, _errorHandler);
			_lastNode = _store.getVariable(name);
			next();
		} else if (isKeyword("parameter")) {
			next();
			expectKeyword("set");
			String name = expectId("parameter name");
			Expression value = parseExpression();
			expectOp(";");
			Parameter param = _store.getParameter(name);
			if (param == null) {
				_store.setParameter(name, new Parameter(name, value));
			} else {
				_store.changeParameterValue(param, value);
			}
			_undefinedParameters.remove(name);
			next();
		} else if (isKeyword("attribute")) {
			next();
			expectKeyword("set");
			String key = expectId("attribute name");
			String owner = null;
			if ((isKeyword(Parameter.DAG_ATTR_PARAM) || isKeyword(AlbiCCF.DAG_ATTR_CCF)) && peek()._kind == ID) {
				owner = _tok._text;
				next();
			}
			String name = expectId("name");
			if (_tok._kind != STRING) {
				throw syntaxError(_tok, "quoted value");
			}
			String value = _tok._text;
			next();
			expectOp(";");
			List<String> ids = Collections.singletonList(name);
			if (owner == null) {
				_store.setVariablesAttribute(ids, key, value, _errorHandler);
			} else if (owner.equals(Parameter.DAG_ATTR_PARAM)) {
				_store.setParametersAttribute(ids, key, value, _errorHandler);
			} else {
				_store.setCCFsAttribute(ids, key, value, _errorHandler);
			}
			next();
		} else if (isKeyword("set")) {
			// older form with an unquoted value: set attribute KEY NAME VALUE ;
			next();
			expectKeyword("attribute");
			String key = expectId("attribute name");
			String name = expectId("variable name");
			if (_tok._kind != ID && _tok._kind != NUMBER && _tok._kind != STRING) {
				throw syntaxError(_tok, "value");
			}
			String value = _tok._text;
			next();
			expectOp(";");
			_store.setVariablesAttribute(Collections.singletonList(name), key, value, _errorHandler);
			next();
		} else if (isKeyword(AlbiCCF.DAG_ATTR_CCF)) {
			parseCCF();
		} else {
			throw syntaxError(_tok, "statement");
		}
	}

	/** NAME := FORMULA ; or NAME := ; */
	private void parseDefinition() {
		Node variable = _store.findOrCreateVariable(_tok._text);
		next();
		next();
		Node def = isOp(";") ? null : parseFormula();
		expectOp(";");
		if (def != null) {
			assignDefinition(variable, def);
		}
		_lastNode = variable;
		next();
	}

	/** ccf NAME { members ID, ... model MODEL( EXPR, ... ) law [lethal|nonlethal] LAW ... } ; */
	private void parseCCF() {
		next();
		String name = expectId("CCF name");
		expectOp("{");
		next();
		expectKeyword("members");
		List<String> members = new ArrayList<String>();
		if (isOp("{")) {
			next();
			expectOp("}");
			next();
		} else {
			members.add(expectId("member"));
			while (isOp(",")) {
				next();
				members.add(expectId("member"));
			}
		}
		expectKeyword("model");
		String model = expectId("CCF model");
		List<Expression> factors = parseCallArguments();
		Map<AlbiCCF.TypeOfDistribution, Expression> laws = new EnumMap<AlbiCCF.TypeOfDistribution, Expression>(
				AlbiCCF.TypeOfDistribution.class);
		while (isKeyword(KW_LAW)) {
			next();
			AlbiCCF.TypeOfDistribution type = AlbiCCF.TypeOfDistribution.DEFAULT;
			for (AlbiCCF.TypeOfDistribution kind : AlbiCCF.TypeOfDistribution.values()) {
				if (isKeyword(kind.getDisplayKey())) {
					type = kind;
					next();
					break;
				}
			}
			laws.put(type, parseExpression());
		}
		expectOp("}");
		next();
		expectOp(";");
		CCF ccf = new CCF(name);
		ccf.setMembers(members, _store.getVariables(), _errorHandler);
		// the model first: which law a kind sets depends on it
		ccf.setModel(model, factors, _errorHandler);
		for (Map.Entry<AlbiCCF.TypeOfDistribution, Expression> law : laws.entrySet()) {
			ccf.setDistribution(law.getKey(), law.getValue());
		}
		_store.setCCF(name, ccf);
		next();
	}

	// ------------------------------------------------------------------------------------------
	// Boolean formulas

	/** FORMULA [? FORMULA : FORMULA] */
	private Node parseFormula() {
		Node condition = parseFormula(0);
		if (!isOp("?")) {
			return condition;
		}
		next();
		Node then = parseFormula();
		expectOp(":");
		next();
		return _store.createIte(Arrays.asList(condition, then, parseFormula()));
	}

	private Node parseFormula(int level) {
		if (level == FORMULA_LEVELS.length) {
			return parseFormulaUnary();
		}
		AlbiNode.Type type = FORMULA_LEVELS[level];
		return parseChain(() -> parseFormula(level + 1), Collections.singletonList(type.ToStringDag()),
				(op, children) -> _store.createGate(type, children));
	}

	private Node parseFormulaUnary() {
		Token tok = _tok;
		if (isOp(AlbiNode.Type.NOT.ToStringDag())) {
			next();
			return _store.createMinus(Collections.singletonList(parseFormulaUnary()));
		}
		if (isOp("(")) {
			next();
			Node result = parseFormula();
			expectOp(")");
			next();
			return result;
		}
		if (isOp(AlbiNode.Type.ATLEAST.ToStringDag())) {
			// @(k, [f, ...] )
			next();
			expectOp("(");
			next();
			int k = expectInteger();
			List<Node> children = parseFormulaList();
			return _store.createAtLeast(children, k);
		}
		if (isOp(AlbiNode.Type.CARDINALITY.ToStringDag())) {
			// #(k, j, [f, ...] ) : '#' between two operands is a xor
			next();
			expectOp("(");
			next();
			int k = expectInteger();
			expectOp(",");
			next();
			int j = expectInteger();
			List<Node> children = parseFormulaList();
			return _store.createCardinality(children, k, j);
		}
		if (tok._kind == NUMBER && tok._text.equals(AlbiNode.Type.TRUE.ToStringDag())) {
			next();
			return _store.createTrue();
		}
		if (tok._kind == NUMBER && tok._text.equals(AlbiNode.Type.FALSE.ToStringDag())) {
			next();
			return _store.createFalse();
		}
		if (tok._kind != ID) {
			throw syntaxError(tok, "formula");
		}
		next();
		for (AlbiNode.Type type : Arrays.asList(AlbiNode.Type.NAND, AlbiNode.Type.NOR)) {
			if (tok._text.equals(type.ToStringXml()) && isOp("(")) {
				next();
				List<Node> children = new ArrayList<Node>();
				children.add(parseFormula());
				while (isOp(",")) {
					next();
					children.add(parseFormula());
				}
				expectOp(")");
				next();
				return _store.createGate(type, children);
			}
		}
		for (AlbiNode.Type type : Arrays.asList(AlbiNode.Type.EXISTS, AlbiNode.Type.FORALL, AlbiNode.Type.COFACTOR)) {
			if (tok._text.equals(type.ToStringDag())) {
				// exists v1, v2 f : the last operand follows the others after a blank
				List<Node> children = new ArrayList<Node>();
				children.add(parseFormulaUnary());
				while (isOp(",")) {
					next();
					children.add(parseFormulaUnary());
				}
				if (_tok._kind == ID || _tok._kind == NUMBER || isOp("(") || isOp("-") || isOp("@") || isOp("#")) {
					children.add(parseFormulaUnary());
				}
				return _store.createGate(type, children);
			}
		}
		return _store.findOrCreateVariable(tok._text);
	}

	/** the end of @( and #( : ", [f, ...] )" */
	private List<Node> parseFormulaList() {
		expectOp(",");
		next();
		expectOp("[");
		List<Node> children = new ArrayList<Node>();
		do {
			next();
			children.add(parseFormula());
		} while (isOp(","));
		expectOp("]");
		next();
		expectOp(")");
		next();
		return children;
	}

	private int expectInteger() {
		Token tok = _tok;
		if (tok._kind != NUMBER || !isInteger(tok._text)) {
			throw syntaxError(tok, "integer");
		}
		next();
		return Integer.parseInt(tok._text);
	}

	// ------------------------------------------------------------------------------------------
	// Laws and numeric expressions

	private Expression parseExpression() {
		return parseExpression(0);
	}

	private Expression parseExpression(int level) {
		if (level == EXPRESSION_LEVELS.size()) {
			return parsePower();
		}
		return parseChain(() -> parseExpression(level + 1), EXPRESSION_LEVELS.get(level),
				(op, args) -> createFunction(op, args));
	}

	/** a ^ b ^ c is a ^ (b ^ c) */
	private Expression parsePower() {
		Expression base = parseUnary();
		if (!isOp("^")) {
			return base;
		}
		next();
		return new ExpressionFunction(ExpressionFunction.Type.POW, base, parsePower());
	}

	private Expression parseUnary() {
		if (isOp("-")) {
			next();
			if (_tok._kind == NUMBER) {
				Token number = _tok;
				next();
				return createConstant("-" + number._text);
			}
			return new ExpressionFunction(ExpressionFunction.Type.NEG, parseUnary());
		}
		if (isOp("!")) {
			next();
			return new ExpressionFunction(ExpressionFunction.Type.NOT, parseUnary());
		}
		return parsePrimary();
	}

	private Expression parsePrimary() {
		Token tok = _tok;
		if (tok._kind == NUMBER) {
			next();
			return createConstant(tok._text);
		}
		if (isOp("(")) {
			next();
			boolean blankArgs = _blankArgs;
			_blankArgs = false;
			Expression result = parseExpression();
			_blankArgs = blankArgs;
			expectOp(")");
			next();
			return result;
		}
		if (tok._kind != ID) {
			throw syntaxError(tok, "expression");
		}
		String name = tok._text;
		next();
		boolean call = isOp("(");
		// "name(" with no blank: every argument between brackets, mission time included
		boolean glued = call && !_tok._blank;
		try {
			for (ExpressionBuiltIn.Type type : ExpressionBuiltIn.Type.values()) {
				if (type.getExportName().equals(name)) {
					return createLaw(tok, glued ? parseCallArguments() : parseBlankArguments(), glued);
				}
			}
			for (ExpressionRandomDeviate.Type type : ExpressionRandomDeviate.Type.values()) {
				if (type.getExportName().equals(name) && (call || !type.withParenthesis())) {
					List<Expression> args = (glued || type.withParenthesis()) ? parseCallArguments() : parseBlankArguments();
					if (type == ExpressionRandomDeviate.Type.NLOG && args.size() == 2) {
						// the printer leaves out the default confidence
						args.add(new ExpressionConstant(ExpressionRandomDeviate.NLOGDefault));
					}
					if (type == ExpressionRandomDeviate.Type.HISTOGRAM && args.size() % 2 == 1) {
						// the printer leaves out the constant 0 at index 1, as the OPENPSA form does
						args.add(1, new ExpressionConstant(0.0));
					}
					return new ExpressionRandomDeviate(type, args);
				}
			}
			if (call && name.equals("time")) {
				next();
				expectOp(")");
				next();
				return _store.getExpressionMissionTime();
			}
			for (ExpressionFunction.Type type : ExpressionFunction.Type.values()) {
				if (type.getExportName().equals(name) && (call || type.getNbrArg() == 0)) {
					return new ExpressionFunction(type, (type.getNbrArg() == 0) ? Collections.<Expression>emptyList() : parseCallArguments());
				}
			}
		} catch (IllegalArgumentException exc) {
			// the constructors check the number of arguments
			throw syntaxError(tok._line, tok._text, "wrong number of arguments for " + name);
		}
		if (name.equals("NaN")) {
			return new ExpressionConstant(Double.NaN);
		}
		Parameter param = _store.getParameter(name);
		if (param == null) {
			param = new Parameter(name);
			_store.setParameter(name, param);
			_undefinedParameters.add(name);
		}
		return new ExpressionParameter(param);
	}

	/**
	 * A law keyword names several types told apart by their number of arguments. In the blank
	 * form "kw a b ..." the mission time of a timed law is implicit.
	 */
	private Expression createLaw(Token keyword, List<Expression> args, boolean glued) {
		for (ExpressionBuiltIn.Type type : ExpressionBuiltIn.Type.values()) {
			if (!type.getExportName().equals(keyword._text)) {
				continue;
			}
			// bound-time keeps the mission time as its last argument (IDX_BTI_TIME) though its
			// type gives no index for it
			boolean timed = !glued && (type.getMissionTimeArgIndex() >= 0 || type == ExpressionBuiltIn.Type.BTI);
			if (type.getNbrArg() == args.size() + (timed ? 1 : 0)) {
				if (timed) {
					args.add(_store.getExpressionMissionTime());
				}
				return new ExpressionBuiltIn(type, args);
			}
		}
		throw new IllegalArgumentException();
	}

	/** ( EXPR, ... ) */
	private List<Expression> parseCallArguments() {
		expectOp("(");
		next();
		boolean blankArgs = _blankArgs;
		_blankArgs = false;
		List<Expression> args = new ArrayList<Expression>();
		if (!isOp(")")) {
			args.add(parseExpression());
			while (isOp(",")) {
				next();
				args.add(parseExpression());
			}
		}
		_blankArgs = blankArgs;
		expectOp(")");
		next();
		return args;
	}

	/**
	 * Arguments one after the other, up to a token that cannot start one (';' ',' ')' '}', the end,
	 * or the keyword law). An operator goes on with the current argument, except " -x" which
	 * starts the next one: "GLM 0.01 -0.5 0.1" has three arguments.
	 */
	private List<Expression> parseBlankArguments() {
		boolean blankArgs = _blankArgs;
		_blankArgs = true;
		List<Expression> args = new ArrayList<Expression>();
		while (_tok._kind == NUMBER || (_tok._kind == ID && !_tok._text.equals(KW_LAW))
				|| isOp("(") || isOp("-") || isOp("!")) {
			args.add(parseExpression());
		}
		_blankArgs = blankArgs;
		return args;
	}

	private Expression createFunction(String op, List<Expression> args) {
		ExpressionFunction.Type type;
		switch (op) {
		case "|": type = ExpressionFunction.Type.OR; break;
		case "&": type = ExpressionFunction.Type.AND; break;
		case "=": type = ExpressionFunction.Type.EQ; break;
		case "!=": type = ExpressionFunction.Type.DF; break;
		case "<": type = ExpressionFunction.Type.LT; break;
		case ">": type = ExpressionFunction.Type.GT; break;
		case "<=": type = ExpressionFunction.Type.LEQ; break;
		case ">=": type = ExpressionFunction.Type.GEQ; break;
		case "+": type = ExpressionFunction.Type.ADD; break;
		case "-": type = ExpressionFunction.Type.SUB; break;
		case "*": type = ExpressionFunction.Type.MUL; break;
		case "/": type = ExpressionFunction.Type.DIV; break;
		default: type = ExpressionFunction.Type.MOD; break;
		}
		if (type.getNbrArg() < 0) {
			return new ExpressionFunction(type, args);
		}
		// a binary operator in a chain is read from the left: a < b < c is (a < b) < c
		Expression result = args.get(0);
		for (int i = 1; i < args.size(); i++) {
			result = new ExpressionFunction(type, result, args.get(i));
		}
		return result;
	}

	/** An integer without '.' nor exponent is kept as an integer. */
	private static Expression createConstant(String text) {
		if (isInteger(text)) {
			return new ExpressionConstant(Long.parseLong(text));
		}
		return new ExpressionConstant(Double.parseDouble(text));
	}

	private static boolean isInteger(String text) {
		return text.indexOf('.') < 0 && text.indexOf('e') < 0 && text.indexOf('E') < 0;
	}

	// ------------------------------------------------------------------------------------------
	// Selectors: union '+', difference '-', intersection '*' (tighter), [all], [], a name as
	// identifier or "string", leaves( ), roots( ), ... around a selector, ( ) to group.

	private Selector parseSelector() {
		return parseChain(() -> parseChain(this::parseSelectorPrimary, Collections.singletonList("*"),
				(op, args) -> Selector.createInterSelector(args)), Arrays.asList("+", "-"),
				(op, args) -> op.equals("+") ? Selector.createUnionSelector(args) : Selector.createDiffSelector(args));
	}

	private Selector parseSelectorPrimary() {
		Token tok = _tok;
		if (isOp("[")) {
			next();
			Selector result = Selector.createEmptySelector();
			if (isKeyword("all")) {
				result = Selector.createAllSelector();
				next();
			}
			expectOp("]");
			next();
			return result;
		}
		if (isOp("(")) {
			next();
			Selector result = parseSelector();
			expectOp(")");
			next();
			return result;
		}
		if (tok._kind == STRING) {
			next();
			return Selector.createNamedSelector(tok._text);
		}
		if (tok._kind != ID) {
			throw syntaxError(tok, "selector");
		}
		next();
		if (isOp("(")) {
			for (SelectorNode.Type type : SelectorNode.Type.values()) {
				if (type.name().toLowerCase().equals(tok._text)) {
					next();
					Selector child = parseSelector();
					expectOp(")");
					next();
					return new SelectorNode(child, type);
				}
			}
		}
		return Selector.createNamedSelector(tok._text);
	}

	// ------------------------------------------------------------------------------------------
	// Shared rules

	/**
	 * Reads "operand (op operand)*" with op one of ops. A run of the same operator gives one node
	 * over all its operands; another operator takes the node read so far as its first operand:
	 * "a - b - c + d" gives add(sub(a, b, c), d). A bracketed operand stays a node of its own.
	 */
	private <T> T parseChain(Supplier<T> operand, List<String> ops, BiFunction<String, List<T>, T> build) {
		T result = operand.get();
		String op;
		while ((op = operator(ops)) != null) {
			List<T> args = new ArrayList<T>();
			args.add(result);
			while (op.equals(operator(ops))) {
				next();
				args.add(operand.get());
			}
			result = build.apply(op, args);
		}
		return result;
	}

	private String operator(List<String> ops) {
		if (_tok._kind != OP || !ops.contains(_tok._text)) {
			return null;
		}
		// in blank-separated arguments, a '-' with a blank before and none after starts the next one
		if (_blankArgs && _tok._text.equals("-") && _tok._blank && !peek()._blank) {
			return null;
		}
		return _tok._text;
	}

	private boolean isOp(String op) {
		return _tok._kind == OP && _tok._text.equals(op);
	}

	private boolean isKeyword(String keyword) {
		return _tok._kind == ID && _tok._text.equals(keyword);
	}

	private void expectOp(String op) {
		if (!isOp(op)) {
			throw syntaxError(_tok, "'" + op + "'");
		}
	}

	private void expectKeyword(String keyword) {
		if (!isKeyword(keyword)) {
			throw syntaxError(_tok, keyword);
		}
		next();
	}

	private String expectId(String what) {
		if (_tok._kind != ID) {
			throw syntaxError(_tok, what);
		}
		String result = _tok._text;
		next();
		return result;
	}

	private void expectEnd() {
		if (_tok._kind != END) {
			throw syntaxError(_tok, "end of text");
		}
	}

	private SyntaxAbort syntaxError(Token tok, String expected) {
		String found = (tok._kind == END) ? "end of text" : "'" + tok._text + "'";
		return syntaxError(tok._line, tok._text, found + " where " + expected + " is expected");
	}

	private SyntaxAbort syntaxError(int line, String current, String message) {
		_errorHandler.addError(new AraliaParserError(line, current, Resources.formatMsg(Resources.DAG_SYNTAX_ERROR, message)));
		return new SyntaxAbort();
	}

	// ------------------------------------------------------------------------------------------
	// Tokens

	private void next() {
		if (_peek != null) {
			_tok = _peek;
			_peek = null;
		} else {
			_tok = readToken();
		}
	}

	private Token peek() {
		if (_peek == null) {
			_peek = readToken();
		}
		return _peek;
	}

	/**
	 * Identifiers and strings follow BasicLexer: [A-Za-z][A-Za-z0-9_.^-]* or quoted '...' with
	 * the quotes kept, "..." without them. A number is digits[.digits][(e|E)[+-]digits].
	 */
	private Token readToken() {
		Token tok = new Token();
		char car = _lex.readChar();
		while (!_stopRead) {
			if (car == ' ' || car == '\t' || car == '\r' || car == '\n') {
				tok._blank = true;
				car = _lex.readChar();
			} else if (car == '/' && readComment(tok)) {
				tok._blank = true;
				car = _lex.readChar();
			} else {
				break;
			}
		}
		tok._line = _lex.getLine();
		if (_stopRead || car == 0) {
			tok._kind = END;
			tok._text = "";
		} else if ((car >= 'a' && car <= 'z') || (car >= 'A' && car <= 'Z') || car == '\'' || car == '`') {
			_lex.ungetChar();
			tok._kind = ID;
			tok._text = _lex.readNextIdentify();
		} else if (car >= '0' && car <= '9') {
			tok._kind = NUMBER;
			tok._text = readNumber(car);
		} else if (car == '"') {
			_lex.ungetChar();
			tok._kind = STRING;
			tok._text = _lex.readNextString();
		} else {
			tok._kind = OP;
			tok._text = String.valueOf(car);
			char second = _lex.readChar();
			if (DOUBLE_OPERATORS.contains(tok._text + second)) {
				tok._text += second;
			} else if (second != 0) {
				_lex.ungetChar();
			}
			if (SINGLE_OPERATORS.indexOf(car) < 0 && tok._text.length() == 1) {
				throw syntaxError(tok, "a name, a number or an operator");
			}
		}
		return tok;
	}

	/**
	 * After a '/': reads a comment up to its end and hands it to parseComment, or gives the
	 * character back.
	 * 
	 * @return true if a comment was read
	 */
	private boolean readComment(Token tok) {
		char car = _lex.readChar();
		if (car != '*') {
			if (car != 0) {
				_lex.ungetChar();
			}
			return false;
		}
		StringBuilder comment = new StringBuilder("/*");
		char previous = 0;
		do {
			car = _lex.readChar();
			if (car == 0) {
				tok._line = _lex.getLine();
				tok._text = comment.toString();
				tok._kind = END;
				throw syntaxError(tok, "end of comment");
			}
			comment.append(car);
			if (previous == '*' && car == '/') {
				break;
			}
			previous = car;
		} while (true);
		parseComment(comment.toString());
		return true;
	}

	private String readNumber(char car) {
		StringBuilder number = new StringBuilder();
		while (car >= '0' && car <= '9') {
			number.append(car);
			car = _lex.readChar();
		}
		if (car == '.') {
			do {
				number.append(car);
				car = _lex.readChar();
			} while (car >= '0' && car <= '9');
		}
		if (car == 'e' || car == 'E') {
			char sign = _lex.readChar();
			boolean signed = (sign == '+' || sign == '-');
			char digit = signed ? _lex.readChar() : sign;
			if (digit >= '0' && digit <= '9') {
				number.append(car);
				if (signed) {
					number.append(sign);
				}
				car = digit;
				while (car >= '0' && car <= '9') {
					number.append(car);
					car = _lex.readChar();
				}
			} else {
				// no exponent: the letter is read again as the next token
				if (digit != 0) {
					_lex.ungetChar();
				}
				if (signed) {
					_lex.ungetChar();
				}
			}
		}
		if (car != 0) {
			_lex.ungetChar();
		}
		return number.toString();
	}

	// ------------------------------------------------------------------------------------------

	/**
	 * An error of this parser, at a line of its text.
	 */
	class AraliaParserError implements AlbiErrorParser {

		int _line;

		String _current;

		String _msg;

		boolean _isWarning;

		AraliaParserError(int line, String current, String msg) {
			_line = line;
			_current = current;
			_msg = msg;
			_isWarning = false;
		}

		AraliaParserError setWarning(boolean warning) {
			_isWarning = warning;
			return this;
		}

		public String getLocator() {
			return _locator;
		}

		public int getLine() {
			return _line;
		}

		public String getCurrent() {
			return _current;
		}

		public String getMessag() {
			return _msg;
		}

		public boolean isWarning() {
			return _isWarning;
		}

		public String toString() {
			StringBuffer sb = new StringBuffer(128);
			sb.append(getLocator()).append(":").append(getLine()).append(":");
			sb.append(getMessag());
			return sb.toString();
		}
	}
}
