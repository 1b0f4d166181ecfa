/*
 * Runs MarkEngine on models parsed from XML resources and checks the listener's view of each step.
 * The checks cover a closed-form probability, printed probabilities and sojourn times against
 * reference text, values on both sides of phase boundaries, a cumulated variation property, and a
 * matrix placed before its graph. Each test parses a store, builds an engine with step ratio 1 and
 * tolerance 1e-12, sets report times, asserts verify and computes with a controller that does
 * nothing.
 */
package com.draririo.albizia.markov;

import com.draririo.albizia.api.AlbiStopComputeException;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.api.markov.AlbiMarkovCompute;
import com.draririo.albizia.api.markov.AlbiMarkovListener;
import com.draririo.albizia.api.markov.AlbiMarkovResult;
import com.draririo.albizia.expression.ExpressionConstant;
import com.draririo.albizia.markov.test.TestMarkXPR;
import com.draririo.albizia.markov.test.TestMarkov;
import com.draririo.albizia.markov.test.model.MarkModel;
import com.draririo.albizia.markov.test.parser.markxpr.ParseMarkXPRTest;

import java.io.IOException;
import java.io.StringReader;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Assert;
import org.junit.Test;

public class MarkEngineTest extends TestMarkXPR {

    /**
     * Observateur qui vérifie la probabilité de l'état 2 = exponentiel.
     */
    @Test
    public void testBasic01() throws AlbiStopComputeException, IOException {
        String equ = readResource(ParseMarkXPRTest.class, "Basic01.xml");
        AlbiStore store = parseStore(new StringReader(equ), "JUnit");
        Assert.assertNotNull(store);
        Assert.assertNotNull(store.getMarkov("xprmodel"));

        MarkEngine engine = new MarkEngine((MarkStore) store.getMarkov("xprmodel"));
        engine.setProperty(AlbiMarkovCompute.PROP_DTRATIO, "1");
        engine.setProperty(AlbiMarkovCompute.PROP_EPSILON, "1e-12");

        // Report times 0 to 100 by 1; the TreeSet keeps them sorted and unique.
        Set<Double> times = new TreeSet<Double>();
        for(int i=0; i<=100; i++) {
            times.add(1.*i);
        }
        engine.setTimes(times);

        Assert.assertTrue(engine.verify());

        engine.compute(new AlbiMarkovListener() {
                @Override
                public void recordStep(AlbiMarkovResult currentGraph, double currentTime, boolean isUserTime) {
                    // At t = 100 the expected value is 1 - e^-1, about 0.632, checked to 1e-10.
                    double result = 1-Math.exp(-0.01*currentTime);
                    Assert.assertEquals(result, currentGraph.getProbabilityOfState(2), 1e-10);
                }
                @Override
                public void changePhase(int oldPhaseID, int newPhaseID) {
                }
            }, new MarkEngine.ControllerMarkNothing());
    }

    /**
     * Test Ex01b.markxpr.xml.
     */
    @Test
    public void testExemple01() throws AlbiStopComputeException, IOException {
        String equ = readResource(MarkModel.class, "Ex01b.markxpr.xml");
        AlbiStore store = parseStore(new StringReader(equ), "JUnit");
        Assert.assertNotNull(store);
        Assert.assertNotNull(store.getMarkov("xprmodel"));

        MarkEngine engine = new MarkEngine((MarkStore) store.getMarkov("xprmodel"));
        engine.setProperty(AlbiMarkovCompute.PROP_DTRATIO, "1");
        engine.setProperty(AlbiMarkovCompute.PROP_EPSILON, "1e-12");

        Set<Double> times = new TreeSet<Double>();
        // Seventy-four report times, 0 to 730 by 10.
        for(int i=0; i<74; i++) {
            times.add(i*10.);
        }
        engine.setTimes(times);

        Assert.assertTrue(engine.verify());

        final StringBuffer buffer = new StringBuffer(1024);
        engine.compute(new AlbiMarkovListener() {
                @Override
                public void recordStep(AlbiMarkovResult currentGraph, double currentTime, boolean isUserTime) {
                    // Each step adds one line: the time, then the probabilities and sojourn times
                    // printed by TestMarkov.
                    buffer.append(currentTime);
                    TestMarkov.printProbabilities(buffer, currentGraph, false);
                    TestMarkov.printSojournTimes(buffer, currentGraph, false);
                    buffer.append("\n");
                }
                @Override
                public void changePhase(int oldPhaseID, int newPhaseID) {
                }
            }, new MarkEngine.ControllerMarkNothing());
        String ref = readResource(TestMarkov.class, "Ex01b.states.txt");
        // Any run of carriage returns and newlines in the reference becomes one newline, so its
        // line endings do not matter and blank lines drop out.
        Assert.assertEquals(ref.replaceAll("[\\r\\n]+", "\n"), buffer.toString());
    }

