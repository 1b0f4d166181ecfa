/*
 * Writes a fault tree as OPSA-style XML for the XFTA tool, reusing the OPSA printer and overriding
 * the document frame, basic-event filtering, mission time and XOR gates. A variable whose only
 * child is a two-input XOR of plain variables is rewritten as OR/AND/NOT gates, since the output
 * uses no xor element. Negation gates created for XOR inputs are recorded in a set kept on the
 * printer, so each one is written once per printer instance, however many XORs share that input.
 */
package com.draririo.albizia.parser;

import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.store.Store;

import java.io.IOException;
import java.util.HashSet;

/**
 * Print the FTree in the (special) XFTA format.
 *
 */
public class PrinterXFTA extends PrinterOPSA {
	
	/**
	 * Names of XOR inputs whose ".not" gate has already been written; entries are never removed,
	 * so reusing the printer for a second tree skips those gates.
	 */
	HashSet<String> _externEvents = new HashSet<String>();

	public PrinterXFTA(AlbiErrorHandler error) {
		super(error);
		// Attribute values use double quotes, which matches the literal \" written around the gate
		// names in printFormulaXOR.
		setSep('"');
	}
	
	protected void printHeader(Appendable out, Store store) throws IOException {
		printXmlHeader(out);
		out.append("<!DOCTYPE opsa-psa>").append(eol());
		out.append("<opsa-psa>").append(eol());
		// Everything between header and footer sits one level deep; printFooter undoes this
		// increment before closing the root.
		indentInc();
	}

	protected void printFooter(Appendable out) throws IOException {
		indentDec();
		out.append("</opsa-psa>").append(eol());
	}

	

	@Override
	protected void printVariable(Appendable out, AlbiNode node) throws IOException {
		// Falls back to the OPSA form for house events, for nodes with zero or several children,
		// and for a single child that is not an XOR.
		if (node.isHouseEvent() || node.getChildrenNumber()!=1 || node.getChildren().get(0).getType()!=AlbiNode.Type.XOR){
			super.printVariable(out, node);
			return;
		}
		// print a XOR definition
		printFormulaXOR(out, node);
	}

	@Override
	protected boolean mustPrintDefineBasicEvent(AlbiNode node) {
		// A basic event gets its own definition only when it has a distribution or attributes.
		return node.getDistribution()!=null || withAttributes(node);
	}
	
	/**
	 * Expands name0 = XOR(name1, name2) into gates name0 = OR(name0.1, name0.2), name0.1 =
	 * AND(name1, name2.not) and name0.2 = AND(name1.not, name2). For G = XOR(A, B) that gives G,
	 * G.1, G.2, then A.not and B.not unless earlier XORs already wrote them. Throws IOException
	 * when any of the three names ends with an apostrophe, when the XOR does not have exactly two
	 * children, or when a child is not a variable.
	 */
	private void printFormulaXOR(Appendable out, AlbiNode node) throws IOException {
		out.append(indent()).append("<define-gate name=").append(sep());
		printEscape(out, node.getName()).append(sep()).append(">").append(eol());
		indentInc();
		printAttributes(out, node);
		AlbiNode def = node.getChildren().get(0);
		String name0 = node.getName();
		if (name0.endsWith("'")) throw new IOException("Name to complexe to write for XFTA");
		if (def.getChildrenNumber()!=2) throw new IOException("XOR to complexe to write for XFTA");
		AlbiNode child1 = def.getChildren().get(0);
		AlbiNode child2 = def.getChildren().get(1);
		if (child1.getType() != AlbiNode.Type.VAR) throw new IOException("XOR to complexe to write for XFTA");
		if (child2.getType() != AlbiNode.Type.VAR) throw new IOException("XOR to complexe to write for XFTA");
		String name1 = child1.getName();
		if (name1.endsWith("'")) throw new IOException("Name to complexe to write for XFTA");
		String name2 = child2.getName();
		if (name2.endsWith("'")) throw new IOException("Name to complexe to write for XFTA");
		if (_externEvents==null) throw new IOException("Internal error");
		
		// print the define of the XOR
		
		out.append(indent()).append("  <or>").append(eol());
		printEscape(out.append(indent()).append("    <gate name=\""), name0).append(".1\"/>").append(eol());
		printEscape(out.append(indent()).append("    <gate name=\""), name0).append(".2\"/>").append(eol());
		out.append(indent()).append("  </or>").append(eol());
		out.append(indent()).append("</define-gate>").append(eol());
		
		// print the define of the .1 and .2 level
		
		printEscape(out.append(indent()).append("<define-gate name=\""), name0).append(".1\">").append(eol());
		out.append(indent()).append("  <and>").append(eol());
		indentInc();
		indentInc();
			// The two increments give the nested reference the same four-space offset as the
			// literal gate lines, with the default two-space indent unit.
			printFormula(out, child1);
		indentDec();
		indentDec();
		printEscape(out.append(indent()).append("    <gate name=\""), name2).append(".not\"/>").append(eol());
		out.append(indent()).append("  </and>").append(eol());
		out.append(indent()).append("</define-gate>").append(eol());
		
		printEscape(out.append(indent()).append("<define-gate name=\""), name0).append(".2\">").append(eol());
		out.append(indent()).append("  <and>").append(eol());
		printEscape(out.append(indent()).append("    <gate name=\""), name1).append(".not\"/>").append(eol());
		indentInc();
		indentInc();
			printFormula(out, child2);
		indentDec();
		indentDec();
		out.append(indent()).append("  </and>").append(eol());
		out.append(indent()).append("</define-gate>").append(eol());
		
		// if need, print the define of not first level
		
		if (!_externEvents.contains(name1)){
			_externEvents.add(name1);
			printEscape(out.append(indent()).append("<define-gate name=\""), name1).append(".not\">").append(eol());
			out.append(indent()).append("  <not>").append(eol());
			indentInc();
			indentInc();
				printFormula(out, child1);
			indentDec();
			indentDec();
			out.append(indent()).append("  </not>").append(eol());
			out.append(indent()).append("</define-gate>").append(eol());
		}
		
		if (!_externEvents.contains(name2)){
			_externEvents.add(name2);
			printEscape(out.append(indent()).append("<define-gate name=\""), name2).append(".not\">").append(eol());
			out.append(indent()).append("  <not>").append(eol());
			indentInc();
			indentInc();
				printFormula(out, child2);
			indentDec();
			indentDec();
			out.append(indent()).append("  </not>").append(eol());
			out.append(indent()).append("</define-gate>").append(eol());
		}
	}
	
	@Override
	protected void printExpressionMissionTime(Appendable out) throws IOException {
		// Emits an empty mission-time element with no value inside it.
		out.append(indent()).append("<mission-time />").append(eol());
	}
}
