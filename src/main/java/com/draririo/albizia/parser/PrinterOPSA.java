package com.draririo.albizia.parser;

import com.draririo.albizia.api.AlbiCCF;
import com.draririo.albizia.api.AlbiData;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiExpression;
import com.draririo.albizia.api.AlbiMarkov;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiParameter;
import com.draririo.albizia.api.AlbiStoreFactory;
import com.draririo.albizia.expression.Expression;
import com.draririo.albizia.expression.ExpressionBuiltIn;
import com.draririo.albizia.expression.ExpressionConstant;
import com.draririo.albizia.expression.ExpressionEmpiric;
import com.draririo.albizia.expression.ExpressionFunction;
import com.draririo.albizia.expression.ExpressionMissionTime;
import com.draririo.albizia.expression.ExpressionParameter;
import com.draririo.albizia.expression.ExpressionPredefineTests;
import com.draririo.albizia.expression.ExpressionRandomDeviate;
import com.draririo.albizia.expression.markov.ExpressionMarkov;
import com.draririo.albizia.expression.markov.ExpressionMarkovAbstract;
import com.draririo.albizia.store.Attribute;
import com.draririo.albizia.store.Node;
import com.draririo.albizia.store.Store;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The Class PrinterOPSA.
 */
public class PrinterOPSA extends PrinterXML implements ConstantOPSA {

	/** The store. */
	Store	_store;

	public PrinterOPSA(AlbiErrorHandler error) {
		super(error);
	}

	/**
	 * Sets the store.
	 *
	 * @param store
	 *            the store
	 * @return the printer opsa
	 */
	public PrinterOPSA setStore(Store store) {
		_store = store;
		return this;
	}

	@Override
	public boolean print(Appendable out) throws IOException {
		// The name checks run before any output. They only record errors, so a store with bad
		// names still prints.
		verifyNodes();

		printHeader(out, _store);

		for (AlbiParameter param : _store.getParameters().values())
			printParameter(out, param);

		for (AlbiMarkov markov : _store.getMarkovs().values())
			printMarkov(out, markov);

		for (AlbiNode node : _store.getVariables().values())
			printVariable(out, node);

		for (AlbiCCF ccf : _store.getCCFs().values())
			printCCF(out, ccf);

		printFooter(out);
		// Errors recorded during printing do not stop the output. The whole document is written
		// either way, and the result is true only if no error was recorded.
		return getErrorHandler().isEmpty();
	}

	/**
	 * Node names may not contain a tab, a space, a dot or a slash. A name holding any of them gets
	 * an error, but printing still goes on.
	 */
	private static final char[] ILLEGAL_CHAR = { '\t', ' ', '.', '/' };

	private final void verifyNodes() {
		Map<String, Node> mapStrToNodes = _store.getVariables();
		if (mapStrToNodes == null || mapStrToNodes.isEmpty())
			return;

		for (String nodeName : mapStrToNodes.keySet()) {
			for (char c : ILLEGAL_CHAR) {
				if (nodeName.indexOf(c) != -1) {
					StringBuilder sb = new StringBuilder();
					sb.append(nodeName);
					sb.append(" contains an illegal character (");
					sb.append(Arrays.toString(ILLEGAL_CHAR));
					sb.append(')');
					addError(new PrintException(mapStrToNodes.get(nodeName), sb.toString(), true));
					// Only one error is raised per name, even when it holds several illegal
					// characters.
					break;
				}
			}
		}

		// Check twin names
		Map<String, String> verifiedElements = new LinkedHashMap<String, String>();
		// This compares every pair of variable names, so the cost grows with the square of the
		// count. Names that differ only in letter case are reported.
		for (String nodeName : mapStrToNodes.keySet())
			nextStr: for (String nodeName2 : mapStrToNodes.keySet()) {
				if (nodeName.equals(nodeName2))
					continue nextStr;
				// The first name of a reported pair is recorded against its twin. When the same
				// pair comes round again in reverse order, it is skipped here or on the next
				// check, so each pair of two names gives one error. For example, "Pump" against
				// "PUMP" is reported and stored, and "PUMP" against "Pump" is then skipped.
				if (verifiedElements.get(nodeName) != null && verifiedElements.get(nodeName).equalsIgnoreCase(nodeName2))
					continue nextStr;
				if (verifiedElements.get(nodeName2) != null && verifiedElements.get(nodeName2).equalsIgnoreCase(nodeName))
					continue nextStr;
				if (nodeName.equalsIgnoreCase(nodeName2)) {
					StringBuilder sb = new StringBuilder();
					sb.append(nodeName);
					sb.append(" and ");
					sb.append(nodeName2);
					sb.append(" might be considered as one, since some old software do not differenciate same names with differents uppercases.");
					addError(new PrintException(mapStrToNodes.get(nodeName), sb.toString(), true));
					verifiedElements.put(nodeName, nodeName2);
				}
			}

	}

