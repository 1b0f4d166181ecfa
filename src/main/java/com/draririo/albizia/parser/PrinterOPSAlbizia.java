/*
 * Writes Albizia models as OPSA-style XML by overriding hooks of the base OPSA printer. It adds
 * markov stores, references to a markov store, markov-abstract expressions and mission time. It
 * special-cases INFINITY functions and BFR common-cause failures. All other cases fall through to
 * the superclass.
 */
package com.draririo.albizia.parser;

import com.draririo.albizia.api.AlbiCCF;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiMarkov;
import com.draririo.albizia.expression.ExpressionFunction;
import com.draririo.albizia.expression.markov.ExpressionMarkov;
import com.draririo.albizia.expression.markov.ExpressionMarkovAbstract;
import com.draririo.albizia.markov.MarkStore;
import com.draririo.albizia.markov.io.MarkXMLPrinter;

import java.io.IOException;

public class PrinterOPSAlbizia extends PrinterOPSA implements ConstantOPSAlbizia {

	public PrinterOPSAlbizia(AlbiErrorHandler error) {
		super(error);
	}

	
	/**
	 * Answers true, so the base printer's private-attribute handling is switched on for this
	 * format.
	 */
	@Override
	protected boolean withPrivateAttribute() {
		return true;
	}
	
	
	@Override
	protected void printMarkov(Appendable out, AlbiMarkov markov) throws IOException {
		// Hands the whole store to MarkXMLPrinter along with this printer; the cast fails with
		// ClassCastException for any AlbiMarkov that is not a MarkStore.
		MarkXMLPrinter printer = new MarkXMLPrinter((MarkStore)markov, false, this);
		printer.print(out);
	}


	@Override
	protected void printExpressionMarkov(Appendable out, ExpressionMarkov expr) throws IOException {
		// Emits only a reference, not the definition: a store named M1 becomes an empty markov
		// element whose name attribute holds the escaped M1 between sep() delimiters.
		out.append(indent()).append("<").append("markov").append(" ").append("name").append("=").append(sep());
		printEscape(out, expr.getMarkStore().getName());
		out.append(sep()).append("/>").append(eol());
	}
	
	@Override
	protected void printExpressionMarkovAbstract(Appendable out, ExpressionMarkovAbstract expr) throws IOException {
		// The export name serves as both opening and closing tag, and printExpressionList writes
		// the arguments as nested elements between them.
		out.append(indent()).append("<").append(expr.getExportName()).append(">").append(eol());
		printExpressionList(out, expr.getArgs());
		out.append(indent()).append("</").append(expr.getExportName()).append(">").append(eol());
	}
	
	@Override
	protected void printExpressionMissionTime(Appendable out) throws IOException {
		out.append(indent()).append("<").append("system-mission-time").append("/>").append(eol());
	}
	
	@Override
	protected void printExpressionFunction(Appendable out, ExpressionFunction expr) throws IOException {
		// Only INFINITY gets the empty lowercased element; every other function type keeps the
		// superclass output.
		if (expr.getType() == ExpressionFunction.Type.INFINITY) {
			out.append(indent()).append("<").append(ExpressionFunction.Type.INFINITY.getExportName().toLowerCase());
			out.append("/>").append(eol());
		} else {
			super.printExpressionFunction(out, expr);
		}
	}
	
	/**
	 * Accepts every CCF type whatever the argument.
	 */
	@Override
	protected boolean withCCFType(AlbiCCF.Type type) {
		return true;
	}

	/**
	 * Specialized printer for CCF distribution.<br>
	 * If the model of the CCF is BFR, both the LETHAL and the NONLETHAL
	 * distributions are printed.
	 */
	@Override
	protected void printCCFDistribution(Appendable out, AlbiCCF ccf) throws IOException {
		if (ccf.getModel() == AlbiCCF.Type.BFR) {
			// Each label is the enum constant name lowercased, so the two distributions are tagged
			// lethal and nonlethal.
			printDistribution(out, ccf.getDistribution(AlbiCCF.TypeOfDistribution.LETHAL), AlbiCCF.TypeOfDistribution.LETHAL.toString().toLowerCase());
			printDistribution(out, ccf.getDistribution(AlbiCCF.TypeOfDistribution.NONLETHAL), AlbiCCF.TypeOfDistribution.NONLETHAL.toString().toLowerCase());
		} else {
			super.printCCFDistribution(out, ccf);
		}
	}
}
