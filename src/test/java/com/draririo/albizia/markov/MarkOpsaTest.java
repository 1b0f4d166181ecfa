/*
 * Loads Markov chains from OPENPSA_ALBI files and compares every result with the closed form of a
 * two-state chain. A chain is run either through its own compute or as a leaf of a fault tree
 * through ComputePr. write puts a variant of MODEL into a temporary file, load reads it and
 * asserts success, and results collects the values that displayResult plays, grouped by magnitude.
 * computePump is shared by the load test and the save-and-reload test, so the saved file must
 * yield the same chain. Other tests cover initial probabilities that sum just under one, states
 * declared out of order or twice, and a leaf naming an unknown chain.
 */
package com.draririo.albizia.markov;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiBDD;
import com.draririo.albizia.api.AlbiBDDManager;
import com.draririo.albizia.api.AlbiCompute;
import com.draririo.albizia.api.AlbiComputeFactory;
import com.draririo.albizia.api.AlbiComputePr;
import com.draririo.albizia.api.AlbiError;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiResultHandler;
import com.draririo.albizia.api.AlbiResultMagn;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.api.AlbiStoreFactory;
import com.draririo.albizia.api.markov.AlbiMarkovCompute;
import com.draririo.albizia.api.markov.AlbiMarkovListener;
import com.draririo.albizia.api.markov.AlbiMarkovResult;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Markov chains read from an OPENPSA_ALBI file, computed, saved and read again.
 * Every chain has two states and one failure rate l, so P2(t) = 1 - exp(-l t) and UFI(t) = l exp(-l t).
 */
public class MarkOpsaTest {

    /**
     * Pump: rate 0.01, one phase of 50 that loops on itself through an identity matrix.
     * Leaf A uses the chain Pump, leaf B a markov-matrix with rate 0.02, top = A or B.
     */
    private static final String MODEL =
        "<?xml version='1.0'?>\n"
        + "<opsa-mef>\n"
        + "  <define-fault-tree name='Plant'>\n"
        + "    <define-markov name='Pump'>\n"
        + "      <graph number='1' name='Run'>\n"
        + "        <state number='1' name='Up' initial='1' available='true'/>\n"
        + "        <state number='2' name='Down'/>\n"
        + "        <transition source='1' target='2'><float value='0.01'/></transition>\n"
        + "      </graph>\n"
        + "      <matrix number='1' name='Keep'>\n"
        + "        <transition source='1' target='1'><float value='1'/></transition>\n"
        + "        <transition source='2' target='2'><float value='1'/></transition>\n"
        + "      </matrix>\n"
        + "      <sheduler>\n"
        + "        <phase number='1' graph='1'><float value='50'/></phase>\n"
        + "        <first phase='1'/>\n"
        + "        <next phase='1' matrix='1'/>\n"
        + "      </sheduler>\n"
        + "    </define-markov>\n"
        + "    <define-gate name='top'><or><basic-event name='A'/><basic-event name='B'/></or></define-gate>\n"
        + "    <define-basic-event name='A'><markov name='Pump'/></define-basic-event>\n"
        + "    <define-basic-event name='B'>\n"
        + "      <markov-matrix>\n"
        + "        <int value='2'/>\n"
        + "        <float value='0'/><float value='0.02'/><float value='0'/><float value='0'/>\n"
        + "        <float value='1'/><float value='0'/>\n"
        + "        <float value='1'/><float value='0'/>\n"
        + "      </markov-matrix>\n"
        + "    </define-basic-event>\n"
        + "  </define-fault-tree>\n"
        + "</opsa-mef>\n";

