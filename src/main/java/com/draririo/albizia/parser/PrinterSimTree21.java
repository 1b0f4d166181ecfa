/*
 * Exports a store as a SimTree 2.1 text file. print first calls preparePrint, which rebuilds the
 * plane, basic-event, house-event and attribute collections from the store. It then writes
 * parameters, attributes, basic events, CCFs and house events inside one block comment, followed
 * by the gate equations grouped by plane. Incompatible content is reported through addError and
 * replaced by defaults so the file is still complete. The boolean result tells whether the error
 * handler stayed empty.
 */
package com.draririo.albizia.parser;

import com.draririo.albizia.api.AlbiAttribute;
import com.draririo.albizia.api.AlbiCCF;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiExpression;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiParameter;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.expression.Expression;
import com.draririo.albizia.expression.ExpressionBuiltIn;
import com.draririo.albizia.expression.ExpressionConstant;
import com.draririo.albizia.expression.ExpressionParameter;
import com.draririo.albizia.expression.ExpressionRandomDeviate;
import com.draririo.albizia.store.Attribute;
import com.draririo.albizia.store.Node;
import com.draririo.albizia.store.Store;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class PrinterSimTree21 extends Printer implements ConstantSimTree21 {

	/**
	 * Source store, set once in the constructor and read by preparePrint and the section printers.
	 */
	Store _store;
	
	public PrinterSimTree21(AlbiErrorHandler error, Store store) {
		super(error);
		_store = store;
	}
	
	/**
	 * Line separator used by every writer method here; it must be set before print to affect the
	 * output.
	 */
	String _eol = "\n";
	public void setEOL(String eol) {
		_eol = eol;
	}
	public final String eol() {
		return _eol;
	}
	
	
	
	/**
	 * Insertion-ordered, so events are written in the order the store's variables iterate;
	 * refilled by each preparePrint.
	 */
	Set<AlbiNode> _basicevents		= new LinkedHashSet<AlbiNode>();
	Set<AlbiNode> _houseevents		= new LinkedHashSet<AlbiNode>();
	/**
	 * Sorted by key through String natural order, so the attribute section is alphabetical
	 * regardless of event order.
	 */
	Map<String, Attribute>  _attributes = new TreeMap<String, Attribute>();
	
	/**
	 * One drawing sheet: full path, orientation character, origin flag, and the gate nodes placed
	 * on it in insertion order.
	 */
	class ST21Plane {
		String _name;
		char _orientation;
		boolean _origin;
		List<AlbiNode> _content;
		
		ST21Plane(String name) {
			_name = name;
			// Portrait and no origin unless parseContentsAttribute reads orientation 2 or origin
			// 1.
			_orientation = PLANE_ORIENTATION_PORTRAIT;
			_origin = false;
			_content = new ArrayList<AlbiNode>();
		}
		
		public String getName() {return _name;}
		public void addSymbol(AlbiNode grph) {_content.add(grph);}
	}
	/**
	 * Keyed by full path in definition order; printGates walks planes in this order, so it also
	 * fixes the equation order.
	 */
	Map<String, ST21Plane> _planes		= new LinkedHashMap<String, ST21Plane>();
	
	
	/** Prepare print to SimTree 2.1. basicEvents, attributes and  
	 * planes are parsed. All controls are done (compatibility 
	 * between attributes).
	 * @throws IOException if a graphics attribute is badly formatted
	 */
	public void preparePrint() throws IOException {
		/* PARSE PLANES */
		_planes.clear();
		// Clearing every collection lets print run more than once without accumulating events or
		// attributes.
		_basicevents.clear();
		_houseevents.clear();
		_attributes.clear();
		// Planes must exist before nodes are placed, because node placement looks names up in
		// _planes; an absent or empty attribute leaves no planes at all.
		String contents = _store.getAttribute("'Contents@Albizia'");
		if (contents != null && contents.length() > 0) {
			if (!parseContentsAttribute(contents)) {
				throw new IOException("Bad format for attribute 'Contents@Albizia': " + contents);
			}
		}
		
		
		/* PREPARE */
		for(AlbiNode node: _store.getVariables().values()) {
			// House events are taken out before the child-count test, so they never become gates
			// or basic events.
			if (node.isHouseEvent()) {
				_houseevents.add(node);
				continue;
			}
			
			// A node with exactly one child is treated as a gate whose child is its formula.
			// Graphics takes precedence over Plane. A gate with neither attribute lands on no
			// plane and gets no equation.
			if (node.getChildrenNumber() == 1) {
				/* PLACE INTO GRAPHIC SHEET */
				
				String graphics = node.getAttribute("'Graphics@Albizia'");
				if (graphics != null && graphics.length() > 0) {
					if (!parseGraphicsAttribute(graphics, node)) {
						throw new IOException("Bad format for attribute 'Graphics@Albizia': " + graphics);
					}
				} else {
					graphics = node.getAttribute("'Plane@Albizia'");
					if (graphics != null && graphics.length() > 0) {
						// The value must equal a full path built from Contents, e.g. path A and
						// name B give A/B.
						ST21Plane plane = _planes.get(graphics);
						if (plane != null) {
							plane.addSymbol(node);
						} else {
							throw new IOException("Bad format for attribute 'Plane@Albizia': " + graphics);
						}
					}
				}
			} else if (node.isLeaf()) {
				// Leaves that are not house events become basic events.
				_basicevents.add(node);

				/* RECUPERATION DES ATTRIBUTS EVENEMENT */	
				Map<String, String> attributesEvt = Attribute.filterAttributes(node.getAttributes());
				// Values are merged per key across all events, so two events giving key K the
				// values a and b produce one K definition holding both.
				if (!attributesEvt.isEmpty()) {
					for(Map.Entry<String, String> attribEvt: attributesEvt.entrySet()) {
						String key = attribEvt.getKey();
						Attribute attribDef = _attributes.get(key);
						if (attribDef == null) {
							attribDef = new Attribute(key);
							_attributes.put(key, attribDef);
						}
						attribDef.addValue(attribEvt.getValue());
					}
				}
			}
		}
		
		/* CONVERSION DES ATTRIBUTS */
		for(Attribute attrib : _attributes.values()) {
			// Conversion waits until every value is gathered so the chosen type fits all of them;
			// a failing attribute is logged but still printed.
			if(!attrib.convertValuesToType()) {
				addError(new PrintException(attrib, "Attribute's value not compatible with SimTree21: " + attrib.toString(), true));
			}
		}
	}
	
	
	protected void printDefineHeader(Appendable out, String... defines) throws IOException {
		// With defines A, B, C this writes "@A B C " (trailing space), then a line holding "{".
		out.append("@"); 													
		for (String def: defines) {
			out.append(def).append(" ");
		} 			
		out.append(eol()); 													
		out.append("{").append(eol());		 	
	}
	
	protected void printIDHeader(Appendable out, String id) throws IOException {
		// Indentation marks nesting: two spaces for an item block, four for its keys.
		out.append("  ").append(id).append(" {").append(eol());
	}
	
	protected String convertLabel(String label) {
		// Each CR or LF alone becomes backslash-n, so a CRLF pair yields two such sequences and
		// the label stays on one line.
		return label.replaceAll("\\n|\\r", "\\\\n");
	}
	
	protected void printLabel(Appendable out, String label) throws IOException {
		// Remark is always written, with an empty value when there is no label.
		if (label == null || label.isEmpty()) {
			printKey(out, "Remark", "");
		} else {
			printKey(out, "Remark", convertLabel(label));
		}
	}

	protected void printKey(Appendable out, String key, String value) throws IOException {
		// An empty value still leaves the separating space, e.g. "    Macro ".
		out.append("    ").append(key).append(" ").append(value).append(eol());
	}

	protected void printIDFooter(Appendable out) throws IOException {
		out.append("  }").append(eol());
	}
	
	protected void printDefineFooter(Appendable out) throws IOException {
		out.append("}").append(eol());
	}
	
	protected void printAttributes(Appendable out) throws IOException {
		printDefineHeader(out, "Event-Attributs", "Attribut-Version", Double.toString(DATA_ATTRIB_VERSION_REF));
		for(Attribute attrib : _attributes.values()) {
			printIDHeader(out, attrib.getName());
			printLabel(out, attrib.getLabel());
			printKey(out, "Type", convertAttributeType(attrib));
			printIDFooter(out);
		}
		printDefineFooter(out);
	}
	
	private String convertAttributeType(Attribute attrib) {
		StringBuilder result = new StringBuilder();
		// Types outside these four cases give an empty string, so the Type key is written with no
		// value.
		switch(attrib.getType()) {
		case ALIAS:
			result.append(ATTRIB_TYPE_ALIAS);
			break;
		case NUMBER:
			result.append(ATTRIB_TYPE_NUMBER);
			break;
		case STRING:
			result.append(ATTRIB_TYPE_STRING);
			break;
		case ENUM:
			result.append(ATTRIB_TYPE_ENUM);
			// An enum with no values gets an error placeholder; otherwise values x and y yield the
			// enum code followed by " x, y".
			if (attrib.getValues().isEmpty()) {
				result.append(" ").append("'<error>'");
			} else {
				boolean first = true;
				for(String val : attrib.getValues()) {
					if (first) first = false; else result.append(",");
					result.append(" ").append(val);
				}
			}
			break;
		default:
			break;
		}
		return result.toString();
	}
	
	
	protected void printParameters(Appendable out) throws IOException {
		printDefineHeader(out, "Parameters", "Param-Version", Double.toString(DATA_PARAM_VERSION_REF));
		for(AlbiParameter param: _store.getParameters().values()) {
			AlbiExpression expression = param.getExpression();
			// Rejected expressions are logged and replaced by constant 0.0, so every parameter
			// still gets a Value line.
			if (!isExpressionParameterCompatible(expression)) {
				addError(new PrintException(param, "Parameter's value not compatible with SimTree21: " +
						expression.toString(), true));
				expression = new ExpressionConstant(0.0);
			}
			printIDHeader(out, param.getName());
			printLabel(out, param.getLabel());
			printKey(out, "Type", verifyParameterType(param));
			StringBuilder exportBuffer = new StringBuilder();
			((Expression) expression).printDAG(exportBuffer, false);
			printKey(out, "Value", exportBuffer.toString());
			if (isParameterMacro(param)) {
				printKey(out, "Macro", "");
			}
			printIDFooter(out);
		}
		printDefineFooter(out);
	}

	/**
	 * Only constants, and random deviates that declare SIMTREE21 compatibility, pass.
	 */
	private boolean isExpressionParameterCompatible(AlbiExpression expr) {
		if (expr instanceof ExpressionConstant) {
			return true;
		} else if (expr instanceof ExpressionRandomDeviate) {
			return ((ExpressionRandomDeviate)expr).isCompatible(AlbiStore.Format.SIMTREE21);
		} else {
			return false;
		}
	}
	
	
	private int convertParameterType(AlbiParameter param) {
		// Matching is exact and case-sensitive: "Boolean" or a missing attribute both fall back to
		// the rate code.
		String type = param.getAttribute("'Type@Albizia'");
		if (type != null) {
			if (type.equals("boolean")) {
				return PARAM_TYPE_BOOL;
			} else if (type.equals("duration")) {
				return PARAM_TYPE_DURATION;
			} else if (type.equals("factor")) {
				return PARAM_TYPE_FACTOR;
			} else if (type.equals("other")) {
				return PARAM_TYPE_OTHER;
			} else if (type.equals("probability")) {
				return PARAM_TYPE_PROBA;
			} else if (type.equals("rate")) {
				return PARAM_TYPE_RATE;
			}
		}
		return PARAM_TYPE_RATE;
	}

	private String verifyParameterType(AlbiParameter param) {
		return Integer.toString(convertParameterType(param));
	}

	private boolean isParameterMacro(AlbiParameter param) {
		String macro = param.getAttribute("'Macro@Albizia'");
		// Case-insensitive, so "TRUE" marks a macro but "yes" does not.
		if (macro != null && macro.equalsIgnoreCase("true")) {
			return true;
		} else {
			return false;
		}
	}

	protected boolean isExpressionDistributionCompatible(AlbiExpression expr) {
		// Distributions must be built-ins that declare SIMTREE21 compatibility; callers handle
		// null before calling.
		if (! (expr instanceof ExpressionBuiltIn)) {
			return false;
		}
		return ((ExpressionBuiltIn)expr).isCompatible(AlbiStore.Format.SIMTREE21);
	}

	protected void printBasicEvents(Appendable out) throws IOException {
		// A missing distribution silently becomes CST0 with 0.01; an incompatible one becomes the
		// same default but is also logged.
		final Expression defaultDistribution = new ExpressionBuiltIn(ExpressionBuiltIn.Type.CST0, new ExpressionConstant(0.01));
		printDefineHeader(out, "BasicEvents", "Event-Version", Double.toString(DATA_EVENT_VERSION_REF));
		for(AlbiNode evt: _basicevents) {
			AlbiExpression distribution = evt.getDistribution();
			if (distribution == null) {
				distribution = defaultDistribution;
			} else if (!isExpressionDistributionCompatible(distribution)) {
				addError(new PrintException(evt, "Distribution not compatible with SimTree21: " + distribution.toString(), true));
				distribution = defaultDistribution;
			}
			printIDHeader(out, evt.getName());
			printLabel(out, evt.getLabel());
			printKey(out, "DrawType", Integer.toString(convertBasicEventSymbol(evt)));
			StringBuilder exportBuffer = new StringBuilder();
			((Expression)distribution).printDAG(exportBuffer, false);
			// The Law value always ends with " ;" after the printed distribution.
			exportBuffer.append(" ;");
			printKey(out, "Law", exportBuffer.toString());
			
			StringBuilder exportBuffer2 = new StringBuilder();
			// Only keys with a definition in _attributes are emitted, joined by ", ". ALIAS keys
			// appear alone, others as "key = value" formatted by their definition, e.g. "A, N =
			// …".
			Map<String, String> attributesEvt = Attribute.filterAttributes(evt.getAttributes());
			if (!attributesEvt.isEmpty()) {
				for(Map.Entry<String, String> attrEvt : attributesEvt.entrySet()) {
					String key = attrEvt.getKey();
					Attribute attrDef = _attributes.get(key);
					if (attrDef != null) {
						if (exportBuffer2.length() > 0) {
							exportBuffer2.append(", ");
						}
						exportBuffer2.append(key);
						if (attrDef.getType() != AlbiAttribute.Type.ALIAS) {
							exportBuffer2.append(" = ");
							exportBuffer2.append(attrDef.printValue(attrEvt.getValue()));
						}
					}
				}
			}
			// The Attribut key is left out entirely when no attribute was emitted.
			if (exportBuffer2.length() != 0)
				printKey(out, "Attribut", exportBuffer2.toString());
			
			printIDFooter(out);
		}
		printDefineFooter(out);
	}

	private int convertBasicEventSymbol(AlbiNode evt) {
		// Same exact-match scheme as parameter types; missing or unknown values give the basic
		// symbol.
		String type = evt.getAttribute("'Type@Albizia'");
		if (type != null) {
			if (type.equals("condition")) {
				return BEVT_TYPE_COND;
			} else if (type.equals("dormant")) {
				return BEVT_TYPE_DORMANT;
			} else if (type.equals("expand")) {
				return BEVT_TYPE_EXPAND;
			} else if (type.equals("basic")) {
				return BEVT_TYPE_BASIC;
			} else if (type.equals("default")) {
				return BEVT_TYPE_DEFAULT;
			} 
		} 
		return BEVT_TYPE_BASIC;
	}

	protected void printHouseEvents(Appendable out) throws IOException {
		// House events carry only a name and a remark.
		printDefineHeader(out, "ConfigEvents", "ConfigEvent-Version", Double.toString(DATA_CONFIG_VERSION_REF));
		for(AlbiNode evt: _houseevents) {
			printIDHeader(out, evt.getName());
			printLabel(out, evt.getLabel());
			printIDFooter(out);
		}
		printDefineFooter(out);
	}
	
	protected void printCCFs(Appendable out) throws IOException {
		// Same CST0 0.01 fallback as basic events, taken from the DEFAULT distribution of each
		// group.
		final Expression defaultDistribution = new ExpressionBuiltIn(ExpressionBuiltIn.Type.CST0, new ExpressionConstant(0.01));
		printDefineHeader(out, "CCFGroups", "CCF-Version", Double.toString(DATA_CCF_VERSION_REF));
		for(AlbiCCF ccf : _store.getCCFs().values()) {
			AlbiExpression distribution = ccf.getDistribution(AlbiCCF.TypeOfDistribution.DEFAULT);
			if (distribution == null) {
				distribution = defaultDistribution;
			} else if (!isExpressionDistributionCompatible(distribution)) {
				addError(new PrintException(ccf, "Distribution not compatible with FT9: " + distribution.toString(), true));
				distribution = defaultDistribution;
			}
			printIDHeader(out, ccf.getName());
			printLabel(out, ccf.getLabel());
			AlbiCCF.Type model = ccf.getModel();
			// Factors follow the iteration order of the model-factor map's values.
			ArrayList<AlbiExpression> factors = new ArrayList<AlbiExpression>(ccf.getModelFactors().values());
			StringBuilder exportBuffer = new StringBuilder();
			// Only Alpha, beta and MGL have a keyword here. The other listed models are logged and
			// null the model to force the fallback below. Any other constant throws
			// IllegalArgumentException.
			switch (model) {
			case ALPHA:
				exportBuffer.append("Alpha");
				break;
			case BETA:
				exportBuffer.append("beta");
				break;
			case MGL:
				exportBuffer.append("MGL");
				break;
			case ALPHAStaggered:
			case BETAMod:
			case BFR:
			case PHI:
			case SHOCKMODEL:
				addError(new PrintException(ccf, "Model of CCF not compatible with FT9: " + model.getID(), true));
				model = null;
				break;
			default:
				throw new IllegalArgumentException();
			}
			if (model != null) {
				int idx = 0;
				while (idx < factors.size()) {
					AlbiExpression factor = factors.get(idx++);
					// Constants and parameter references pass. Any other factor is still printed,
					// but it nulls the model, so the whole buffer is discarded below.
					if (factor instanceof ExpressionConstant || factor instanceof ExpressionParameter) {
					} else {
						addError(new PrintException(ccf, "Factor of CCF not compatible with FT9: " + factor.toString(), true));
						model = null;
					}
					exportBuffer.append(" ");
					((Expression)factor).printDAG(exportBuffer, false);
				}
				// Alpha and MGL are padded to four factors, with 0.0 and 1.0 respectively: Alpha
				// with factors a, b gives "Alpha a b 0.0 0.0". Beta is never padded, and more than
				// four factors are kept as is.
				if (model != null && model != AlbiCCF.Type.BETA) {
					for (; idx < 4; ++idx) {
						if (model == AlbiCCF.Type.MGL) {
							exportBuffer.append(" 1.0");
							factors.add(new ExpressionConstant(1.0));
						} else {
							exportBuffer.append(" 0.0");
							factors.add(new ExpressionConstant(0.0));
						}
					}
				}
			}
			// Any rejection, of the model or of a single factor, replaces the whole law head with
			// "beta 0.02".
			if (model == null) {
				model = AlbiCCF.Type.BETA;
				factors = new ArrayList<AlbiExpression>(Arrays.asList(new ExpressionConstant(0.02)));
				exportBuffer = new StringBuilder("beta 0.02");
			}
			// Gives e.g. "beta 0.02 <distribution> ;".
			exportBuffer.append(" ");
			((Expression)distribution).printDAG(exportBuffer, false);
			exportBuffer.append(" ;");
			printKey(out, "Law", exportBuffer.toString());
			StringBuilder exportBuffer2 = new StringBuilder();
			// Member names joined by ", " form the Events value.
			for(AlbiNode evt: ccf.getMembers()) {
				if (exportBuffer2.length() > 0) {
					exportBuffer2.append(", ");
				}
				exportBuffer2.append(evt.getName());
			}
			printKey(out, "Events", exportBuffer2.toString());

			printIDFooter(out);
		}
		printDefineFooter(out);
	}
	
	

	/**
	 * Rejections are logged against var, the gate being printed. Constants, quantifiers and
	 * cofactors are rejected and a variable passes. NOT defers to its single child. Any other
	 * operator passes only if all its children are variables, so AND(a, b) passes while AND(OR(a,
	 * b), c) fails.
	 */
	protected boolean isFormulaCompatible(AlbiNode var, AlbiNode node) {
		switch (node.getType()) {
		case FALSE:
		case TRUE:
		case EXISTS:
		case FORALL:
		case COFACTOR:
			addError(new PrintException(var, "Formula is not compatible with SimTree21: " + node.toString(), true));
			return false;
		case VAR:
			return true;
		case NOT:
			return isFormulaCompatible(var, node.getChildren().get(0));
		default:
			for(AlbiNode child : node.getChildren()) {
				// The first non-variable child rejects the whole node.
				if (child.getType() == AlbiNode.Type.VAR) continue;
				addError(new PrintException(var, "Sub-Formula is not compatible with SimTree21: " + node.toString(), true));
				return false;
			}
			return true;
		}
	}

	protected void printGates(Appendable out) throws IOException {
		/* PRINT AND BUILDS GATES */
		out.append("/* ").append("@Boolean-Equations").append(" */").append(eol());
		out.append(eol());

		/* PRINTS PLANES */
		for(ST21Plane plane : _planes.values()) {
			// Slashes become backslashes in plane names, so path root and name P1 print as
			// root\P1.
			out.append("/* ").append("@Plane").append(" \"").append(plane.getName().replace('/', '\\')).append("\"").append(eol());
			out.append("    ").append("@Orientation").append(" ").append(plane._orientation).append(eol());
			if (plane._origin) {
				out.append("    ").append("@Origin").append(eol());
			}
			out.append("*/").append(eol());
			for(AlbiNode node : plane._content) {
				// Non-variable nodes are logged but still written out.
				if (node.getType() != AlbiNode.Type.VAR) {
					addError(new PrintException(node, "Node is not a variable: " + node.toString(), true));
				}
				out.append("  ");
				out.append(node.getName());
				out.append(" := ");
				// Child 0 exists because preparePrint placed only one-child nodes on planes.
				AlbiNode def = node.getChildren().get(0);
				// A rejected formula still yields "name := ;", so every placed gate gets a line. A
				// top-level NOT is written as "-( … )" around its child's formula.
				if (isFormulaCompatible(node, def)) {
					if (def.getType() == AlbiNode.Type.NOT) {
						def = def.getChildren().get(0);
						if (isFormulaCompatible(node, def)) {
							out.append("-( ");
							((Node)def).printDAGFormula(out);
							out.append(" )");
						}
					} else {
						((Node)def).printDAGFormula(out);
					}
				}
				out.append(" ;");
				out.append(eol());
				// A non-empty label follows the equation as a remark comment, with line breaks
				// escaped.
				String label = node.getLabel();
				if (label != null && !label.isEmpty()) {
					out.append("   /* ").append("@Remark").append(" ").append(convertLabel(label)).append(eol());
					out.append("    */").append(eol());
					
				}
			}
		}
		
		out.append(eol());
		out.append("/* ").append("@End").append(" */").append(eol());
		out.append(eol());
	}
	
	

	/**
	 * Reads a comma-separated list of {"path","name",orientation,origin} tuples. Each tuple
	 * defines a plane keyed by its full path. Returns false on any unexpected character, negative
	 * number or duplicate full path; planes added before such a failure stay in _planes. Reading
	 * stops when the character after '}' is not a comma.
	 */
	private boolean parseContentsAttribute(String read) {
		BasicLexer lex = new BasicLexer(read);
		long orientation, origin;
		String path, name, fullPath;
		char c;
		ST21Plane plane;
		for(;;) {
			
			
			c = lex.readNextChar();
			if (c != '{') return false;
			
			c = lex.readNextChar();
			if (c != '\"') return false;
		
			// The quote is pushed back so readNextString starts at the opening quote.
			lex.ungetChar();
			path = lex.readNextString();
			
			c = lex.readNextChar();
			if (c != ',') return false;
			
			c = lex.readNextChar();
			if (c != '\"') return false;
		
			lex.ungetChar();
			name = lex.readNextString();
			
			c = lex.readNextChar();
			if (c != ',') return false;
			
			orientation = lex.readNextInteger();
			if (orientation < 0) return false;

			c = lex.readNextChar();
			if (c != ',') return false;
			
			origin = lex.readNextInteger();
			if (origin < 0) return false;
			
			c = lex.readNextChar();
			if (c != '}') return false;

			// No slash is inserted when path already ends with one: "A/" plus "B" and "A" plus "B"
			// both give A/B.
			if (path.endsWith("/")) {
				fullPath = path + name;
			} else {
				fullPath = new StringBuilder(path.length() + name.length() + 3).append(path).append("/").append(name).toString();
			}
			plane = _planes.get(fullPath);
			if (plane != null) return false; // Name already exist
			
			plane = new ST21Plane(fullPath);
			// Only orientation 2 means landscape, and only origin 1 sets the origin; other
			// non-negative values keep the defaults.
			if (orientation == 2) {
				plane._orientation = PLANE_ORIENTATION_LANDSCAPE;
			}
			if (origin == 1) {
				plane._origin = true;
			}
			_planes.put(fullPath, plane);

			c = lex.readNextChar();
			if (c != ',') break;
		}
		return true;
	}

	
	/**
	 * Same tuple shape as Contents, but carrying x and y coordinates. Every tuple is
	 * syntax-checked, while only the first picks the plane, and the coordinates are discarded. An
	 * unknown plane returns false.
	 */
	private boolean parseGraphicsAttribute(String read, AlbiNode log) {
		long x, y;
		boolean first = true;
		BasicLexer lex = new BasicLexer(read);
		char c;
		ST21Plane plane;
		String fullPath;
		String path, name;
		for(;;) {

			c = lex.readNextChar();
			if (c != '{') return false;
			
			c = lex.readNextChar();
			if (c != '\"') return false;
		
			lex.ungetChar();
			path = lex.readNextString();
			
			c = lex.readNextChar();
			if (c != ',') return false;
			
			c = lex.readNextChar();
			if (c != '\"') return false;
		
			lex.ungetChar();
			name = lex.readNextString();
			
			c = lex.readNextChar();
			if (c != ',') return false;
			
			x = lex.readNextInteger();
			if (x < 0) return false;

			c = lex.readNextChar();
			if (c != ',') return false;
			
			y = lex.readNextInteger();
			if (y < 0) return false;
			
			c = lex.readNextChar();
			if (c != '}') return false;
			
			
			// Later tuples are validated only, so the node is added to one plane at most once.
			if (first) {
				if (path.endsWith("/")) {
					fullPath = path + name;
				} else {
					fullPath = new StringBuilder(path.length() + name.length() + 3).append(path).append("/").append(name).toString();
				}
				plane = _planes.get(fullPath);
				if (plane == null) return false; // Unknown
				plane.addSymbol(log);
			}
			
			first = false;

			c = lex.readNextChar();
			if (c != ',') break;
		}
		return true;
	}

	
	@Override
	public boolean print(OutputStream outStream, String encoding) throws IOException {
		// Text is encoded with the requested charset. The finally-block flush pushes buffered
		// output to the stream even when print throws, and the stream is left open for the caller.
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(outStream, encoding));
		try {
			return print(bw);
		} finally {
			bw.flush();
		}
	}
	
	@Override
	public boolean print(Appendable out) throws IOException {

		/* PREPARE */
		preparePrint();
		
		/* PRINTS HEADER */
		out.append("/* ").append("SimTree compatibility file V2.1000").append(" */").append(eol());
		out.append(eol());
		out.append("/*").append(eol());
		
		/* PRINT PARAMETERS */
		printParameters(out);
		
		/* PRINTS ATTRIBUTES */
		printAttributes(out);

		/* PRINTS BASIC EVENTS */
		printBasicEvents(out);
		
		/* PRINTS CCFS */
		printCCFs(out);

		/* PRINTS HOUSE EVENTS */
		printHouseEvents(out);
		
		out.append("*/").append(eol());
		out.append(eol());
		
		/* PRINT GATES */
		printGates(out);

		
		// Incompatibilities are logged rather than thrown, so the file is fully written even when
		// this returns false.
		return getErrorHandler().isEmpty();
	}

}
