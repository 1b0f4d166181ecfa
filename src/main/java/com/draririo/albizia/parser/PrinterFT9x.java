/*
 * Writes a fault-tree Store as an FT9x package: a ZIP of fixed resources plus a logical XML part
 * and a graphic XML part built here. preparePrint must run first; it gives every parameter,
 * variable and CCF an FT9Logical from a per-kind counter and a shared logical ID, and builds a
 * folder, plane and symbol tree from the Contents, GraphicOptions and Graphics attributes.
 * PrinterLogical walks the logical maps to write OPSA-MEF style definitions, substituting defaults
 * and reporting to the error handler when a value cannot be expressed in FT9. PrinterGraphic
 * numbers and links the symbols, ensures an origin plane and writes the tree between three
 * template resources. print(OutputStream) runs these steps in that order.
 */
package com.draririo.albizia.parser;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiCCF;
import com.draririo.albizia.api.AlbiData;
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
import com.draririo.albizia.store.Store;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * This class implements the printing of a Store in FT9x format
 * and allow to override part of its internal computation to change the output.
 *
 */
public class PrinterFT9x
	extends Printer
	implements ConstantFT9
{
	/**
	 * Class constructor.
	 * 
	 * @param error   The error handler.
	 * @param store   The store with fault tree to print.
	 */
	public PrinterFT9x(AlbiErrorHandler error, Store store)
	{
		super(error);
		// Only the store reference is kept here; the maps, counters and folder tree stay empty
		// until preparePrint fills them.
		_store = store;
	}

	/** The store with fault tree to print. */
	Store _store;
	/**
	 * Mapping of AlbiParameter to FT9 logical entities (used by PrinterLogical).
	 * This field is filled by preparePrint().
	 */ 
	Map<AlbiParameter, FT9Logical> _parameters = new LinkedHashMap<AlbiParameter, FT9Logical>();
	/**
	 * Mapping of AlbiNode basic events to FT9 logical entities (used by PrinterLogical).
	 * This field is filled by preparePrint().
	 */
	Map<AlbiNode, FT9Logical> _basicevents = new LinkedHashMap<AlbiNode, FT9Logical>();
	/**
	 * Mapping of AlbiNode house events to FT9 logical entities (used by PrinterLogical).
	 * This field is filled by preparePrint().
	 */
	Map<AlbiNode, FT9Logical> _houseevents = new LinkedHashMap<AlbiNode, FT9Logical>();
 
	/**
	 * Mapping of AlbiNode gates (with one child) to FT9 logical entities (used
	 * by PrinterLogical).
	 * This field is filled by preparePrint().
	 */
	Map<AlbiNode, FT9Logical> _gates = new LinkedHashMap<AlbiNode, FT9Logical>();
	/**
	 * Mapping of AlbiNode to FT9 logical entities (used by PrinterLogical).
	 * This field is filled by preparePrint().
	 */
	Map<AlbiNode, FT9Logical> _nodes = new HashMap<AlbiNode, FT9Logical>();
	/**
	 * Mapping of AlbiCCF to FT9 logical entities (used by PrinterLogical).
	 * This field is filled by preparePrint().
	 */
	Map<AlbiCCF, FT9Logical> _ccfs = new LinkedHashMap<AlbiCCF, FT9Logical>();
 
	/** The next FT9 free ID for Attribute. */
	int _counterAttribute = 1;
	/** The next FT9 free ID for Parameter. */
	int _counterParameter = 1;
	/** The next FT9 free ID for Gate. */
	int _counterGate = 1;
	/** The next FT9 free ID for BasicEventFT. */
	int _counterBasicEvent = 1;
	/** The next FT9 free ID for HouseEventFT. */
	int _counterHouseEvent = 1;
	/** The next FT9 free ID for CCF. */
	int _counterCCF = 1;
	/** The next FT9 free ID for Graphic. */
	int _counterGraphic = 1;
 
	/** The root folder containing all planes and sub folders for FT9 Graphic part. */
	FT9Folder _rootFolder = new FT9Folder("", true);
 

	/** The calibration for width of a remark. */
	private int _calibRemarkH = Integer.getInteger(Resources.NAME + ".ft9x.Remark.H", 340);
	/** The calibration for height of the text in a remark. */
	private int _calibRemarkV = Integer.getInteger(Resources.NAME + ".ft9x.Remark.V", 150);
	/** The calibration for height of the ID text in a remark. */
	private int _calibRemarkID = Integer.getInteger(Resources.NAME + ".ft9x.Remark.ID", 75);
	/** The calibration for width of a symbol. */
	private int _calibSymbolH = Integer.getInteger(Resources.NAME + ".ft9x.Symbol.H", 100);
	/** The calibration for height of a symbol. */
	private int _calibSymbolV = Integer.getInteger(Resources.NAME + ".ft9x.Symbol.V", 100);

	/** Set the EOL string (end-of-line) to a specific string. */
	public void setEOL(String eol)
	{
		// The value is copied into each printer that printLogical and printGraphic create, so it
		// must be set before print is called; template lines read by PrinterGraphic are also
		// re-ended with it.
		_eol = eol;
	}

	/** The EOL string (end-of-line).*/
	String _eol = "\n";
 

	//Fill all fields used by Print() methods.
	public void preparePrint()
		throws IOException 
	{
		// Start again from empty maps, counters and folder tree
		_parameters.clear();
		_basicevents.clear();
		_houseevents.clear();
		_gates.clear();
		_nodes.clear();
		_ccfs.clear();
		_counterAttribute = 1;
		_counterParameter = 1;
		_counterGate = 1;
		_counterBasicEvent = 1;
		_counterHouseEvent = 1;
		_counterCCF = 1;
		_counterGraphic = 1;
		// A fresh root folder drops planes from any earlier run; the calibration fields are not
		// reset, so values applied from a previous GraphicOptions attribute carry over to later
		// calls.
		_rootFolder = new FT9Folder("", true);

		// Analyse attributes
		String contents = _store.getAttribute("'Contents@Albizia'");
		// Contents is parsed with no node, so its entries only create folders and planes and set
		// plane options (orientation, origin), never symbols.
		if (contents != null && contents.length() > 0)
			if (!parseGraphicsAttribute(contents, null, null))
				throw new IOException("Bad format for attribute 'Contents@Albizia': " + contents);

		// A bad entry or an unknown option name anywhere in the attribute makes the whole
		// preparation fail with an IOException.
		String optsGrph = _store.getAttribute("'GraphicOptions@Albizia'");
		if (optsGrph != null && optsGrph.length() > 0)
			if (!parseOptions(optsGrph, null))
				throw new IOException("Bad format for attribute 'GraphicOptions@Albizia': " + optsGrph);

		// Build maps for parameters, events, gates, CCFs
		int logID = 1;
		// logID runs across parameters, variables and CCFs, while each kind also has its own
		// counter; with two parameters and then a house event, the parameters get counters 1 and 2
		// with logical IDs 1 and 2, and the house event gets house counter 1 with logical ID 3.
		String paramFmt = "P%1$03d";
		for (AlbiParameter param : _store.getParameters().values()) {
			FT9Logical obj = new FT9Logical(paramFmt, _counterParameter++, logID++);
			_parameters.put(param, obj);
		}

		String hevtFmt = "H%1$03d";
		String bevtFmt = "E%1$03d";
		String gateFmt = "G%1$d";
		// Checks are ordered: a house event wins even if it has one child, then a node with
		// exactly one child is a gate, then a leaf is a basic event; any other node stops
		// preparation with an IOException. The LinkedHashMaps keep the store's iteration order,
		// which becomes the order of definitions in the logical part, while _nodes serves lookups
		// only.
		for (AlbiNode node : _store.getVariables().values()) {
			FT9Logical logFT9 = null;
			if (node.isHouseEvent()) {
				logFT9 = new FT9Logical(hevtFmt, _counterHouseEvent++, logID++);
				_houseevents.put(node, logFT9);
				_nodes.put(node, logFT9);
			}
			else if (node.getChildrenNumber() == 1) {
				logFT9 = new FT9Logical(gateFmt, _counterGate++, logID++);
				_gates.put(node, logFT9);
				_nodes.put(node, logFT9);
			}
			else if (node.isLeaf()) {
				logFT9 = new FT9Logical(bevtFmt, _counterBasicEvent++, logID++);
				_basicevents.put(node, logFT9);
				_nodes.put(node, logFT9);
			}
			else
				throw new IOException("Unknown AlbiNode: " + node.toString());

			// A node's Graphics attribute is parsed with the node and its FT9Logical, so each
			// entry places a symbol for it on the named plane.
			if (logFT9 != null) {
				String graphics = node.getAttribute("'Graphics@Albizia'");
				if (graphics != null && graphics.length() > 0) {
					if (!parseGraphicsAttribute(graphics, node, logFT9))
						throw new IOException("Bad format for attribute 'Graphics@Albizia': " + graphics);
				}
			}
		}

		// CCFs are numbered after all variables, so their logical IDs continue from the last
		// variable's.
		String ccfFmt = "CCF%1$02d";
		for (AlbiCCF ccf : _store.getCCFs().values()) {
			FT9Logical obj = new FT9Logical(ccfFmt, _counterCCF++, logID++);
			_ccfs.put(ccf, obj);
		}
	}

	/** Parse the parameter of the GraphicOption attribute. */
	private boolean parseOptions(String read, AlbiNode log)
	{
		// Parse "{name,value}+"
		BasicLexer lex = new BasicLexer(read);
		// Grammar is one or more {name,integer} groups separated by commas; parsing stops when no
		// comma follows a closing brace, so trailing text after the last group is not checked.
		for (;;) {
			if (lex.readNextChar() != '{') return false;

			String name = lex.readNextIdentify();
			if (name == null) return false;

			if (lex.readNextChar() != ',') return false;

			long value = lex.readNextInteger();
			// The lexer's Long.MIN_VALUE result is taken as "no integer could be read".
			if (value == Long.MIN_VALUE) return false;

			if (lex.readNextChar() != '}') return false;
			// Each option is applied as soon as it is read, so when a later group fails, the
			// earlier calibrations have already changed. The long is cast to int, so values beyond
			// the int range wrap.
			if (!parseOptions(name, (int)value, log)) return false;

			if (lex.readNextChar() != ',')
				break;
		}
		return true;
	}

	/** Apply one name,value calibration option of the GraphicOption attribute. */
	private boolean parseOptions(String name, int value, AlbiNode log)
	{
		// Names must match exactly, including case; returning false for any other name makes
		// preparePrint throw.
		if ("Calibrate.Remark.H".equals(name))
			_calibRemarkH = value;
		else if ("Calibrate.Remark.ID".equals(name))
			_calibRemarkID = value;
		else if ("Calibrate.Remark.V".equals(name))
			_calibRemarkV = value;
		else if ("Calibrate.Symbol.H".equals(name))
			_calibSymbolH = value;
		else if ("Calibrate.Symbol.V".equals(name))
			_calibSymbolV = value;
		else
			return false;
		return true;
	}

	/** The PrinterXML for logical part. */
	class PrinterLogical
		extends PrinterOPSA
	{
		/**
		 * Writes the logical part by reusing the PrinterOPSA machinery, replacing element names
		 * with the FT9 internal names prepared by preparePrint and emitting every section in FT9's
		 * fixed order.
		 */
		public PrinterLogical(AlbiErrorHandler error)
		{
			super(error);
		}

		@Override
		protected boolean forceXMLEncoding()
		{
			// Forces the XML declaration to carry an encoding even when one would otherwise be
			// omitted, as decided by the base printer.
			return true;
		}

		//Get the FT9 internal name of an AlbiNode
		@Override
		protected String getName(AlbiNode node)
		{
			// Only works for nodes that preparePrint placed in _nodes; a node reached through a
			// formula but not in the store's variables has no entry, and dereferencing the null
			// lookup throws.
			FT9Logical obj = _nodes.get(node);
			return obj._internalName;
		}

		//Get the FT9 internal name of an AlbiParameter
		@Override
		protected String getName(AlbiParameter param)
		{
		    FT9Logical obj = _parameters.get(param);
			return obj._internalName;
		}

		//Get the FT9 internal name of an AlbiCCF
		@Override
		protected String getName(AlbiCCF ccf)
		{
		    FT9Logical obj = _ccfs.get(ccf);
			return obj._internalName;
		}

		//Printing the logical part of the output file
		@Override
		public boolean print(Appendable out)
			throws IOException
		{
			// The sections come in a fixed order: attribute template, parameters, basic events,
			// house events, CCF groups, gates, then the RBD template inside the footer.
			printHeader(out, _store);

			printAttributes(out);
			printParameters(out);
			printBasicEvents(out);
			printHouseEvents(out);
			printCCFs(out);
			printGates(out);

			printFooter(out);
			// Returns false when any error, including a reported substitution, was recorded, even
			// though a complete document was still written.
			return getErrorHandler().isEmpty();
		}

		//Print a FT9Logical node of a constant type
		@Override
		protected void printExpressionConstant(Appendable out, ExpressionConstant expr)
			throws IOException
		{
			// Booleans become bool elements; INT and FLOAT both become float elements written
			// through printDouble.
			ExpressionConstant.Type type = expr.getType();
			out.append(indent());
			switch (type) {
			case BOOL:
				out.append("<").append("bool").append(" ").append("value").append("=").append(sep());
				// Only the low byte of the number is tested, so any value whose low byte is zero
				// prints as false.
				if (expr.getNumber().byteValue() == 0)
					out.append("false");
				else
					out.append("true");
				break;
			case INT:
			case FLOAT:
				out.append("<").append("float").append(" ").append("value").append("=").append(sep());
				printDouble(out, expr.getNumber().doubleValue());
				break;
			}
			out.append(sep()).append("/>").append(eol());
		}

		//@opensa-mef-header
		//Print the header OPSA-MEF part of a FT9
		protected void printDefineHeader(Appendable out, String define,
				String name, String otherAttr)
			throws IOException
		{
			// Opens a define element and raises the indent, so every call must be paired with
			// printDefineFooter. The name is escaped but otherAttr is appended raw, so it must
			// bring its own leading space and quotes.
			out.append(indent()).append("<").append(define);
			out.append(" ").append("name").append("=").append(sep());
			printEscape(out, name).append(sep());
			out.append(otherAttr).append(" >").append(eol());
			indentInc();
		}

		protected void printDefineFooter(Appendable out, String define)
			throws IOException
		{
			// Lowers the indent before writing the closing tag so the tag lines up with its
			// header.
			indentDec();
			out.append(indent()).append("</").append(define).append(" >").append(eol());
		}

		protected void printLabel(Appendable out, String label)
			throws IOException
		{
			// A null or empty label writes nothing, so no empty label element appears.
			if (label != null && label.length() > 0) {
			    out.append(indent()).append("<").append("label").append(">");
			    printEscape(out, label).append("</").append("label").append(">").append(eol());
			}
		}
 
		protected void printAttributesHeader(Appendable out)
			throws IOException
		{
			out.append(indent()).append("<").append("attributes").append(">").append(eol());
			// Must be closed by printAttributesFooter, which lowers the indent again.
			indentInc();
		}

		//Attributes already reported as not translated to FT9
		Set<String> _attributesNotTranslate = new HashSet<String>();

		/**
		 * Quotes here are single; callers replace them with sep(), which printLogical sets to a
		 * double quote, giving role="public".
		 */
		protected static final String PARAM_ATTRS = " role='public' unit='float'";
		protected static final String NODE_ATTRS = " role='public'";

		//Report unknown attributes and close the attributes element
		protected void printAttributesFooter(Appendable out, AlbiData data)
			throws IOException 
		{
			// Report not translated attributes
			if (data != null) {
				// A null data argument is used for the default templates and only closes the
				// element.
				Map<String, String> attributes = data.getAttributes();
				if (attributes != null) {
					// Sort attributes for print
					attributes = new TreeMap<String, String>(attributes);
					// Iterating a TreeMap copy reports keys in sorted order so the error list is
					// stable between runs.
					for (Map.Entry<String, String> attr : attributes.entrySet()) {
						String key = attr.getKey();
						// Each non-private key is reported once per printer instance, even if many
						// elements carry it.
						if (!Attribute.isPrivateAttribute(key)
							&& !_attributesNotTranslate.contains(key)) 
						{
							_attributesNotTranslate.add(key);
							addError(new PrintException(key, "Attribute not translate", true));
						}
					}
				}
			}
			// Closes the indent level opened by printAttributesHeader.
			indentDec();
			out.append(indent()).append("</").append("attributes").append(">").append(eol());
		}

		//Print the attributes of an Element in OPSA-MEF
		protected void printAttribute(Appendable out, String key, String val)
			throws IOException
		{
			// Both the name and the value are escaped and wrapped in sep() quotes.
			out.append(indent()).append("<").append("attribute");
			out.append(" ").append("name").append("=").append(sep());
			printEscape(out, key).append(sep());
			out.append(" ").append("value").append("=").append(sep());
			printEscape(out, val).append(sep());
			out.append(" />").append(eol());
		}

		@Override
		protected void printHeader(Appendable out, Store store)
			throws IOException
		{
			// Two levels are opened, opsa-mef and define-fault-tree, and printFooter closes both
			// after the RBD template.
			printXmlHeader(out);
			out.append("<").append("opsa-mef").append(">").append(eol());
			indentInc();
			out.append(indent()).append("<").append("label").append(">dummy label for opsa-mef</")
				.append("label").append(">").append(eol());
			out.append(indent()).append("<").append("define-fault-tree")
				.append(" ").append("name").append("='FFS-fault-tree-name' >").append(eol());
			indentInc();
			out.append(indent()).append("<").append("label").append(">dummy label for fault-tree-definition</")
				.append("label").append(">").append(eol());
		}

		//@opensa-mef-footer
		@Override
		protected void printFooter(Appendable out)
			throws IOException 
		{
			// The RBD template sits inside the fault tree just before the two closing tags, with
			// the same role attribute as nodes.
			printDefineHeader(out, "define-RBD", "'default-RBD@ft9'", NODE_ATTRS.replace('\'', sep()));
			printAttributesHeader(out);
			printAttribute(out, "'datasrc-userflag@ft9'", "false");
			printAttributesFooter(out, null);
			printDefineFooter(out, "define-RBD");

			indentDec();
			out.append(indent()).append("</").append("define-fault-tree").append(">").append(eol());
			indentDec();
			out.append(indent()).append("</").append("opsa-mef").append(">").append(eol());
		}

		//@attributes
		protected void printAttributes(Appendable out)
			throws IOException
		{
		    // The alias type attribute is passed as the raw extra attribute string of
		    // printDefineHeader.
		    StringBuffer otherAttributes = new StringBuffer();
		    otherAttributes.append(" ").append("type").append("=").append(sep()).append("alias").append(sep());

		    printDefineHeader(out, "define-attribute", "'default-attribute@ft9'", otherAttributes.toString());
		    printAttributesHeader(out);
		    printAttribute(out, "'datasrc-userflag@ft9'", "false");
		    printAttributesFooter(out, null);
		    printDefineFooter(out, "define-attribute");

		}

		//@parameters
		protected boolean isExpressionParameterCompatible(AlbiExpression expr)
		{
			// Any constant passes; a random deviate passes only when it declares FT9
			// compatibility; every other expression kind fails.
			if (expr instanceof ExpressionConstant)
				return true;
 
			if (expr instanceof ExpressionRandomDeviate) {
				ExpressionRandomDeviate rand = (ExpressionRandomDeviate)expr;
				if (rand.isCompatible(AlbiStore.Format.FT9))
					return true;
			}
			return false;
		}

		protected void printParameters(Appendable out)
			throws IOException 
		{
			// The default parameter template is written first with type rate, no macro and value
			// 0.01.
			String otherAttrsDefine = PARAM_ATTRS.replace('\'', sep());
			printDefineHeader(out, "define-parameter", "'default-parameter@ft9'", otherAttrsDefine);
			printAttributesHeader(out);

			printAttribute(out, "'parameter-type@ft9'", "rate");
			printAttribute(out, "'parameter-shortcut@ft9'", "false");
			printAttribute(out, "'aralia-export@ft9'", "'0.01'");
			printAttribute(out, "'datasrc-userflag@ft9'", "false");
			printAttributesFooter(out, null);

			out.append(indent()).append("<").append("float").append(" ").append("value").append("='0.01' />").append(eol());
			printDefineFooter(out, "define-parameter");

			// Parameters are written in preparePrint's order, each with its internal name, FT9
			// attributes, unreported-attribute check and value.
			for (Map.Entry<AlbiParameter, FT9Logical> entry : _parameters.entrySet()) {
				AlbiParameter param = entry.getKey();
				FT9Logical ft9Obj = entry.getValue();

				AlbiExpression expression = param.getExpression();
				// An incompatible value is reported and printed as constant 0, so the output stays
				// loadable but the value differs from the store.
				if (!isExpressionParameterCompatible(expression)) {
					// Replace an incompatible value with a constant 0
					addError(new PrintException(param,
						"Parameter's value not compatible with FT9: " + expression.toString(), true));
					expression = new ExpressionConstant(0.0);
				}

				printDefineHeader(out, "define-parameter", ft9Obj._internalName, otherAttrsDefine);
				printLabel(out, param.getLabel());
				printAttributesHeader(out);

				printAttribute(out, "'parameter-type@ft9'", verifyParameterType(param));
				printAttribute(out, "'parameter-shortcut@ft9'", convertParameterMacro(param));
				// aralia-export holds the expression's printDAG text wrapped in single quotes.
				StringBuffer exportBuffer = new StringBuffer();
				exportBuffer.append("'");
				((Expression)expression).printDAG(exportBuffer, false);
				exportBuffer.append("'");
				printAttribute(out, "'aralia-export@ft9'", exportBuffer.toString());
				printAttribute(out, "'local-name@ft9'", param.getName());
				printAttribute(out, "'datasrc-userflag@ft9'", convertLogicalFlag(param));
				printAttribute(out, "'datasrc-id@ft9'", Integer.toString(ft9Obj._id));

				printAttributesFooter(out, param);
				printExpression(out, expression);
				printDefineFooter(out, "define-parameter");
			}
		}

		//Find the Parameter type for the FT9Logical
		private String convertParameterType(AlbiParameter param)
		{
		    // Only the six listed names pass through; a missing or unlisted Type attribute yields
		    // rate.
		    String type = param.getAttribute("'Type@Albizia'");
		    if (type != null) {
		        if   (type.equals("boolean"))
		            return "boolean";
		        else if (type.equals("duration"))
		        	return "duration";
		        else if (type.equals("factor"))
		        	return "factor";
		        else if (type.equals("other"))
		        	return "other";
		        else if (type.equals("probability"))
		        	return "probability";
		        else if (type.equals("rate"))
		        	return "rate";
		    }
		    return "rate"; // default value
		}

		//Find the Parameter type for the FT9Logical
		private String verifyParameterType(AlbiParameter param)
		{
		    return convertParameterType(param);
		}

		//Find the macro flag for a parameter
		private String convertParameterMacro(AlbiParameter param)
		{
		    String macro = param.getAttribute("'Macro@Albizia'");
		    // Only the text true in any case gives true; null or any other value gives false.
		    if (macro != null && macro.equalsIgnoreCase("true"))
		    	return "true";
		    return "false";
		}

		//Find the logical flag for Aralia
		private String convertLogicalFlag(AlbiData data)
		{
		    String flag = data.getAttribute("'Flag@Albizia'");
		    if (flag != null && flag.equalsIgnoreCase("true"))
		    	return "true";
		    return "false";
		}

		//@basic-events
		protected boolean isExpressionDistributionCompatible(AlbiExpression expr)
		{
			// Only built-in expressions that declare FT9 compatibility are accepted as
			// distributions.
			if (!(expr instanceof ExpressionBuiltIn))
				return false;
			else
				return ((ExpressionBuiltIn)expr).isCompatible(AlbiStore.Format.FT9);
		}

		protected void printBasicEvents(Appendable out)
			throws IOException 
		{
			String otherAttrsDefine = NODE_ATTRS.replace('\'', sep());
			// Basic events without a distribution, or with an incompatible one, fall back to a
			// constant 0.01 built-in.
			Expression defaultDistribution = new ExpressionBuiltIn(ExpressionBuiltIn.Type.CST0, new ExpressionConstant(0.01));

			// This stub event is the child of the default gate and stands in for any gate whose
			// formula cannot be translated.
			printDefineHeader(out, "define-basic-event", "'null-event@ft9'", otherAttrsDefine);
			printLabel(out, "stub event to fill all empty leaves of fault tree");
			printDefineFooter(out, "define-basic-event");

			printDefineHeader(out, "define-basic-event", "'default-basic-event@ft9'", otherAttrsDefine);
			printAttributesHeader(out);

			printAttribute(out, "'basic-event-symbol@ft9'", "basic-event");
			printAttribute(out, "'aralia-export@ft9'", "'constant 0.01'");
			printAttribute(out, "'datasrc-userflag@ft9'", "false");
			printAttributesFooter(out, null);

			printDistribution(out, defaultDistribution, null);
			printDefineFooter(out, "define-basic-event");

			for (Map.Entry<AlbiNode, FT9Logical> entry : _basicevents.entrySet()) {
				AlbiNode evt = entry.getKey();
				FT9Logical ft9Obj = entry.getValue();

				AlbiExpression distribution = evt.getDistribution();
				// A missing distribution is replaced silently, while an incompatible one is also
				// reported.
				if (distribution == null)
					distribution = defaultDistribution;
				else if (!isExpressionDistributionCompatible(distribution)) {
					// Change distribution with another compatible (but different distribution type)
					addError(new PrintException(evt,
						"Distribution not compatible with FT9: " + distribution.toString(), true));
					distribution = defaultDistribution;
				}

				printDefineHeader(out, "define-basic-event", ft9Obj._internalName, otherAttrsDefine);
				printLabel(out, evt.getLabel());
				printAttributesHeader(out);

				// The Type attribute picks the FT9 symbol; unlisted or missing types become
				// basic-event.
				printAttribute(out, "'basic-event-symbol@ft9'", convertBasicEventSymbol(evt));
				StringBuffer exportBuffer = new StringBuffer();
				exportBuffer.append("'");
				((Expression)distribution).printDAG(exportBuffer, false);
				exportBuffer.append("'");
				printAttribute(out, "'aralia-export@ft9'", exportBuffer.toString());
				printAttribute(out, "'local-name@ft9'", evt.getName());
				printAttribute(out, "'datasrc-userflag@ft9'", convertLogicalFlag(evt));
				printAttribute(out, "'datasrc-id@ft9'", Integer.toString(ft9Obj._id));

				printAttributesFooter(out, evt);
				printDistribution(out, distribution, null);
				printDefineFooter(out, "define-basic-event");
			}
		}

		private String convertBasicEventSymbol(AlbiNode evt)
		{
		    // The value default maps to non-basic-event, not to the fallback basic-event.
		    String type = evt.getAttribute("'Type@Albizia'");
		    if (type != null) {
		        if     (type.equals("condition"))
		        	return "condition";
		        else if (type.equals("dormant"))
		        	return "dormant-failure";
		        else if (type.equals("expand"))
		        	return "expand";
		        else if (type.equals("basic"))
		        	return "basic-event";
		        else if (type.equals("default"))
		        	return "non-basic-event";
		    }
		    return "basic-event"; // default value
		}

		protected void printHouseEvents(Appendable out)
			throws IOException 
		{
			String otherAttrsDefine = NODE_ATTRS.replace('\'', sep());

			printDefineHeader(out, "define-house-event", "'default-house-event@ft9'", otherAttrsDefine);
			printAttributesHeader(out);

			printAttribute(out, "'datasrc-userflag@ft9'", "false");
			printAttributesFooter(out, null);

			// House events are always written with the constant false, whatever their store value.
			out.append(indent()).append("<constant value=\"false\"/>").append(eol());
			printDefineFooter(out, "define-house-event");

			for (Map.Entry<AlbiNode, FT9Logical> entry : _houseevents.entrySet()) {
				AlbiNode evt = entry.getKey();
				FT9Logical ft9Obj = entry.getValue();

				printDefineHeader(out, "define-house-event", ft9Obj._internalName, otherAttrsDefine);
				printLabel(out, evt.getLabel());
				printAttributesHeader(out);

				printAttribute(out, "'local-name@ft9'", evt.getName());
				printAttribute(out, "'datasrc-userflag@ft9'", convertLogicalFlag(evt));
				printAttribute(out, "'datasrc-id@ft9'", Integer.toString(ft9Obj._id));
				printAttributesFooter(out, evt);

				out.append(indent()).append("<constant value=\"false\"/>").append(eol());
				printDefineFooter(out, "define-house-event");
			}
		}

		//@ccf-groups
		protected void printCCFs(Appendable out)
			throws IOException 
		{
			// CCF groups have no template definition; this constant 0.01 built-in only replaces
			// missing or incompatible distributions.
			Expression defaultDistribution = new ExpressionBuiltIn(ExpressionBuiltIn.Type.CST0, new ExpressionConstant(0.01));

			for (Map.Entry<AlbiCCF, FT9Logical> entry : _ccfs.entrySet()) {
				AlbiCCF ccf = entry.getKey();
				FT9Logical ft9Obj = entry.getValue();

				// Only the DEFAULT distribution of the group is exported.
				AlbiExpression distribution = ccf.getDistribution(AlbiCCF.TypeOfDistribution.DEFAULT);
				if (distribution == null)
					distribution = defaultDistribution;
				else if (!isExpressionDistributionCompatible(distribution)) {
					// Change distribution with another compatible (but a different distribution type)
					addError(new PrintException(ccf,
						"Distribution not compatible with FT9: " + distribution.toString(), true));
					distribution = defaultDistribution;
				}

				AlbiCCF.Type model = ccf.getModel();
				// Factors are copied into a list in the order the model-factor map returns them,
				// and that order becomes factor levels 0, 1, and so on.
				ArrayList<AlbiExpression> factors = new ArrayList<AlbiExpression>(ccf.getModelFactors().values());
 
				StringBuffer exportBuffer = new StringBuffer();
				// The outer switch sends the models FT9 cannot hold to the beta fallback; the
				// inner switch writes the export prefix for the three it can.
				switch (model) {
				case ALPHAStaggered:
				case BETAMod:
				case BFR:
				case PHI:
				case SHOCKMODEL:
					// Change model with a default beta
					addError(new PrintException(ccf,
						"Model of CCF not compatible with FT9: " + model.getID(), true));
					// A null model triggers the fallback block after the switch, which replaces
					// both model and factors.
					model = null;
					break;
					
				default:
					switch (model) {
					case ALPHA:
						exportBuffer.append("'Alpha");
						break;
 
					case BETA:
						exportBuffer.append("'beta");
						break;

					case MGL:
						exportBuffer.append("'MGL");
						break;

					default:
						// Any model not listed in either switch fails the whole print with an
						// exception instead of a reported error.
						throw new IllegalArgumentException();
					}
 
					// Every factor is written even after one is rejected, since the fallback later
					// discards exportBuffer anyway.
					for (int idx = 0; idx < factors.size();) {
						// Verify if factor is a constant or a parameter
						AlbiExpression factor = factors.get(idx++);
						// Only constants and parameter references can be factors; any other
						// expression forces the beta fallback.
						if (!(factor instanceof ExpressionConstant)
							&& !(factor instanceof ExpressionParameter)) {
							// Change model with a default beta
							addError(new PrintException(ccf,
								"Factor of CCF not compatible with FT9: " + factor.toString(), true));
							model = null;
						}
 
						exportBuffer.append(" ");
						((Expression)factor).printDAG(exportBuffer, false);
					}
 
					// ALPHA and MGL are padded to four factors, MGL with 1.0 and ALPHA with 0.0;
					// BETA keeps its list. For example MGL with factors f1 and f2 exports 'MGL f1
					// f2 1.0 1.0 and prints levels 0 to 3.
					if (model != null && model != AlbiCCF.Type.BETA) {
						// Generate a full list of factors with 0 or 1 (for MGL)
						for (int idx = factors.size(); idx < 4; idx++) {
							// The padding is added both to the export text and to the factor list,
							// so the factors element matches the export string.
							if (model == AlbiCCF.Type.MGL) {
								exportBuffer.append(" 1.0");
								factors.add(new ExpressionConstant(1.0));
							}
							else {
								exportBuffer.append(" 0.0");
								factors.add(new ExpressionConstant(0.0));
							}
						}
					}
					break;
				}
				// The fallback is a beta model with one factor 0.02, rebuilt from scratch so
				// rejected factors leave no trace.
				if (model == null) {
					// Change model and factor with a default beta
					model = AlbiCCF.Type.BETA;
					factors = new ArrayList<AlbiExpression>(Arrays.asList(
						new ExpressionConstant[] { new ExpressionConstant(0.02) }));
					exportBuffer = new StringBuffer("'beta 0.02");
				}

				StringBuffer otherAttr = new StringBuffer(128);
				// The model ID goes into the define header as an extra attribute quoted with
				// sep().
				otherAttr.append(" ").append("model").append("=").append(sep()).append(model.getID()).append(sep());
				printDefineHeader(out, "define-CCF-group", ft9Obj._internalName, otherAttr.toString());
				printLabel(out, ccf.getLabel());
				printAttributesHeader(out);

				// The distribution text is appended after the model and factors, and the closing
				// quote is added only here.
				exportBuffer.append(" ");
				((Expression)distribution).printDAG(exportBuffer, false);
				exportBuffer.append("'");
				printAttribute(out, "'aralia-export@ft9'", exportBuffer.toString());
				printAttribute(out, "'local-name@ft9'", ccf.getName());
				printAttribute(out, "'datasrc-userflag@ft9'", convertLogicalFlag(ccf));
				printAttribute(out, "'datasrc-id@ft9'", Integer.toString(ft9Obj._id));
				printAttributesFooter(out, ccf);

				printCCFMembers(out, ccf.getMembers());

				out.append(indent()).append("<").append("factors").append(">").append(eol());
				indentInc();
				// Levels count from 0 in list order, so a beta fallback prints one factor at level
				// 0.
				int i = 0;
				for (AlbiExpression factor : factors) {
					out.append(indent()).append("<").append("factor");
					out.append(" ").append("level").append("=").append(sep()).append(Integer.toString(i++)).append(sep()).append(" >").append(eol());
					indentInc();
					printExpression(out, factor);
					indentDec();
					out.append(indent()).append("</").append("factor").append(">").append(eol());
				}
				indentDec();
				out.append(indent()).append("</").append("factors").append(">").append(eol());

				printDistribution(out, distribution, null);
				printDefineFooter(out, "define-CCF-group");
			}
		}

		//@gates
		protected boolean isFormulaCompatible(AlbiNode var, AlbiNode node)
		{
			// Constants, quantifiers and cofactors are rejected outright; a bare variable is
			// accepted.
			switch (node.getType()) {
			case FALSE:
			case TRUE:
			case EXISTS:
			case FORALL:
			case COFACTOR:
				// Can't translate this node
				addError(new PrintException(var,
					"Formula is not compatible with FT9: " + node.toString(), true));
				return false;

			case VAR:
				return true;

			// Any other operator is accepted only when all of its children are variables, so one
			// level is allowed: AND(a, b) passes but AND(a, OR(b, c)) is reported and rejected.
			default:
				// Verify if any child, it's not a var
				for (AlbiNode child : node.getChildren()) {
					if (child.getType() == AlbiNode.Type.VAR)
						continue;

					addError(new PrintException(var,
						"Sub-Formula is not compatible with FT9: " + node.toString(), true));
					return false;
				}

				return true;
			}
		}

		protected void printGates(Appendable out)
			throws IOException 
		{
			String otherAttrsDefine = NODE_ATTRS.replace('\'', sep());

			// The default gate is an AND over the stub null event.
			printDefineHeader(out, "define-gate", "'default-gate@ft9'", otherAttrsDefine);
			printAttributesHeader(out);
			printAttribute(out, "'datasrc-userflag@ft9'", "false");
			printAttributesFooter(out, null);
			out.append(indent()).append("<and>").append(eol());
			indentInc();
			out.append(indent()).append("<").append("basic-event").append(" ").append("name").append("=").append(sep());
			printEscape(out, "'null-event@ft9'").append(sep());
			out.append(" />").append(eol());
			indentDec();
			out.append(indent()).append("</and>").append(eol());
			printDefineFooter(out, "define-gate");

			// Each gate has exactly one child, its formula, as preparePrint classified it, so
			// children.get(0) is the whole formula.
			for (Map.Entry<AlbiNode, FT9Logical> entry : _gates.entrySet()) {
				AlbiNode evt = entry.getKey();
				FT9Logical ft9Obj = entry.getValue();

				printDefineHeader(out, "define-gate", ft9Obj._internalName, otherAttrsDefine);
				printLabel(out, evt.getLabel());
				printAttributesHeader(out);
 
				printAttribute(out, "'local-name@ft9'", evt.getName());
				printAttribute(out, "'datasrc-userflag@ft9'", convertLogicalFlag(evt));
				printAttribute(out, "'datasrc-id@ft9'", Integer.toString(ft9Obj._id));

				printAttributesFooter(out, evt);

				// An untranslatable formula is reported inside isFormulaCompatible and replaced by
				// a reference to the stub null event.
				if (isFormulaCompatible(evt, evt.getChildren().get(0)))
					printFormula(out, evt.getChildren().get(0));
				else { // Translate this gate with a null event
					out.append(indent()).append("<").append("basic-event").append(" ").append("name").append("=").append(sep());
					printEscape(out, "'null-event@ft9'").append(sep()).append("/>").append(eol());
				}
				printDefineFooter(out, "define-gate");
			}
		}
	}
 
	/** Parse the Graphics@Albizia or Contents@Albizia attribute. */
	private boolean parseGraphicsAttribute(String read, AlbiNode log, FT9Logical logFT9)
	{
		// Tracks whether the current entry is the first, so the first placement of a gate is its
		// real symbol and later placements are references.
		boolean first = true;

		// Parse "{"plane-path","plane-name",x,y}+
		BasicLexer lex = new BasicLexer(read);
		// Grammar is one or more {"path","plane-name",x,y} groups separated by commas, for example
		// {"/A/B","Main",120,40}.
		for (;;) {
			if (lex.readNextChar() != '{') return false;
			if (lex.readNextChar() != '"') return false;

			// The opening quote is checked and then pushed back so readNextString sees the string
			// from its delimiter.
			lex.ungetChar();
			String path = lex.readNextString();
			if (lex.readNextChar() != ',') return false;
			if (lex.readNextChar() != '"') return false;

			lex.ungetChar();
			String name = lex.readNextString();
			if (lex.readNextChar() != ',') return false;

			long x = lex.readNextInteger();
			// Negative coordinates fail, which also covers the lexer's Long.MIN_VALUE result for a
			// missing integer.
			if (x < 0) return false;
			if (lex.readNextChar() != ',') return false;

			long y = lex.readNextInteger();
			if (y < 0) return false;
			if (lex.readNextChar() != '}') return false;
			// Any failure inside the single entry fails the whole attribute, and preparePrint then
			// throws.
			if (!parseGraphicsAttribute(path, name, (int)x, (int)y, first, log, logFT9)) return false;

			first = false;
			if (lex.readNextChar() != ',')
				break;
		}
		return true;
	}

	/** Apply one path,plane-name,x,y entry of a graphics attribute. */
	private boolean parseGraphicsAttribute(String path, String name, int x, int y, boolean first,
		AlbiNode log, FT9Logical logFT9)
	{
		// Folders along the path are created when missing; a null result means the path ran into a
		// non-folder with the same name.
		FT9Folder folder = _rootFolder.findFolder(path, true);
		if (folder == null)
			return false;

		// Find or create FT9Plane with the name
		FT9Plane plane = folder.findPlane(name, true);
		// Fails when the name is already taken by a folder in that place.
		if (plane == null)
			return false;

		// A null node means the Contents attribute: x equal to 2 sets orientation 2 and y equal to
		// 1 sets the plane as origin; other values leave the defaults.
		if (log == null) {
			// Update FT9Plane with options
			if (x == 2)
				plane._orientation = 2;
			if (y == 1)
				plane._origin = true;
		}
		else {
 
			// Construct the FT9Symbol and affect it to the FT9Plane
			if (log.isHouseEvent())
				plane.addSymbol(new FT9Symbol(FT9SymbolType.FT9HouseEventFT, log, logFT9, x, y));
			else if (log.getChildrenNumber() == 1) {
				// Create a graphic symbol or a reference on it
				if (first)
					plane.addSymbol(new FT9Symbol(FT9SymbolType.FT9Gate, log, logFT9, x, y));
				else
					plane.addSymbol(new FT9Symbol(FT9SymbolType.FT9ReportFT, log, logFT9, x, y));
			}
			else if (log.isLeaf())
				plane.addSymbol(new FT9Symbol(FT9SymbolType.FT9BasicEventFT, log, logFT9, x, y));
		}
		return true;
	}

	//Interface for an entity to print (FT9Folder or FT9Plane)
	interface FT9Container
	{
		/**
		 * Writes the container and its content through the given printer's indent, escape and
		 * end-of-line settings.
		 */
		void print(Appendable out, PrinterXML px)
			throws IOException;

		/**
		 * Numbers and links the symbols inside, and returns whether an origin plane was found.
		 */
		boolean verify()
			throws IOException;

		String getName();
	}
 

	class FT9Folder
		implements FT9Container
	{
		/**
		 * Folders and planes share one content list, so a name can be used by only one of them in
		 * each folder.
		 */
		String _name;
		boolean _isRoot;
		List<FT9Container> _content;

		/**
		 * The root folder writes only its content element, without a named FT9PlaneFolder wrapper.
		 */
		FT9Folder(String name, boolean isRoot)
		{
			_name = name;
			_isRoot = isRoot;
			_content = new ArrayList<FT9Container>();
		}

		public String getName()
		{
			return _name;
		}

		/**
		 * Walks or builds the path one segment at a time. For "/A/B" the first segment is A and
		 * the rest "/B" is resolved inside A; "" or "/" returns this folder.
		 */
		public FT9Folder findFolder(String path, boolean canCreate)
		{
			// Extract sub folder name
			String subsubfolderpath = null;
			String subfoldername = null;

			int pos = path.indexOf('/');
			if (pos == -1) {
				if (path.length() != 0)
					subfoldername = path;
			}
			else if (pos == 0) {
				// A lone "/" leaves subfoldername null, so the current folder is returned.
				if (path.length() > 1) {
					pos = path.indexOf('/', 1);
					if (pos == -1)
						subfoldername = path.substring(1);
					else {
						subfoldername = path.substring(1, pos);
						subsubfolderpath = path.substring(pos);
					}
				}
			}
			else {
				// Without a leading slash, "A/B" splits as A and "/B", so both forms reach the
				// same folder.
				subfoldername = path.substring(0, pos);
				subsubfolderpath = path.substring(pos);
			}

			if (subfoldername != null) {
				FT9Folder result = null;
				boolean error = false;
				// When several folders share the name, the last one in the list is used; any
				// non-folder with the name marks an error.
				for (FT9Container ft9Container : _content) {
					if (subfoldername.equals(ft9Container.getName())) {
						if (ft9Container instanceof FT9Folder) {
							result = (FT9Folder)ft9Container;
							continue;
						}
						error = true;
					}
				}
				// A missing folder is created only when canCreate is set; otherwise the lookup
				// fails.
				if (!error && result == null) {
					if (canCreate) {
						result = new FT9Folder(subfoldername, false);
						_content.add(result);
					}
					else
						error = true;
				}
				// A trailing slash leaves "/" as the remainder, which resolves to the same folder.
				if (!error && result != null) {
					if (subsubfolderpath != null)
						return result.findFolder(subsubfolderpath, canCreate);
					else
						return result;
				}
			}
			else
				return this;
			// Reached when the name belongs to a non-folder, or is missing and cannot be created.
			return null;
		}

		public FT9Plane findPlane(String name, boolean canCreate)
		{
			// The first container with the name decides: a plane is returned, a folder gives null.
			for (FT9Container ft9Container : _content) {
				if (name.equals(ft9Container.getName())) {
					if (ft9Container instanceof FT9Plane)
						return (FT9Plane)ft9Container;
					else
						return null;
				}
			}
			// New planes are appended, so their order follows the order in which attributes were
			// parsed.
			if (canCreate) {
				FT9Plane result = new FT9Plane(name);
				_content.add(result);
				return result;
			}
			return null;
		}

		public boolean verify()
			throws IOException
		{
			boolean find = false;
			// The non-short-circuit |= makes every child verified, because verify also numbers
			// symbols and sets links; a short-circuiting or would skip the rest once an origin was
			// found.
			for (FT9Container ft9Container : _content)
				find |= ft9Container.verify();
			return find;
		}

		public void print(Appendable out, PrinterXML px)
			throws IOException
		{
			printHeader(out, px);
			for (FT9Container ft9Container : _content)
				ft9Container.print(out, px);
			printFooter(out, px);
		}

		void printHeader(Appendable out, PrinterXML px)
			throws IOException
		{
			// Non-root folders open a named wrapper and an extra indent level, which printFooter
			// closes in reverse order.
			if (!_isRoot) {
				out.append(px.indent()).append("<FT9PlaneFolder name=\"");
				px.printEscape(out, _name).append("\" >").append(px.eol());
				px.indentInc();
			}
			out.append(px.indent()).append("<FT9PlaneFolderContent>").append(px.eol());
			px.indentInc();
		}

		void printFooter(Appendable out, PrinterXML px)
			throws IOException
		{
			px.indentDec();
			out.append(px.indent()).append("</FT9PlaneFolderContent>").append(px.eol());

			if (!_isRoot) {
				px.indentDec();
				out.append(px.indent()).append("</FT9PlaneFolder>").append(px.eol());
			}
		}
	}



	class FT9Plane
		implements FT9Container
	{
		String _name;
		/**
		 * Orientation starts at 1 and origin at false until a Contents entry changes them.
		 */
		int _orientation;
		boolean _origin;
		List<FT9Symbol> _content;


		FT9Plane(String name)
		{
			_name = name;
			_orientation = 1;
			_origin = false;
			_content = new ArrayList<FT9Symbol>();
		}

		public String getName()
		{
			return _name;
		}

		public void addSymbol(FT9Symbol grph)
		{
			_content.add(grph);
		}

		/** Return the FT9Symbol without father and the nearest from nextTo. */
		private FT9Symbol findSymbolFatherless(AlbiNode log, FT9Symbol nextTo)
		{
			// Among symbols for the given node that no gate has claimed yet, keeps the closest to
			// nextTo by straight-line distance; on equal distance the earlier symbol stays.
			FT9Symbol result = null;
			for (FT9Symbol grph : _content) {
				if (grph._father == null && grph._log == log) {
					if (result != null) {
						// Coordinates are ints, so the squares are computed in double and do not
						// overflow.
						double dResult = Math.sqrt(Math.pow(result._x - nextTo._x, 2) + Math.pow(result._y - nextTo._y, 2));
						double dGrph = Math.sqrt(Math.pow(grph._x - nextTo._x, 2) + Math.pow(grph._y - nextTo._y, 2));
						if (dResult > dGrph)
							result = grph;
					}
					else
						result = grph;
				}
			}
			return result;
		}

		/** Number all symbols, link each gate symbol to its children symbols and return the origin flag. */
		public boolean verify()
			throws IOException
		{
			// Graphic IDs come from the shared counter in tree order, so they are unique across
			// all planes.
			for (FT9Symbol grph : _content) {
				grph._id = _counterGraphic++;

				if (grph._type == FT9SymbolType.FT9Gate) {

					// Find nearest FT9Symbol for each child and set graphic father
					// A gate whose formula is a single var links that var directly
					AlbiNode log = grph._log.getChildren().get(0);
					// When a gate's formula is a single variable, the gate node's own children
					// list is used; otherwise the formula's operands are the children to link.
					if (log.getType() == AlbiNode.Type.VAR)
						log = grph._log;

					List<? extends AlbiNode> children = log.getChildren();
					for (int i = 0; i < children.size(); ++i) {
						AlbiNode logChild = children.get(i);

						// Only unclaimed symbols on this plane count, so a child drawn twice can
						// be linked to two gates.
						FT9Symbol grfChild = findSymbolFatherless(logChild, grph);
						if (grfChild == null) {
							// A child with no free symbol on the plane aborts printing, except the
							// Null@Albizia child, which is left without a link.
							if (!"'Null@Albizia'".equals(logChild.getName())) {
								String errorMsg = Resources.formatMsg("OPSAEXT_FT9_NO_GRAPHIC_SYMBOL",
									logChild.getName(), log.getName(), _name);
								throw new IOException(errorMsg);
							}
						}
						else {
							grfChild._father = grph;
							// For IMPLY and ITE the child's position picks the gate's source
							// connection point; for other operators all links use point 0.
							if (log.getType() == AlbiNode.Type.IMPLY || log.getType() == AlbiNode.Type.ITE)
								grfChild._plot = i;
							else
								grfChild._plot = 0;
						}
					}
				}
			}
			// Only this plane's origin flag is returned; the numbering and linking above are side
			// effects.
			return _origin;
		}

		public void print(Appendable out, PrinterXML px)
			throws IOException
		{
			printHeader(out, px);
			for (FT9Symbol grph : _content)
				grph.print(out, px);

			// Links are written after all symbols, one per linked child from its gate to it, using
			// the IDs set in verify.
			for (FT9Symbol grph : _content) {
				if (grph._father == null)
					continue;

				out.append(px.indent()).append("<FT9GraphicLink");
				out.append(" sourceID=\"").append(Integer.toString(grph._father._id)).append("\"");
				out.append(" targetID=\"").append(Integer.toString(grph._id)).append("\"");
				out.append(" sourcePlot=\"").append(Integer.toString(grph._plot)).append("\"");
				out.append(" targetPlot=\"0\" />").append(px.eol());
			}
			printFooter(out, px);
		}

		void printHeader(Appendable out, PrinterXML px)
			throws IOException
		{
			out.append(px.indent()).append("<FT9Plane name=\"");
			px.printEscape(out, _name).append("\" type=\"FT9PlaneFaultTree\">").append(px.eol());
			px.indentInc();

			out.append(px.indent()).append("<FT9PlaneOptions>").append(px.eol());
			px.indentInc();
			// Header and footer are always hidden; orientation and page origin come from the plane
			// fields.
			out.append(px.indent()).append("<FT9Option key=\"ShowHeader\" type=\"boolean\" value=\"0\" />").append(px.eol());
			out.append(px.indent()).append("<FT9Option key=\"ShowFooter\" type=\"boolean\" value=\"0\" />").append(px.eol());
			out.append(px.indent()).append("<FT9Option key=\"Orientation\" type=\"long\" value=\"").append(Integer.toString(_orientation)).append("\" />").append(px.eol());
			out.append(px.indent()).append("<FT9Option key=\"PageOrigin\" type=\"boolean\" value=\"").append(_origin ? "1" : "0").append("\" />").append(px.eol());
			px.indentDec();
			out.append(px.indent()).append("</FT9PlaneOptions>").append(px.eol());
			out.append(px.indent()).append("<FT9PlaneContent>").append(px.eol());
			px.indentInc();
		}

		void printFooter(Appendable out, PrinterXML px)
			throws IOException
		{
			px.indentDec();
			out.append(px.indent()).append("</FT9PlaneContent>").append(px.eol());

			px.indentDec();
			out.append(px.indent()).append("</FT9Plane>").append(px.eol());
		}
	}
 
	// Type of FT9Symbol
	enum FT9SymbolType
	{
		FT9Gate,
		FT9BasicEventFT,
		FT9HouseEventFT,
		FT9ReportFT
	}

	//Entity for FT9Symbol
	class FT9Symbol
	{
		/**
		 * Stays -1 until the plane's verify gives it a graphic ID.
		 */
		int _id;
		FT9SymbolType _type;
		AlbiNode _log;
		FT9Logical _logFT9;

		int _x;
		int _y;
		FT9Symbol _father;
		/**
		 * Stays -1 until a gate links this symbol; it is only written for symbols that have a
		 * father.
		 */
		int _plot;

		FT9Symbol(FT9SymbolType type, AlbiNode log, FT9Logical logFT9, int x, int y)
		{
			_id = -1;
			_type = type;
			_log = log;
			_logFT9 = logFT9;
			_x = x;
			_y = y;
			_father = null;
			_plot = -1;
		}

		void print(Appendable out, PrinterXML px)
			throws IOException 
		{
			// Report symbols use a different element and name FT9Gate as the target type.
			String ft9GraphicClass = "FT9GraphicSymbol";
			if (_type == FT9SymbolType.FT9ReportFT)
				ft9GraphicClass = "FT9GraphicReport";

			out.append(px.indent()).append("<").append(ft9GraphicClass);
			out.append(" graphicalID=\"'").append(Integer.toString(this._id)).append("'\"");
			out.append(" logicalID=\"").append(this._logFT9._internalName).append("\"");
			out.append(" type=\"").append(this._type.toString()).append("\"");
			if (_type == FT9SymbolType.FT9ReportFT)
				out.append(" targetType=\"FT9Gate\"");
			out.append(">").append(px.eol());
			px.indentInc();

			// A symbol whose node has no label gets no text band, so the remark shrinks to the ID
			// band.
			int calibRemarkV = _calibRemarkV;
			if (this._log.getLabel() == null || this._log.getLabel().length() == 0)
				calibRemarkV = 0;

			out.append(px.indent()).append("<FT9Shape type=\"main-shape\"");
			// With the defaults, main height is 150 + 75 + 100 = 325 and width 340; without a
			// label it is 75 + 100 = 175.
			out.append(" Height=\"").append(Integer.toString(calibRemarkV + _calibRemarkID + _calibSymbolV)).append("\"");
			out.append(" Width=\"").append(Integer.toString(_calibRemarkH)).append("\"");
			out.append(" X=\"").append(Integer.toString(this._x)).append("\"");
			out.append(" Y=\"").append(Integer.toString(this._y)).append("\"");
			out.append("/>").append(px.eol());
			out.append(px.indent()).append("<FT9Shape type=\"symbol-shape\"");
			out.append(" Height=\"").append(Integer.toString(_calibSymbolV)).append("\"");
			out.append(" Width=\"").append(Integer.toString(_calibSymbolH)).append("\"");
			// The symbol is centred horizontally under the remark: with the defaults X is x + (340
			// - 100) / 2 = x + 120, and Y is y + 225, or y + 75 without a label.
			out.append(" X=\"").append(Integer.toString(this._x + (_calibRemarkH - _calibSymbolH)/2)).append("\"");
			out.append(" Y=\"").append(Integer.toString(this._y + calibRemarkV + _calibRemarkID)).append("\"");
			out.append("/>").append(px.eol());
			out.append(px.indent()).append("<FT9Shape type=\"remark-shape\"");
			out.append(" Height=\"").append(Integer.toString(calibRemarkV + _calibRemarkID)).append("\"");
			out.append(" Width=\"").append(Integer.toString(_calibRemarkH)).append("\"");
			out.append(" X=\"").append(Integer.toString(this._x)).append("\"");
			out.append(" Y=\"").append(Integer.toString(this._y)).append("\"");
			out.append("/>").append(px.eol());
			if (_type == FT9SymbolType.FT9Gate) {
				float ratio = 0;
				if (calibRemarkV > 0) {
					// With the defaults the ratio is 1 - (150 - 75) / (150 + 75) = 0.6666667;
					// without a label it stays 0.
					ratio = 1 - ((float)calibRemarkV - _calibRemarkID)/(calibRemarkV + _calibRemarkID);
				}
				out.append(px.indent()).append("<FT9HeightRemark value=\"'").append(Float.toString(ratio)).append("'\" />").append(px.eol());
			}
			px.indentDec();
			out.append(px.indent()).append("</").append(ft9GraphicClass).append(">").append(px.eol());
		}
	}


	/** The PrinterXML for graphic. */
	class PrinterGraphic
		extends PrinterXML
	{
		/**
		 * Writes the graphic part from the folder tree filled by preparePrint, which must have run
		 * before print.
		 */
		public PrinterGraphic(AlbiErrorHandler error)
		{
			super(error);
		}

		@Override
		protected boolean forceXMLEncoding()
		{
			return true;
		}

		/** Number and link all graphic symbols and make sure one plane is the origin. */
		private void prepareGraphics()
			throws IOException 
		{
			// Restarting the counter makes a second print number the symbols from 1 again.
			_counterGraphic = 1;

			// Verify runs over every plane whether or not an origin exists, because it also
			// numbers and links the symbols.
			boolean origin = _rootFolder.verify();
			if (!origin) {
				// Set origin to first plane
				FT9Plane originPlane = findOriginPlane(_rootFolder);
				// With no plane at all, the missing origin is recorded as an error and printing
				// continues.
				if (originPlane == null)
					addError(new PrintException("<store>", "No plane for graphics", false));
				else
					originPlane._origin = true;
			}
		}

		private FT9Plane findOriginPlane(FT9Folder folder)
		{
			// Planes directly in a folder are tried before any subfolder, and subfolders in list
			// order, so the shallowest first plane wins.
			for (FT9Container ft9cont : folder._content) {
				if (ft9cont instanceof FT9Plane)
					return (FT9Plane)ft9cont;
			}
			for (FT9Container ft9cont : folder._content) {
				if (ft9cont instanceof FT9Folder) {
					FT9Plane result = findOriginPlane((FT9Folder)ft9cont);
					if (result != null)
						return result;
				}
			}
			return null;
		}

		//@Print
		@Override
		public boolean print(Appendable out)
			throws IOException 
		{
			// Must come first, since printed symbols and links need the IDs and fathers set there.
			prepareGraphics();

			printXmlHeader(out);
			// Template parts are copied line by line; the two indent increases line up the
			// generated options with the template's nesting.
			printGraphicPart(out, "ft9/graphic.part1.xml");
			indentInc();
			indentInc();
			printGraphicCalibrate(out, "Calibrate.Remark.H", _calibRemarkH);
			printGraphicCalibrate(out, "Calibrate.Remark.ID", _calibRemarkID);
			printGraphicCalibrate(out, "Calibrate.Remark.V", _calibRemarkV);
			printGraphicCalibrate(out, "Calibrate.Symbol.H", _calibSymbolH);
			printGraphicCalibrate(out, "Calibrate.Symbol.V", _calibSymbolV);
			// Counters are written as left by preparePrint, that is one past the last number given
			// to each kind.
			printGraphicCounter(out, "Attribute", _counterAttribute);
			printGraphicCounter(out, "Parameter", _counterParameter);
			printGraphicCounter(out, "BasicEvent", _counterBasicEvent);
			printGraphicCounter(out, "HouseEvent", _counterHouseEvent);
			printGraphicCounter(out, "Gate", _counterGate);
			printGraphicCounter(out, "CCF", _counterCCF);
			// The folder tree is inserted between the second and third template parts.
			printGraphicPart(out, "ft9/graphic.part2.xml");

			// Print all folders and planes
			_rootFolder.print(out, this);

			printGraphicPart(out, "ft9/graphic.part3.xml");
			return getErrorHandler().isEmpty();
		}

		private void printGraphicCounter(Appendable out, String name, int value)
			throws IOException
		{
			out.append(indent()).append("<FT9Option key=\"Logical.Counter.")
				.append(name).append("\" type=\"counter\">").append(eol());
			indentInc();
			// Only the low half of the counter is used; the high half is always 0.
			out.append(indent()).append("<FT9Counter high=\"0\" low=\"")
				.append(Integer.toString(value)).append("\" />").append(eol());
			indentDec();
			out.append(indent()).append("</FT9Option>").append(eol());
		}

		private void printGraphicCalibrate(Appendable out, String name, int value)
			throws IOException
		{
			out.append(indent()).append("<FT9Option");
			out.append(" key=\"").append(name).append("\"");
			out.append(" type=\"long\"");
			out.append(" value=\"").append(Integer.toString(value)).append("\"");
			out.append(" />").append(eol());
		}

		private void printGraphicPart(Appendable out, String resourcePath)
			throws IOException
		{
			InputStream inputStream = this.getClass().getResourceAsStream(resourcePath);
			// Resource lines are read as UTF-8 and written with this printer's end-of-line, so the
			// template's own line endings do not carry over.
			BufferedReader inputReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			try {
				String line;
				while ((line = inputReader.readLine()) != null)
					out.append(line).append(eol());
			}
			finally {
				inputReader.close();
			}
		}
	}


	//@Print Logical Part for FT9x
	public void printLogical(Writer out, String encoding)
		throws IOException
	{
		// The printer shares this object's error handler, so its reported errors count toward the
		// final result.
		PrinterXML printerLog = new PrinterLogical(getErrorHandler()).setStore(_store);
		printerLog.setEncoding(encoding);
		// The double quote becomes the attribute quote used by every sep() call and by the
		// single-quote replacement in the attribute constants.
		printerLog.setSep('"');
		printerLog.setEOL(this._eol);
		printerLog.print(out);
	}

	//@Print Graphic Part for FT9x
	public void printGraphic(Writer out, String encoding)
		throws IOException
	{
		// The graphic printer receives no store; it works only from the outer object's folder
		// tree, counters and calibrations.
		PrinterXML printerGrf = new PrinterGraphic(getErrorHandler());
		printerGrf.setEncoding(encoding);
		printerGrf.setSep('"');
		printerGrf.setEOL(this._eol);
		printerGrf.print(out);
	}
	
	/**
	 * Accepts and discards every write, letting a ZIP stream run through an entry without
	 * producing output.
	 */
	static class NullOutputStream
		extends OutputStream
	{
		@Override
		public void write(int b)
			throws IOException
		{
		}

		@Override
		public void write(byte[] b)
			throws IOException
		{
		}

		@Override
		public void write(byte[] b, int off, int len)
			throws IOException
		{
		}
	}

	//@Print Binary format for FT9
	@Override
	public boolean print(OutputStream outStream, String encoding)
		throws IOException
	{
		// Prepare Maps of printLogical
		preparePrint();

		// Print logical and graphic parts in byte buffers
		byte[] logBytes = null;
		// Both parts are rendered fully into memory as UTF-8 before the ZIP is opened, so an
		// exception in either leaves the output stream untouched.
		ByteArrayOutputStream logStream = new ByteArrayOutputStream(8192);
		Writer out = new BufferedWriter(new OutputStreamWriter(logStream, "UTF-8"));
		printLogical(out, "UTF-8");
		out.flush();
		logBytes = logStream.toByteArray();

		byte[] grfBytes = null;
		ByteArrayOutputStream grfStream = new ByteArrayOutputStream(8192);
		Writer grfOut = new BufferedWriter(new OutputStreamWriter(grfStream, "UTF-8"));
		printGraphic(grfOut, "UTF-8");
		grfOut.flush();
		grfBytes = grfStream.toByteArray();

		// Create a new ZIP file with binary parts for FT9x
		if (encoding == null)
			encoding = "UTF-8";
		// The encoding argument only sets the charset of ZIP entry names; both XML parts are
		// always UTF-8.
		ZipOutputStream nulStream = new ZipOutputStream(new NullOutputStream());
		ZipOutputStream zipStream = new ZipOutputStream(outStream, Charset.forName(encoding));

		// Each entry is first written through the discarding ZIP stream; closing it there records
		// the size, compressed size and CRC in the shared ZipEntry, so the real stream receives an
		// entry whose sizes are already known.
		ZipEntry headerEntry = new ZipEntry("header.ini");
		nulStream.putNextEntry(headerEntry);
		printBinaryResource(nulStream, "ft9/header.ini");
		nulStream.closeEntry();
		// The real entry reuses the same ZipEntry object, so it carries the values recorded by the
		// discarding pass.
		zipStream.putNextEntry(headerEntry);
		printBinaryResource(zipStream, "ft9/header.ini");
		zipStream.closeEntry();

		ZipEntry documentEntry = new ZipEntry("document.ole");
		nulStream.putNextEntry(documentEntry);
		printBinaryResource(nulStream, "ft9/document.ole");
		nulStream.closeEntry();
		zipStream.putNextEntry(documentEntry);
		printBinaryResource(zipStream, "ft9/document.ole");
		zipStream.closeEntry();

		ZipEntry logicalEntry = new ZipEntry("logical.xml");
		nulStream.putNextEntry(logicalEntry);
		printBinaryBytes(nulStream, logBytes);
		nulStream.closeEntry();
		zipStream.putNextEntry(logicalEntry);
		printBinaryBytes(zipStream, logBytes);
		zipStream.closeEntry();

		ZipEntry computeEntry = new ZipEntry("compute.bft9");
		nulStream.putNextEntry(computeEntry);
		printBinaryResource(nulStream, "ft9/compute.bft9");
		nulStream.closeEntry();
		zipStream.putNextEntry(computeEntry);
		printBinaryResource(zipStream, "ft9/compute.bft9");
		zipStream.closeEntry();

		ZipEntry graphicEntry = new ZipEntry("graphic.xml");
		nulStream.putNextEntry(graphicEntry);
		printBinaryBytes(nulStream, grfBytes);
		nulStream.closeEntry();
		zipStream.putNextEntry(graphicEntry);
		printBinaryBytes(zipStream, grfBytes);
		zipStream.closeEntry();

		// Closing the ZIP writes its central directory and also closes the caller's output stream.
		zipStream.close();
		return getErrorHandler().isEmpty();
	}

	private void printBinaryBytes(ZipOutputStream out, byte[] bytes)
		throws IOException 
	{
		// Copies the bytes in 1 KB chunks until read reports no more data.
		InputStream in = new ByteArrayInputStream(bytes);
		byte[] read = new byte[1024];
		int len = 128;
		while ((len = in.read(read)) > 0)
			out.write(read, 0, len);

		out.flush();
		in.close();
	}

	private void printBinaryResource(OutputStream out, String resourcePath)
		throws IOException
	{
		// Copies a resource stored next to this class into the stream in 1 KB chunks.
		InputStream in = this.getClass().getResourceAsStream(resourcePath);
		byte[] read = new byte[1024];
		int len = 128;
		while ((len = in.read(read)) > 0)
			out.write(read, 0, len);

		out.flush();
		in.close();
	}

	@Override
	public boolean print(Appendable writer)
		throws IOException
	{
		// This format can only be produced as binary through the OutputStream form, so text output
		// always fails.
		throw new IOException();
	}
}