	// --------------------------------------------------------------------------------
	// Header / Footer
	// --------------------------------------------------------------------------------

	/**
	 * Prints the header.
	 *
	 * @param out
	 *            the out
	 * @param store
	 *            the store
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	protected void printHeader(Appendable out, Store store) throws IOException {
		printXmlHeader(out);
		out.append("<!DOCTYPE ").append("opsa-mef").append(">").append(eol());
		out.append("<").append("opsa-mef").append(">").append(eol());
		// The header opens two elements and raises the indent twice. printFooter lowers it twice
		// and closes both elements, so the two methods must stay paired.
		indentInc();

		// Store attributes are written inside opsa-mef but before define-fault-tree.
		printAttributes(out, store);

		out.append(indent()).append("<").append("define-fault-tree");
		out.append(" ").append("name").append("=").append(sep());
		String name = store.getName();
		// A missing, empty or default store name is written as "albizia". Any other name is
		// wrapped in single quotes unless it already starts with one, so Pumps becomes 'Pumps'.
		if (name == null || name.isEmpty() || AlbiStoreFactory.PATTERN_DEFAULT_STORE_NAME.matcher(name).matches()) {
			out.append("albizia");
		} else {
			if (!name.startsWith("'"))
				name = "'" + name + "'";
			printEscape(out, name);
		}
		out.append(sep()).append(">").append(eol());
		indentInc();

	}

	/**
	 * Prints the footer.
	 *
	 * @param out
	 *            the out
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	protected void printFooter(Appendable out) throws IOException {
		// This undoes the second indentInc from printHeader, before define-fault-tree is closed.
		indentDec();
		out.append(indent()).append("</").append("define-fault-tree").append(">").append(eol());
		indentDec();
		out.append("</").append("opsa-mef").append(">").append(eol());
	}

	// --------------------------------------------------------------------------------
	// Markov
	// --------------------------------------------------------------------------------

	/**
	 * Prints the markov.
	 *
	 * @param out
	 *            the out
	 * @param markov
	 *            the markov
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	protected void printMarkov(Appendable out, AlbiMarkov markov) throws IOException {
		// Markov stores are never written. Each one only records an error.
		addError(new PrintException(markov, "no translate", true));
	}

	// --------------------------------------------------------------------------------
	// Data
	// --------------------------------------------------------------------------------

	/**
	 * With attributes.
	 *
	 * @param data
	 *            the data
	 * @return true, if successful
	 */
	boolean withAttributes(AlbiData data) {
		// Returns true if there is a non-empty label or at least one non-private attribute. Unlike
		// printAttributes, it never looks at withPrivateAttribute().
		String label = data.getLabel();
		if (label != null && label.length() > 0)
			return true;
		Map<String, String> attributes = data.getAttributes();
		if (attributes == null)
			return false;
		for (Map.Entry<String, String> attr : attributes.entrySet()) {
			String key = attr.getKey();
			if (Attribute.isPrivateAttribute(key))
				continue;
			return true;
		}
		return false;
	}