    /**
     * On vérifie en API les valeurs de Ex02.markxpr.xml.
     * Cela vérifie l'API une seconde fois et calcule aux limites de phases.
     */
    @Test
    public void testExemple02a() throws AlbiStopComputeException, IOException {
        // A partir du l'exemple du markxpr.xml, on crée les phases.
        String equ = readResource(MarkModel.class, "Ex02.markxpr.xml");
        AlbiStore store = parseStore(new StringReader(equ), "JUnit");
        Assert.assertNotNull(store);
        MarkStore markov = (MarkStore) store.getMarkov("xprmodel");
        Assert.assertNotNull(markov);

        // The reference below shows the graphs switching at 20 and again at 24, matching the
        // constants 20 and 4.
        MarkPhase phase1 = new MarkPhase(1, markov.getGraphFromID(1), new ExpressionConstant(20L));
        MarkPhase phase2 = new MarkPhase(2, markov.getGraphFromID(2), new ExpressionConstant(4L));
        Assert.assertTrue(markov.addPhase(phase1));
        Assert.assertTrue(markov.addPhase(phase2));
        Assert.assertTrue(markov.setFirstPhase(phase1));
        // Matrix 1 leads from phase 1 into phase 2 and matrix 2 back into phase 1, so the phases
        // alternate.
        Assert.assertTrue(markov.addNextPhase(phase2, markov.getMatrixFromID(1)));
        Assert.assertTrue(markov.addNextPhase(phase1, markov.getMatrixFromID(2)));

        // On peut créer le moteur de calcul.
        MarkEngine engine = new MarkEngine(markov);
        engine.setProperty(AlbiMarkovCompute.PROP_DTRATIO, "1");
        engine.setProperty(AlbiMarkovCompute.PROP_EPSILON, "1e-12");

        // On positionne les pas de temps.
        Set<Double> times = new TreeSet<Double>();
        times.add(10.);
        // nextAfter(20, -1) and nextUp(20) are the doubles just below and above 20, printed as
        // 19.999999999999996 and 20.000000000000004, so each boundary is sampled on both sides.
        times.add(Math.nextAfter(20.,-1.));
        times.add(20.);
        times.add(Math.nextUp(20.));
        times.add(22.);
        times.add(Math.nextAfter(24.,-1.));
        times.add(24.);
        times.add(Math.nextUp(24.));
        times.add(34.);
        engine.setTimes(times);

        Assert.assertTrue(engine.verify());

        final StringBuffer buffer = new StringBuffer(1024);
        engine.compute(new AlbiMarkovListener() {
                @Override
                public void recordStep(AlbiMarkovResult currentGraph, double currentTime, boolean isUserTime) {
                    buffer.append(currentTime);
                    TestMarkov.printProbabilities(buffer, currentGraph, false);
                    TestMarkov.printSojournTimes(buffer, currentGraph, false);
                    buffer.append("\n");
                }
                @Override
                public void changePhase(int oldPhaseID, int newPhaseID) {
                }
            }, new MarkEngine.ControllerMarkNothing());
        // Lines with three probabilities and three sojourn times come from graph 1, lines with two
        // of each from graph 2. Sojourn times restart at each switch: at 22.0 they are 1.996...
        // and 0.0036..., summing to the 2 units since 20. At 10.0 they sum to 10. Each line's
        // probabilities sum to 1.
        String ref =
        "10.0;0.9990004998333749;0.0;9.99500166625008E-4;9.995001666250085;0.0;0.0049983337499166815\n"
        +"19.999999999999996;0.9980019986673331;0.0;0.0019980013326669323;19.98001332666933;0.0;0.019986673330667545\n"
        +"20.0;0.9980019986673331;0.0019980013326669323;0.0;0.0\n"
        +"20.000000000000004;0.9980019986673331;0.0019980013326669314;3.5456153521356735E-15;7.098326664827439E-18\n"
        +"22.0;0.9983641748642547;0.0016358251357452096;1.9963782380307828;0.003621761969217234\n"
        +"23.999999999999996;0.9986606996547074;0.0013393003452925687;3.9934129901262527;0.0065870098737436525\n"
        +"24.0;0.9886740926581603;0.0013393003452925687;0.009986606996547074;0.0;0.0;0.0\n"
        +"24.000000000000004;0.9886740926581603;0.0013393003452925683;0.009986606996547074;3.51247597286232E-15;4.758150656743142E-18;3.547955528143758E-17\n"
        +"34.0;0.9885320194963563;4.927010625869535E-4;0.010975279441056465;9.886724445093954;0.008465992827056191;0.10480956207899211\n";
        // Semicolons become tabs, the separator the printed output is compared with.
        ref = ref.replace(';', '\t');
        Assert.assertEquals(ref, buffer.toString());
    }