    /**
     * 60 lies between the phase boundaries 50 and 100, and 100 is itself a boundary, so user times
     * and phase changes are checked together.
     */
    private static final List<Double> TIMES = Arrays.asList(0., 25., 60., 100.);

    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    private File write(String name, String content) throws Exception {
        File file = _folder.newFile(name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Any load error fails the test, with the handler's text as the message.
     */
    private static AlbiStore load(File file) {
        AlbiStore store = AlbiStoreFactory.getInstance().createStore();
        AlbiErrorHandler hError = new AlbiErrorHandler();
        Assert.assertTrue(hError.toString(), store.loadFile(AlbiStore.Format.OPENPSA_ALBI, file, hError));
        return store;
    }

    /** Values played by displayResult, in time order, per magnitude. */
    private static Map<Object, List<Double>> results(AlbiCompute compute, String... orders) throws Exception {
        // Values are keyed by the data of the last Magnitude element. For the lists to be in time
        // order, Magnitude must come before Time in the order list.
        final Map<Object, List<Double>> values = new HashMap<>();
        Assert.assertTrue(compute.displayResult(new AlbiResultHandler() {
            Object _magnitude;
            @Override
            public boolean withDisplay(Displayable what) {
                return false;
            }
            @Override
            public void startDocument() {
            }
            @Override
            public void startElement(String elt, Object data) {
                // Only Magnitude elements change the key; System and Time elements are ignored, so
                // values of several systems would share one list.
                if ("Magnitude".equals(elt)) {
                    _magnitude = data;
                }
            }
            @Override
            public void playValue(AlbiResultMagn result) {
                values.computeIfAbsent(_magnitude, k -> new ArrayList<>()).add(result.getValue());
            }
            @Override
            public void endElement(String elt, Object data) {
            }
            @Override
            public void endDocument() {
            }
        }, Arrays.asList(orders)));
        return values;
    }

    /** Runs the chain Pump for PR and UFI and checks results, steps and phase changes against the closed form. */
    private static void computePump(AlbiStore store) throws Exception {
        // The chain is taken by its name in the store, apart from any leaf that uses it.
        AlbiMarkovCompute compute = store.getMarkov("Pump").createCompute();
        compute.addMagnitudes(AlbiMarkovCompute.MarkovMagnitude.PR, AlbiMarkovCompute.MarkovMagnitude.UFI);
        compute.setTimes(new TreeSet<>(TIMES));
        final List<Double> userTimes = new ArrayList<>();
        final List<String> phases = new ArrayList<>();
        compute.addMarkovListener(new AlbiMarkovListener() {
            @Override
            public void recordStep(AlbiMarkovResult result, double t, boolean isUserTime) {
                // Checked at every recorded step, not only at user times. This shows that the
                // identity matrix applied at each phase change leaves the state probabilities
                // unchanged: at t = 25, P2 = 1 - exp(-0.25), about 0.2212.
                Assert.assertEquals(1 - Math.exp(-0.01 * t), result.getProbabilityOfState(2), 1e-12);
                // Steps the solver adds itself are not collected, so userTimes must equal TIMES
                // exactly and in the same order.
                if (isUserTime) {
                    userTimes.add(t);
                }
            }
            @Override
            public void changePhase(int oldPhase, int newPhase) {
                phases.add(oldPhase + ">" + newPhase);
            }
        });
        Assert.assertTrue(compute.run());
        Assert.assertEquals(TIMES, userTimes);
        // The phase of 50 starts at 0 and starts again at 50 and 100.
        Assert.assertEquals(Arrays.asList("-1>1", "1>1", "1>1"), phases);

        // Magnitude comes before Time, so each list follows TIMES. At t = 60, UFI = 0.01
        // exp(-0.6), about 0.00549.
        Map<Object, List<Double>> values = results(compute, "Magnitude", "Time");
        for (int i = 0; i < TIMES.size(); i++) {
            double t = TIMES.get(i);
            Assert.assertEquals(1 - Math.exp(-0.01 * t), values.get(AlbiMarkovCompute.MarkovMagnitude.PR).get(i), 1e-12);
            Assert.assertEquals(0.01 * Math.exp(-0.01 * t), values.get(AlbiMarkovCompute.MarkovMagnitude.UFI).get(i), 1e-14);
        }
    }

    @Test
    public void testChainLoadComputeSaveReload() throws Exception {
        AlbiStore store = load(write("pump.xml", MODEL));
        computePump(store);

        File saved = _folder.newFile("saved.xml");
        AlbiErrorHandler hError = new AlbiErrorHandler();
        // Here the outcome of the save is judged by an empty handler.
        store.saveFile(AlbiStore.Format.OPENPSA_ALBI, saved.getPath(), hError);
        Assert.assertTrue(hError.toString(), hError.isEmpty());
        // Reloading the saved file and running the same checks shows that the graph, matrix and
        // scheduler come back unchanged.
        computePump(load(saved));
    }

    @Test
    public void testMarkovLeavesThroughComputePr() throws Exception {
        AlbiStore store = load(write("pump.xml", MODEL));
        AlbiBDD bdd = AlbiBDDManager.getDefaultBDDManager().createBDD(store);
        // The BDD covers top, which reaches both Markov leaves.
        bdd.computeBDD(new HashSet<>(Arrays.asList("top")));
        AlbiComputePr compute = AlbiComputeFactory.getInstance().createComputePr(store, bdd);
        compute.addMagnitudes(AlbiComputePr.PrMagnitude.PR, AlbiComputePr.PrMagnitude.UFI);
        compute.addSystems("top");
        compute.setTimes(new TreeSet<>(TIMES));
        Assert.assertTrue(compute.run());

        // A (0.01) or B (0.02), independent: one two-state chain of rate 0.03.
        Map<Object, List<Double>> values = results(compute, "System", "Magnitude", "Time");
        // At t = 25, PR = 1 - exp(-0.75), about 0.5276, and UFI = 0.03 exp(-0.75), about 0.01417.
        for (int i = 0; i < TIMES.size(); i++) {
            double t = TIMES.get(i);
            Assert.assertEquals(1 - Math.exp(-0.03 * t), values.get(AlbiComputePr.PrMagnitude.PR).get(i), 1e-12);
            Assert.assertEquals(0.03 * Math.exp(-0.03 * t), values.get(AlbiComputePr.PrMagnitude.UFI).get(i), 1e-14);
        }
    }

    /** B with three states: 0.6 + 0.3 + 0.1 is 0.9999999999999999 in double. */
    @Test
    public void testMatrixInitialProbabilitiesSummedWithRounding() throws Exception {
        AlbiStore store = load(write("three.xml", MODEL.replace("<int value='2'/>", "<int value='3'/>")
            .replace("<float value='0'/><float value='0.02'/><float value='0'/><float value='0'/>\n"
                + "        <float value='1'/><float value='0'/>\n"
                + "        <float value='1'/><float value='0'/>\n",
                "<float value='0'/><float value='0.02'/><float value='0'/>\n"
                + "<float value='0'/><float value='0'/><float value='0'/><float value='0'/><float value='0'/><float value='0'/>\n"
                + "<float value='0.6'/><float value='0.3'/><float value='0.1'/>\n"
                + "<float value='1'/><float value='0'/><float value='0'/>\n")));
        AlbiBDD bdd = AlbiBDDManager.getDefaultBDDManager().createBDD(store);
        bdd.computeBDD(new HashSet<>(Arrays.asList("top")));
        AlbiComputePr compute = AlbiComputeFactory.getInstance().createComputePr(store, bdd);
        compute.addMagnitudes(AlbiComputePr.PrMagnitude.PR);
        compute.addSystems("top");
        compute.addTimes(100.);
        // The run must succeed even though the initial probabilities add up to 0.9999999999999999
        // in double. The error handler's text is shown if it does not.
        Assert.assertTrue(compute.getErrorHandler().toString(), compute.run());
        double pr = results(compute, "System", "Magnitude", "Time").get(AlbiComputePr.PrMagnitude.PR).get(0);
        // top fails unless A and B both work. A works with exp(-0.01 x 100) = exp(-1), and the
        // expected value takes B's working probability as 0.6 times exp(-0.02 x 100).
        Assert.assertEquals(1 - Math.exp(-1) * 0.6 * Math.exp(-2), pr, 1e-12);
    }

    @Test
    public void testStatesInAnyOrderButEachNumberOnce() throws Exception {
        String up = "        <state number='1' name='Up' initial='1' available='true'/>\n";
        // Moving Up after Down keeps its number 1, so the same checks still pass.
        computePump(load(write("order.xml", MODEL.replace(up, "").replace("name='Down'/>\n", "name='Down'/>\n" + up))));
        // Declaring state 1 twice makes the load fail.
        Assert.assertFalse(AlbiStoreFactory.getInstance().createStore().loadFile(AlbiStore.Format.OPENPSA_ALBI,
                write("twice.xml", MODEL.replace(up, up + up)), new AlbiErrorHandler()));
    }

    @Test
    public void testUnknownChainReported() throws Exception {
        File file = write("typo.xml", MODEL.replace("<markov name='Pump'/>", "<markov name='Pmp'/>"));
        AlbiStore store = AlbiStoreFactory.getInstance().createStore();
        AlbiErrorHandler hError = new AlbiErrorHandler();
        // Loading fails on the unknown name with exactly one error, whose message contains the
        // formatted OPSAEXT_MARKOV_UNKNOW text for Pmp.
        Assert.assertFalse(store.loadFile(AlbiStore.Format.OPENPSA_ALBI, file, hError));
        Assert.assertEquals(1, hError.getNbrError());
        AlbiError error = hError.iterator().next();
        Assert.assertTrue(error.getMessag(), error.getMessag().contains(Resources.formatMsg("OPSAEXT_MARKOV_UNKNOW", "Pmp")));
    }
}