	/**
	 * Prints the attributes.
	 *
	 * @param out
	 *            the out
	 * @param data
	 *            the data
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	void printAttributes(Appendable out, AlbiData data) throws IOException {
		// LABEL
		String label = data.getLabel();
		if (label != null && label.length() > 0) {
			out.append(indent());
			out.append("<").append("label").append(">");
			printEscape(out, label);
			out.append("</").append("label").append(">").append(eol());
		}

		// ATTRIBUTES
		Map<String, String> attributes = data.getAttributes();
		if (attributes == null)
			return;
		// The attributes are copied into a sorted map, so they print in key order and the data's
		// own map is left unchanged.
		attributes = new TreeMap<String, String>(attributes);
		// This flag records whether the attributes wrapper has been opened. The wrapper is written
		// only when at least one attribute is printed, so no empty attributes element appears.
		boolean first = false;
		for (Map.Entry<String, String> attr : attributes.entrySet()) {
			String key = attr.getKey();
			if (!withPrivateAttribute() && Attribute.isPrivateAttribute(key))
				continue;
			if (!first) {
				first = true;
				out.append(indent()).append("<").append("attributes").append(">").append(eol());
			}
			out.append(indent());
			out.append("  <").append("attribute").append(" ").append("name").append("=").append(sep());
			printEscape(out, key).append(sep()).append(" ").append("value").append("=").append(sep());
			printEscape(out, attr.getValue()).append(sep()).append("/>").append(eol());
		}
		if (first)
			out.append(indent()).append("</").append("attributes").append(">").append(eol());
	}

	/**
	 * Subclasses return true to write private attributes as well.
	 */
	protected boolean withPrivateAttribute() {
		return false;
	}

	// --------------------------------------------------------------------------------
	// Node
	// --------------------------------------------------------------------------------

	/**
	 * Gets the name.
	 *
	 * @param node
	 *            the node
	 * @return the name
	 */
	protected String getName(AlbiNode node) {
		return node.getName();
	}

	/**
	 * Gets the name.
	 *
	 * @param param
	 *            the param
	 * @return the name
	 */
	protected String getName(AlbiParameter param) {
		return param.getName();
	}

	/**
	 * Gets the name.
	 *
	 * @param ccf
	 *            the ccf
	 * @return the name
	 */
	protected String getName(AlbiCCF ccf) {
		return ccf.getName();
	}

	/**
	 * Prints the variable.
	 *
	 * @param out
	 *            the out
	 * @param node
	 *            the node
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	protected void printVariable(Appendable out, AlbiNode node) throws IOException {
		AlbiNode.Type type = node.getType();
		// Only VAR nodes produce a definition. Every other node type is written only inline
		// through printFormula.
		if (type != AlbiNode.Type.VAR)
			return;
		if (node.isHouseEvent()) {
			out.append(indent()).append("<").append("define-house-event");
			out.append(" ").append("name").append("=").append(sep());
			printEscape(out, getName(node)).append(sep()).append(">").append(eol());
			indentInc();
			printAttributes(out, node);
			// A house event is defined by its first child, so it needs at least one child.
			AlbiNode def = node.getChildren().get(0);
			printFormula(out, def);
			indentDec();
			out.append(indent()).append("</").append("define-house-event").append(">").append(eol());
		} else if (node.getChildrenNumber() == 1) {
			out.append(indent()).append("<").append("define-gate");
			out.append(" ").append("name").append("=").append(sep());
			printEscape(out, getName(node)).append(sep()).append(">").append(eol());
			indentInc();
			printAttributes(out, node);
			AlbiNode def = node.getChildren().get(0);
			printFormula(out, def);
			indentDec();
			out.append(indent()).append("</").append("define-gate").append(">").append(eol());
		} else if (node.isLeaf() && mustPrintDefineBasicEvent(node)) {
			out.append(indent()).append("<").append("define-basic-event");
			out.append(" ").append("name").append("=").append(sep());
			printEscape(out, getName(node)).append(sep()).append(">").append(eol());
			indentInc();
			printAttributes(out, node);
			AlbiExpression distribution = node.getDistribution();
			// A basic event without a distribution is written with only its label and attributes.
			if (distribution != null)
				printDistribution(out, distribution, null);
			indentDec();
			out.append(indent()).append("</").append("define-basic-event").append(">").append(eol());
		}
	}

	/**
	 * Subclasses may return false to leave a leaf's definition out.
	 */
	protected boolean mustPrintDefineBasicEvent(AlbiNode node) {
		return true;
	}