    /**
     * Test les résultats de l'exemple Ex02.markxpr.xml.
     * Cela vérifie l'API une seconde fois et calcule aux limites de phases.
     */
    @Test
    public void testExemple02b() throws AlbiStopComputeException, IOException {
        // A partir du l'exemple du markxpr.xml, on crée les phases.
        String equ = readResource(MarkModel.class, "Ex02.markxpr.xml");
        AlbiStore store = parseStore(new StringReader(equ), "JUnit");
        Assert.assertNotNull(store);
        MarkStore markov = (MarkStore) store.getMarkov("xprmodel");
        Assert.assertNotNull(markov);

        MarkPhase phase1 = new MarkPhase(1, markov.getGraphFromID(1), new ExpressionConstant(20L));
        MarkPhase phase2 = new MarkPhase(2, markov.getGraphFromID(2), new ExpressionConstant(4L));
        Assert.assertTrue(markov.addPhase(phase1));
        Assert.assertTrue(markov.addPhase(phase2));
        Assert.assertTrue(markov.setFirstPhase(phase1));
        Assert.assertTrue(markov.addNextPhase(phase2, markov.getMatrixFromID(1)));
        Assert.assertTrue(markov.addNextPhase(phase1, markov.getMatrixFromID(2)));

        // On peut créer le moteur de calcul.
        MarkEngine engine = new MarkEngine(markov);
        engine.setProperty(AlbiMarkovCompute.PROP_DTRATIO, "1");
        engine.setProperty(AlbiMarkovCompute.PROP_EPSILON, "1e-12");

        // On positionne les pas de temps.
        Set<Double> times = new TreeSet<Double>();
        // Integer times 0 to 48 cover two cycles of a 20-unit phase 1 and a 4-unit phase 2, so the
        // boundaries at 20, 24, 44 and 48 are report times.
        for(int i=0; i<=48; i++) {
            times.add(1.*i);
        }
        engine.setTimes(times);

        Assert.assertTrue(engine.verify());

        final StringBuffer buffer = new StringBuffer(1024);
        engine.compute(new AlbiMarkovListener() {
                @Override
                public void recordStep(AlbiMarkovResult currentGraph, double currentTime, boolean isUserTime) {
                    buffer.append(currentTime);
                    TestMarkov.printProbabilities(buffer, currentGraph, false);
                    TestMarkov.printSojournTimes(buffer, currentGraph, false);
                    buffer.append("\n");
                }
                @Override
                public void changePhase(int oldPhaseID, int newPhaseID) {
                }
            }, new MarkEngine.ControllerMarkNothing());
        String ref = readResource(TestMarkov.class, "Ex02.states.txt");
        Assert.assertEquals(ref.replaceAll("[\\r\\n]+", "\n"), buffer.toString());
    }

