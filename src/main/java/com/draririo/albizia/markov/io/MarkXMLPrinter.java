/*
 * Writes a MarkStore as an XML define-markov element to any Appendable, optionally wrapped in an
 * opsa-mef document with an XML declaration. print walks the store in a fixed order: properties,
 * then graphs (each with its states and then its transitions), then matrices, then a sheduler
 * block holding the phases and the first/next schedule. Indentation, quoting, line ends, escaping
 * and the formatting of numbers and expressions all come from the shared PrinterXML. Its indent
 * level is raised before each nested block and lowered after it, so every increase must be matched
 * by a decrease. Phase flags are shared state: printPhase resets each printed phase's flag to 0,
 * and the schedule loop sets it to 1 as it visits.
 */
package com.draririo.albizia.markov.io;

import com.draririo.albizia.expression.Expression;
import com.draririo.albizia.markov.MarkGraph;
import com.draririo.albizia.markov.MarkMatrix;
import com.draririo.albizia.markov.MarkPhase;
import com.draririo.albizia.markov.MarkProperty;
import com.draririo.albizia.markov.MarkState;
import com.draririo.albizia.markov.MarkStore;
import com.draririo.albizia.markov.MarkTrans;
import com.draririo.albizia.parser.PrinterXML;

import java.io.IOException;

public class MarkXMLPrinter {

    /**
     * When true, print adds the XML declaration, doctype and opsa-mef root around the output; when
     * false, the element can be embedded in a larger document.
     */
    boolean _header = true;
    /**
     * print and the helpers use this printer without a null check, so the constructor must receive
     * a non-null printer.
     */
    PrinterXML _pm = null;
    MarkStore _store;

    public MarkXMLPrinter(MarkStore store, boolean header, PrinterXML pm) {
        _store = store;
        _header = header;
        _pm = pm;
    }

    public void print(Appendable out) throws IOException {
        if (_header) {
            out.append("<?xml version='1.0'?>\n");
            out.append("<!DOCTYPE opsa-mef>\n");
            out.append("<opsa-mef>\n");
        }
        out.append(_pm.indent()).append("<define-markov");
        String name = _store.getName();
        // The name attribute is left out when the name is null or empty.
        if (name != null && name.length() > 0) {
            out.append(" name=").append(_pm.sep());
            _pm.printEscape(out, name).append(_pm.sep());
        }
        out.append(">").append(_pm.eol());
        // Raises the indent for the child elements; the matching decrease comes just before the
        // closing define-markov tag.
        _pm.indentInc();
//print properties
        for (MarkProperty prop : _store.getProperties()) {
            printProperty(prop, out, _pm);
        }
//print graphs
        for (MarkGraph graph : _store.getGraphs()) {
            printGraph(graph, out, _pm);
        }
//print markovMatrixes
        for (MarkMatrix matrix : _store.getMatrices()) {
            // Null entries in the matrix list are skipped rather than printed.
            if (matrix == null) continue;
            printMatrix(matrix, out, _pm);
        }
//print phases
        if (_store.getPhases().size() > 0) {
            out.append(_pm.indent()).append("<sheduler>").append(_pm.eol());
            _pm.indentInc();
            for (MarkPhase phase : _store.getPhases()) {
                if (phase == null) continue;
                // printPhase also resets this phase's flag to 0, which the schedule loop below
                // depends on to visit it.
                printPhase(phase, out, _pm);
            }
            //print shedule
            MarkPhase phase = _store.getFirstPhase();
            if (phase != null) {
                out.append(_pm.indent()).append("<first");
                out.append(" phase=").append(_pm.sep())
                        .append(Integer.toString(phase.getID())).append(_pm.sep());
                out.append("/>").append(_pm.eol());
                MarkPhase nextPhase;
                // Follows the next-phase links from the first phase and writes one next element
                // per link, carrying the matrix of the phase being left. The flag marks visited
                // phases so a cycle is written once. For example, with 1 -> 2 -> 1: the loop
                // writes next 2 with 1's matrix and flags 1, then writes next 1 with 2's matrix
                // and flags 2; phase 1 is now flagged, so the loop stops.
                while (phase.getNextPhase() != null && phase.getFlag() == 0) {
                    phase.setFlag(1);
                    nextPhase = phase.getNextPhase();
                    out.append(_pm.indent()).append("<next");
                    out.append(" phase=").append(_pm.sep())
                            .append(Integer.toString(nextPhase.getID())).append(_pm.sep());
                    out.append(" matrix=").append(_pm.sep())
                            .append(Integer.toString(phase.getMatrix().getID())).append(_pm.sep());
                    out.append("/>").append(_pm.eol());
                    phase = nextPhase;
                }
            }
            // Matches the increase made after opening sheduler, so the closing tag lines up with
            // the opening one.
            _pm.indentDec();
            out.append(_pm.indent()).append("</sheduler>").append(_pm.eol());
        }
        _pm.indentDec();
        out.append(_pm.indent()).append("</define-markov>").append(_pm.eol());
        // The root element is closed only when the header opened it.
        if (_header)
            out.append("</opsa-mef>\n");
    }

//property---------------------------------------