	/**
	 * Prints the formula.
	 *
	 * @param out
	 *            the out
	 * @param node
	 *            the node
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	protected void printFormula(Appendable out, AlbiNode node) throws IOException {
		AlbiNode.Type type = node.getType();
		switch (type) {
		case VAR:
			out.append(indent());
			// Leaf is tested before house event, so a leaf that is also a house event is
			// referenced as a basic event.
			if (node.isLeaf()) {
				out.append("<").append("basic-event").append(" ").append("name").append("=").append(sep());
			} else if (node.isHouseEvent()) {
				out.append("<").append("house-event").append(" ").append("name").append("=").append(sep());
			} else {
				out.append("<").append("gate").append(" ").append("name").append("=").append(sep());
			}
			printEscape(out, getName(node)).append(sep()).append("/>").append(eol());
			break;
		case TRUE:
		case FALSE:
			out.append(indent());
			out.append("<").append("constant").append(" ").append("value").append("=").append(sep());
			out.append(type.ToStringXml());
			out.append(sep()).append("/>").append(eol());
			break;
		case AND:
		case NAND:
		case OR:
		case NOR:
		case XOR:
		case IFF:
		case NOT:
		case IMPLY:
		case ITE:
		case ATLEAST:
		case CARDINALITY:
		case EXISTS:
		case FORALL:
		case COFACTOR:
			out.append(indent());
			out.append("<");
			out.append(type.ToStringXml());
			if (type == AlbiNode.Type.ATLEAST || type == AlbiNode.Type.CARDINALITY) {
				out.append(" ").append("min").append("=").append(sep());
				// The attribute key includes the single quotes. A missing value is written as 0,
				// and the value is written without escaping.
				String atLeast = node.getAttribute("'AtLeast@Albizia'");
				if (atLeast == null)
					out.append("0");
				else
					out.append(atLeast);
				out.append(sep());
			}
			if (type == AlbiNode.Type.CARDINALITY) {
				out.append(" ").append("max").append("=").append(sep());
				// The upper bound is written only for CARDINALITY, and also defaults to 0 when
				// absent.
				String atMost = node.getAttribute("'AtMost@Albizia'");
				if (atMost == null)
					out.append("0");
				else
					out.append(atMost);
				out.append(sep());
			}
			out.append(">").append(eol());
			indentInc();
			Iterator<? extends AlbiNode> i = node.getChildren().iterator();
			while (i.hasNext()) {
				AlbiNode child = i.next();
				printFormula(out, child);
			}
			indentDec();
			out.append(indent());
			out.append("</");
			out.append(type.ToStringXml());
			out.append(">").append(eol());
			break;
		// Any other node type writes nothing at all.
		default:
			break;
		}
	}

	// --------------------------------------------------------------------------------
	// Parameter
	// --------------------------------------------------------------------------------

	/**
	 * Prints the parameter.
	 *
	 * @param param
	 *            the param
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	protected void printParameter(Appendable out, AlbiParameter param) throws IOException {
		out.append(indent()).append("<").append("define-parameter");
		out.append(" ").append("name").append("=").append(sep());
		printEscape(out, getName(param)).append(sep()).append(">").append(eol());
		indentInc();
		printAttributes(out, param);
		printExpression(out, param.getExpression());
		indentDec();
		out.append(indent()).append("</").append("define-parameter").append(">").append(eol());
	}

	// --------------------------------------------------------------------------------
	// Expression
	// --------------------------------------------------------------------------------

	/**
	 * Prints the distribution.
	 *
	 * @param out
	 *            the out
	 * @param distribution
	 *            the distribution
	 * @param name
	 *            the name
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	protected void printDistribution(Appendable out, AlbiExpression distribution, String name) throws IOException {
		if (distribution == null)
			return;
		out.append(indent()).append("<").append("distribution");
		if (name != null)
			printEscape(out.append(" ").append("name").append("='"), name).append("'");
		out.append(">").append(eol());
		indentInc();
		printExpression(out, distribution);
		indentDec();
		out.append(indent()).append("</").append("distribution").append(">").append(eol());
	}

	/**
	 * Prints the expression.
	 *
	 * @param out
	 *            the out
	 * @param expr
	 *            the expr
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	@Override
	public Appendable printExpression(Appendable out, AlbiExpression expr) throws IOException {
		if (expr instanceof ExpressionConstant)
			printExpressionConstant(out, (ExpressionConstant) expr);
		else if (expr instanceof ExpressionMissionTime)
			printExpressionMissionTime(out);
		else if (expr instanceof ExpressionParameter)
			printExpressionParameter(out, (ExpressionParameter) expr);
		else if (expr instanceof ExpressionMarkov)
			printExpressionMarkov(out, (ExpressionMarkov) expr);
		else if (expr instanceof ExpressionMarkovAbstract)
			printExpressionMarkovAbstract(out, (ExpressionMarkovAbstract) expr);
		else if (expr instanceof ExpressionBuiltIn)
			printExpressionBuiltIn(out, (ExpressionBuiltIn) expr);
		else if (expr instanceof ExpressionEmpiric)
			printExpressionEmpiric(out, (ExpressionEmpiric) expr);
		else if (expr instanceof ExpressionFunction)
			printExpressionFunction(out, (ExpressionFunction) expr);
		else if (expr instanceof ExpressionPredefineTests)
			printExpressionPredefineTests(out, (ExpressionPredefineTests) expr);
		else if (expr instanceof ExpressionRandomDeviate)
			printExpressionRandomDeviate(out, (ExpressionRandomDeviate) expr);
		else
			throw new IOException();
		return out;
	}

	/**
	 * Prints the expression list.
	 *
	 * @param out
	 *            the out
	 * @param args
	 *            the args
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	protected void printExpressionList(Appendable out, List<Expression> args) throws IOException {
		indentInc();
		for (int i = 0; i < args.size(); i++)
			printExpression(out, args.get(i));
		indentDec();
	}

	/**
	 * Prints the histogramList.
	 *
	 * @param out
	 * @param args
	 * @throws IOException
	 */
	protected void printHistogramList(Appendable out, List<Expression> args) throws IOException {
		indentInc();
		// Only the first argument is written as a plain expression. Bins are then read in pairs
		// from index 2 onward, so args.get(1) is never written. An odd argument count makes get(i
		// + 1) throw. For example, with 6 arguments the bins are (2,3) and (4,5).
		printExpression(out, args.get(0));
		StringBuilder tmpSb = null;
		for (int i = 2; i < args.size(); i += 2) {
			out.append(indent()).append("<").append("bin").append("> ");
			tmpSb = new StringBuilder();
			printExpression(tmpSb, args.get(i));
			printExpression(tmpSb, args.get(i + 1));
			// Both bin expressions are printed into a scratch buffer. Then every copy of the
			// current indent is removed and each line end becomes a space, so the bin fits on one
			// line. For example, two float lines become "<float .../> <float .../>".
			out.append(tmpSb.toString().trim().replace(indent(), "").replace(eol(), " "));
			out.append(" </").append("bin").append(">").append(eol());
		}
		indentDec();
	}