    /**
     * A variation property on Basic01 (value 1 in state 1, 2 in state 2): its mean value is
     * 2 - exp(-0.01 t), so the cumulated relative variation reaches about ln(2 - exp(-1)) at 100.
     */
    @Test
    public void testVariationProperty() throws AlbiStopComputeException, IOException {
        // Inserts a properties block before the closing graph tag; the match needs that tag
        // indented by exactly two spaces in the resource.
        String equ = readResource(ParseMarkXPRTest.class, "Basic01.xml").replace("  </graph>",
                "    <properties>\n"
                + "      <property number=\"1\" name=\"v\" variation=\"yes\">\n"
                + "        <state number=\"1\" value=\"1\"/>\n"
                + "        <state number=\"2\" value=\"2\"/>\n"
                + "      </property>\n"
                + "    </properties>\n"
                + "  </graph>");
        MarkStore markov = (MarkStore) parseStore(new StringReader(equ), "JUnit").getMarkov("xprmodel");
        MarkEngine engine = new MarkEngine(markov);
        engine.setProperty(AlbiMarkovCompute.PROP_DTRATIO, "1");
        engine.setProperty(AlbiMarkovCompute.PROP_EPSILON, "1e-12");
        Set<Double> times = new TreeSet<Double>();
        for(int i=0; i<=100; i++) {
            times.add(1.*i);
        }
        engine.setTimes(times);
        Assert.assertTrue(engine.verify());
        // Steps are ignored; only the property's value after the full run is checked.
        engine.compute(new AlbiMarkovListener() {
                @Override
                public void recordStep(AlbiMarkovResult currentGraph, double currentTime, boolean isUserTime) {
                }
                @Override
                public void changePhase(int oldPhaseID, int newPhaseID) {
                }
            }, new MarkEngine.ControllerMarkNothing());
        // ln(2 - e^-1) = ln(1.632...) is about 0.490, checked to 1e-3.
        Assert.assertEquals(Math.log(2 - Math.exp(-1)), markov.findProperty("v").getCumuledValue(), 1e-3);
    }

    /**
     * A matrix before the graph: the graph transitions still go to the graph.
     */
    @Test
    public void testMatrixBeforeGraph() throws IOException {
        // The matrix block comes first, followed by the resource with everything up to and
        // including its opening xprmodel line removed; (?s) lets the dot match newlines.
        String equ = "<xprmodel>\n"
                + "  <matrix number=\"1\" source=\"1\" target=\"1\" transitions=\"1\">\n"
                + "    <transition number=\"1\" source=\"1\" target=\"1\" value=\"1\"/>\n"
                + "  </matrix>\n"
                + readResource(ParseMarkXPRTest.class, "Basic01.xml").replaceAll("(?s).*<xprmodel>\n", "");
        MarkStore markov = (MarkStore) parseStore(new StringReader(equ), "JUnit").getMarkov("xprmodel");
        // Graph 1 must hold only its own single transition, so the matrix's transition was not
        // added to it.
        Assert.assertEquals(1, markov.getGraphFromID(1).getTransitions().size());
    }
}