    private void printProperty(MarkProperty prop, Appendable out, PrinterXML pm)
            throws IOException {
        String name = prop.getName();
        // Properties whose names start with "@" are never written, either here or inside states.
        if (name.startsWith("@")) return;
        out.append(pm.indent()).append("<property");
        out.append(" name=").append(pm.sep());
        pm.printEscape(out, prop.getName()).append(pm.sep());
        out.append(" type=").append(pm.sep())
                .append(prop.getType().toString().toLowerCase()).append(pm.sep());
        out.append(" default=").append(pm.sep());
        pm.printDouble(out, prop.getDefault()).append(pm.sep());
        out.append("/>").append(pm.eol());
    }

    //graph----------------------------------
    private void printGraph(MarkGraph graph, Appendable out, PrinterXML pm)
            throws IOException {
        out.append(pm.indent()).append("<graph");
        out.append(" number=").append(pm.sep())
                .append(Integer.toString(graph.getNumber())).append(pm.sep());
        out.append(" name=").append(pm.sep());
        pm.printEscape(out, graph.getName()).append(pm.sep());
        out.append(">").append(pm.eol());
        pm.indentInc();
//states
        for (MarkState state : graph.getStates()) {
            printState(state, graph, out, pm);
        }
//transitions
        for (MarkTrans trans : graph.getTransitions()) {
            printTrans(trans, out, pm);
        }
        pm.indentDec();
        out.append(pm.indent()).append("</graph>").append(pm.eol());
    }

    private void printState(MarkState state, MarkGraph graph, Appendable out, PrinterXML pm)
            throws IOException {
        out.append(pm.indent()).append("<state");
        out.append(" number=").append(pm.sep());
        out.append(Integer.toString(state.getID())).append(pm.sep());
        out.append(" name=").append(pm.sep());
        pm.printEscape(out, state.getName()).append(pm.sep());
        double initial = state.getInitialProbability();
        // The initial attribute is written only for a positive probability; zero or negative
        // values are omitted.
        if (initial > 0) {
            out.append(" initial=").append(pm.sep());
            pm.printDouble(out, initial).append(pm.sep());
        }
        boolean immediate = state.isImmediate();
        if (immediate) {
            out.append(" immediate=").append(pm.sep());
            out.append("true").append(pm.sep());
        }
        boolean available = state.isAvailable();
        if (available) {
            out.append(" available=").append(pm.sep());
            out.append("true").append(pm.sep());
        }
//properties
        boolean addProperties = false;
        pm.indentInc();
        for (MarkProperty prop : _store.getProperties()) {
            String propName = prop.getName();
            if (propName.startsWith("@")) continue;
            // Looks up this property's value for the given graph and state ID; null means the
            // state has no value for this property, so nothing is written.
            Expression propExpr = prop.getProperty(graph, state.getID());
            if (propExpr != null) {
                if (!addProperties) {
                    out.append(">").append(pm.eol());
                    addProperties = true;
                }
                out.append(pm.indent()).append("<property name=").append(pm.sep());
                pm.printEscape(out, propName).append(pm.sep()).append(">").append(pm.eol());
                pm.indentInc();
                pm.printExpression(out, propExpr);
                pm.indentDec();
                out.append(pm.indent()).append("</property>").append(pm.eol());
            }
        }
        // Lowered before the closing tag so that </state> lines up with <state.
        pm.indentDec();
        if (addProperties)
            out.append(pm.indent()).append("</state>").append(pm.eol());
        else
            out.append("/>").append(pm.eol());
    }

    private void printTrans(MarkTrans trans, Appendable out, PrinterXML pm)
            throws IOException {
        out.append(pm.indent()).append("<transition");
        out.append(" source=").append(pm.sep())
                .append(Integer.toString(trans.getSourceID())).append(pm.sep());
        out.append(" target=").append(pm.sep())
                .append(Integer.toString(trans.getTargetID())).append(pm.sep());
        // The rate or probability expression is written as the element's child content, one indent
        // deeper.
        out.append(">").append(pm.eol());
        pm.indentInc();
        pm.printExpression(out, trans.getExpression());
        pm.indentDec();
        out.append(pm.indent()).append("</transition>").append(pm.eol());
    }

    /**
     * Writes a matrix like a graph, but with only transitions and no states.
     */
    private void printMatrix(MarkMatrix matrix, Appendable out, PrinterXML pm)
            throws IOException {
        out.append(pm.indent()).append("<matrix");
        out.append(" number=").append(pm.sep())
                .append(Integer.toString(matrix.getID())).append(pm.sep());
        out.append(" name=").append(pm.sep());
        pm.printEscape(out, matrix.getName()).append(pm.sep());
        out.append(">").append(pm.eol());
        pm.indentInc();
//matrix transitions
        for (MarkTrans trans : matrix.getTransitions())
            printTrans(trans, out, pm);
        pm.indentDec();
        out.append(pm.indent()).append("</matrix>").append(pm.eol());
    }
    //phase-------------------------------

    private void printPhase(MarkPhase phase, Appendable out, PrinterXML pm)
            throws IOException {
        out.append(pm.indent()).append("<phase");
        out.append(" number=").append(pm.sep())
                .append(Integer.toString(phase.getID())).append(pm.sep());
        out.append(" graph=").append(pm.sep())
                .append(Integer.toString(phase.getGraph().getNumber())).append(pm.sep());
        out.append(">").append(pm.eol());
        pm.indentInc();
//duration
        pm.printExpression(out, phase.getDuration());
        pm.indentDec();
        out.append(pm.indent()).append("</phase>").append(pm.eol());
        // Resetting the flag here lets the schedule loop in print visit this phase even if an
        // earlier print call left it at 1.
        phase.setFlag(0);
    }
}