	/**
	 * Prints the expression constant.
	 *
	 * @param out
	 *            the out
	 * @param expr
	 *            the expr
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	protected void printExpressionConstant(Appendable out, ExpressionConstant expr) throws IOException {
		ExpressionConstant.Type type = expr.getType();
		out.append(indent());
		switch (type) {
		case BOOL:
			out.append("<").append("bool").append(" ").append("value").append("=").append(sep());
			// byteValue() keeps only the low 8 bits. Zero gives false and any other byte gives
			// true, so for example 256 gives byte 0 and prints false.
			if (expr.getNumber().byteValue() == 0)
				out.append("false");
			else
				out.append("true");
			break;
		case INT:
			out.append("<").append("int").append(" ").append("value").append("=").append(sep());
			out.append(expr.getNumber().toString());
			break;
		case FLOAT:
			out.append("<").append("float").append(" ").append("value").append("=").append(sep());
			printDouble(out, expr.getNumber().doubleValue());
			break;
		default:
			break;
		}
		out.append(sep()).append("/>").append(eol());
	}

	/**
	 * Prints the expression parameter.
	 *
	 * @param out
	 *            the out
	 * @param expr
	 *            the expr
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	protected void printExpressionParameter(Appendable out, ExpressionParameter expr) throws IOException {
		out.append(indent());
		out.append("<").append("parameter").append(" ").append("name").append("=").append(sep());
		printEscape(out, getName(expr.getParameter())).append(sep()).append("/>").append(eol());
	}

	/**
	 * Prints the expression mission time.
	 *
	 * @param out
	 *            the out
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	protected void printExpressionMissionTime(Appendable out) throws IOException {
		out.append(indent()).append("<").append("system-mission-time").append("/>").append(eol());
	}

	/**
	 * Prints the expression markov.
	 *
	 * @param out
	 *            the out
	 * @param expr
	 *            the expr
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	protected void printExpressionMarkov(Appendable out, ExpressionMarkov expr) throws IOException {
		addError(new PrintException(new StringBuffer().append("Expression:Markov:").append(expr.getMarkStore().getName()).toString(), "Markov is not compatible", true));
		// A Markov expression cannot be written in this format. An error is recorded, and a 0.0
		// float is written in its place so the surrounding element stays complete.
		out.append(indent()).append("<float value=").append(sep()).append("0.0").append(sep()).append("/>").append(eol());
	}

	/**
	 * Prints the expression markov.
	 *
	 * @param out
	 *            the out
	 * @param expr
	 *            the expr
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	protected void printExpressionMarkovAbstract(Appendable out, ExpressionMarkovAbstract expr) throws IOException {
		// Builds an error key such as "Expression:NAME:(a,b)" from the export name and the
		// argument strings.
		StringBuilder sb = new StringBuilder("Expression:" + expr.getExportName() + ":(");
		boolean more = false;
		for (Expression arg : expr.getArgs()) {
			if (more)
				sb.append(",");
			else
				more = true;
			sb.append(arg.toString());
		}
		sb.append(")");
		addError(new PrintException(sb.toString(), expr.getExportName() + " is not compatible", true));
		// As with Markov, a 0.0 float stands in for the expression, so the enclosing element still
		// has content.
		out.append(indent()).append("<float value=").append(sep()).append("0.0").append(sep()).append("/>").append(eol());
	}

	/**
	 * Prints the expression bui ltin.
	 *
	 * @param out
	 *            the out
	 * @param expr
	 *            the expr
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	protected void printExpressionBuiltIn(Appendable out, ExpressionBuiltIn expr) throws IOException {
		ExpressionBuiltIn.Type type = expr.getType();
		List<Expression> args = expr.getArgs();
		// && binds tighter than ||. So CST0 always takes this branch, while CST takes it only when
		// its second argument is a constant equal to 0.0. In both cases only the first argument is
		// written.
		if (type == ExpressionBuiltIn.Type.CST0 || type == ExpressionBuiltIn.Type.CST && args.get(1) instanceof ExpressionConstant && args.get(1).getValue() == 0.0) {
			printExpression(out, args.get(0));
		} else if (type == ExpressionBuiltIn.Type.GPT && args.get(9) instanceof ExpressionConstant && args.get(9).getValue() == 0.0) {
			// Written as a periodic test, leaving out the tenth argument
			out.append(indent()).append("<").append("periodic-test").append(">").append(eol());
			indentInc();
			// Argument index 9 was already read in the test above, so this branch needs at least
			// ten arguments.
			for (int i = 0; i < args.size(); i++) {
				if (i == 9)
					continue;
				printExpression(out, args.get(i));
			}
			indentDec();
			out.append(indent()).append("</").append("periodic-test").append(">").append(eol());
		} else {
			String name = type.getExportName();
			switch (type) {
			case WEBS:
				// WEBS throws an unchecked exception rather than an IOException, so it passes
				// straight out of print().
				throw new IllegalArgumentException();
			case EXP:
			case GLM:
			case WEB:
			case EPT:
			case SPT:
			case FPT:
				out.append(indent()).append("<").append(name).append(">").append(eol());
				break;
			default:
				out.append(indent()).append("<").append("extern-function");
				out.append(" ").append("name").append("=").append(sep()).append(name).append(sep());
				out.append(">").append(eol());
				// The name is reassigned so that the closing tag written below matches the
				// extern-function opening tag.
				name = "extern-function";
			}
			printExpressionList(out, args);
			out.append(indent()).append("</").append(name).append(">").append(eol());
		}
	}

	/**
	 * Prints the expression empiric.
	 *
	 * @param out
	 *            the out
	 * @param expr
	 *            the expr
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	protected void printExpressionEmpiric(Appendable out, ExpressionEmpiric expr) throws IOException {
		out.append(indent()).append("<").append("extern-function");
		out.append(" ").append("name").append("=").append(sep()).append("empiric").append(sep());
		out.append(">").append(eol());
		indentInc();
		printExpression(out, expr.getTime());
		Iterator<Expression> iArgs = expr.getArgs().iterator();
		// Arguments are used three at a time, with two spaces between them. If the count is not a
		// multiple of three, next() throws NoSuchElementException.
		while (iArgs.hasNext()) {
			printExpression(out, iArgs.next());
			out
				.append("  ");
			printExpression(out, iArgs.next());
			out
				.append("  ");
			printExpression(out, iArgs.next());
		}
		indentDec();
		out.append(indent()).append("</").append("extern-function").append(">").append(eol());
	}

	/**
	 * Prints the expression function.
	 *
	 * @param out
	 *            the out
	 * @param expr
	 *            the expr
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	protected void printExpressionFunction(Appendable out, ExpressionFunction expr) throws IOException {
		ExpressionFunction.Type type = expr.getType();
		// Infinity is written as a float constant, not as a function element.
		if (type == ExpressionFunction.Type.INFINITY) {
			out.append(indent()).append("<").append("float").append(" ").append("value").append("=").append(sep());
			printDouble(out, Double.POSITIVE_INFINITY);
			out.append(sep()).append("/>").append(eol());
		} else if (type.getNbrArg() == 0) {
			out.append(indent()).append("<").append(type.getExportName()).append("/>").append(eol());
		} else {
			out.append(indent()).append("<").append(type.getExportName()).append(">").append(eol());
			printExpressionList(out, expr.getArgs());
			out.append(indent()).append("</").append(type.getExportName()).append(">").append(eol());
		}
	}

	/**
	 * Prints the expression predefine tests.
	 *
	 * @param out
	 *            the out
	 * @param expr
	 *            the expr
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	protected void printExpressionPredefineTests(Appendable out, ExpressionPredefineTests expr) throws IOException {
		out.append(indent()).append("<").append("extern-function");
		out.append(" ").append("name").append("=").append(sep()).append("predefine-tests").append(sep());
		out.append(">").append(eol());
		indentInc();
		printExpression(out, expr.getTime());
		for (Expression arg : expr.getArgs())
			printExpression(out, arg);
		indentDec();
		out.append(indent()).append("</").append("extern-function").append(">").append(eol());
	}

	/**
	 * Prints the expression random deviate.
	 *
	 * @param out
	 *            the out
	 * @param expr
	 *            the expr
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	protected void printExpressionRandomDeviate(Appendable out, ExpressionRandomDeviate expr) throws IOException {
		ExpressionRandomDeviate.Type type = expr.getType();
		out.append(indent()).append("<").append(type.getExportName());
		// Every deviate except histogram gets a "-deviate" suffix. The closing tag below repeats
		// the same test so that both tags match.
		if (type != ExpressionRandomDeviate.Type.HISTOGRAM) {
			out.append("-deviate");
		}
		out.append('>').append(eol());
		if (type != ExpressionRandomDeviate.Type.HISTOGRAM) {
			printExpressionList(out, expr.getArgs());
		} else {
			printHistogramList(out, expr.getArgs());
		}
		out.append(indent()).append("</").append(type.getExportName());
		if (type != ExpressionRandomDeviate.Type.HISTOGRAM) {
			out.append("-deviate");
		}
		out.append('>').append(eol());
	}

	// --------------------------------------------------------------------------------
	// CCF
	// --------------------------------------------------------------------------------

	/**
	 * With ccf type.
	 *
	 * @param type
	 *            the type
	 * @return true, if successful
	 */
	protected boolean withCCFType(AlbiCCF.Type type) {
		// BETA, MGL, ALPHA and PHI are the only models accepted. Subclasses may widen or narrow
		// this list.
		switch (type) {
		case BETA:
			return true;
		case MGL:
			return true;
		case ALPHA:
			return true;
		case PHI:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Prints the ccf members.
	 *
	 * @param out
	 *            the out
	 * @param members
	 *            the members
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	protected void printCCFMembers(Appendable out, Collection<AlbiNode> members) throws IOException {
		out.append(indent()).append("<").append("members").append(">").append(eol());
		indentInc();
		for (AlbiNode member : members) {
			out.append(indent()).append("<").append("basic-event").append(" ").append("name").append("=").append(sep());
			printEscape(out, getName(member)).append(sep()).append(" ").append("/>").append(eol());
		}
		indentDec();
		out.append(indent()).append("</").append("members").append(">").append(eol());
	}

	/**
	 * Prints the ccf factors.
	 *
	 * @param out
	 *            the out
	 * @param model
	 *            the model
	 * @param factors
	 *            the factors
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	protected void printCCFFactors(Appendable out, AlbiCCF.Type model, Map<Integer, ? extends AlbiExpression> factors) throws IOException {
		// BETA-like models take one unlevelled factor. It is written only when there is exactly
		// one entry, otherwise nothing is written.
		if (model == AlbiCCF.Type.BETA || model == AlbiCCF.Type.BETAMod || model == AlbiCCF.Type.BFR) {
			if (factors.size() == 1) {
				AlbiExpression factor = factors.values().iterator().next();
				out.append(indent()).append("<").append("factor").append(">").append(eol());
				indentInc();
				printExpression(out, factor);
				indentDec();
				out.append(indent()).append("</").append("factor").append(">").append(eol());
			}
		} else {
			out.append(indent()).append("<").append("factors").append(">").append(eol());
			indentInc();
			for (Map.Entry<Integer, ? extends AlbiExpression> factor : factors.entrySet()) {
				out.append(indent()).append("<").append("factor");
				// The level attribute is the map key, written as a decimal integer.
				out.append(" ").append("level").append("=").append(sep()).append(factor.getKey().toString()).append(sep());
				out.append(" >").append(eol());
				indentInc();
				printExpression(out, factor.getValue());
				indentDec();
				out.append(indent()).append("</").append("factor").append(">").append(eol());
			}
			indentDec();
			out.append(indent()).append("</").append("factors").append(">").append(eol());
		}
	}

	/**
	 * Prints the ccf distribution.
	 *
	 * @param out
	 *            the out
	 * @param ccf
	 *            the ccf
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	protected void printCCFDistribution(Appendable out, AlbiCCF ccf) throws IOException {
		printDistribution(out, ccf.getDistribution(AlbiCCF.TypeOfDistribution.DEFAULT), null);
	}

	/**
	 * Prints the ccf.
	 *
	 * @param out
	 *            the out
	 * @param ccf
	 *            the ccf
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	protected void printCCF(Appendable out, AlbiCCF ccf) throws IOException {
		AlbiCCF.Type model = ccf.getModel();

		out.append(indent()).append("<").append("define-CCF-group");
		out.append(" ").append("name").append("=").append(sep());
		printEscape(out, getName(ccf)).append(sep());

		String idModel = model.getID();
		// Only the models accepted by withCCFType are written. Any other model raises an error and
		// is written as BETA.
		if (!withCCFType(model)) {
			addError(new PrintException(ccf, "Model of CCF '" + idModel + "' is not allowed in Open-PSA format.", true));
			idModel = AlbiCCF.Type.BETA.getID();
		}
		out.append(" ").append("model").append("=").append(sep()).append(idModel).append(sep());
		out.append(" >").append(eol());
		indentInc();

		// Child elements are written in this fixed order: label and attributes, members,
		// distribution, then factors.
		printAttributes(out, ccf);
		printCCFMembers(out, ccf.getMembers());
		printCCFDistribution(out, ccf);
		// The original model is passed here, not the BETA fallback. So a BETAMod or BFR group is
		// written with model BETA and a single factor, while any other model keeps level-numbered
		// factors.
		printCCFFactors(out, model, ccf.getModelFactors());

		indentDec();
		out.append(indent()).append("</").append("define-CCF-group").append(">").append(eol());
	}

}
