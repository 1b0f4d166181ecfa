package com.draririo.albizia.examples;

import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.api.AlbiStoreFactory;
import com.draririo.albizia.sop.Cut;
import com.draririo.albizia.sop.CutSet;
import com.draririo.albizia.sop.McsReader;
import com.draririo.albizia.sop.McsUser;
import com.draririo.albizia.store.Node;
import com.draririo.albizia.store.Store;

import java.io.File;
import java.io.IOException;

/**
 * MCS Simulator sample.
 */
public class MCSSimulator {

    public static void main(String[] args) {
        // check parameters
        if ( args.length != 5 ) {
            System.err.println("Syntax error : java -classpath ... "+MCSSimulator.class.getName()+" <fileEqu> <root> <fileMcs> <fileGoodMcs> <fileBadMcs>");
            System.exit(3);
            return;
        }

        // get a new store
        AlbiStore store = AlbiStoreFactory.getInstance().createStore();

        // load top event
        File fileEqu = new File(args[0]);
        if ( ! MainUtility.loadFile(store, AlbiStore.Format.ARALIA, fileEqu) ) {
            // on error stop
            System.exit(1);
            return;
        }
        
        // get top node
        Node root = (Node)store.getVariable(args[1]);
        if ( root == null ) {
            System.err.println("No root '"+args[1]+"' in current store.");
            System.exit(1);
            return;
        }

        // MCS simulator -- reader
        {
        // Cast to the store classes because the simulation calls are on Store and Node.
        SimulMCS simul = new SimulMCS((Store)(store.getStore()),root);
        McsReader readerMCS = new McsReader(simul, store);
        try {
            // simulate MCSs with top event value
            readerMCS.readCuts(new File(args[2]), null);
        }
        catch (IOException e) {
            e.printStackTrace();
            System.exit(1);
        }

        // write results after simulation on MCSs
        if ( simul._goodCuts.size() > 0 )
            simul._goodCuts.writeMcs(new File(args[3]));
        if ( simul._badCuts.size() > 0 )
            simul._badCuts.writeMcs(new File(args[4]));
        }
    }

    /**
     * Sorts each cut by simulation: the cut's events are set true, and the cut is good when the
     * root then evaluates to 1, bad otherwise.
     */
    static class SimulMCS implements McsUser {

        Store _store;

        Node _root;

        boolean _header;

        CutSet _badCuts;

        CutSet _goodCuts;

        SimulMCS(Store store, Node root) {
            _store = store;
            _root = root;
        }

        /**
         * Simulation data is allocated here, so cuts can only be played after beginSet; both
         * output sets are opened alongside.
         */
        public void beginSet() throws IOException {
            // Allocate data for simulation
            _store.simulInitialisation();
            // Initialize bad cuts
            _badCuts = new CutSet();
            _badCuts.beginSet();
            // Initialize good cuts
            _goodCuts = new CutSet();
            _goodCuts.beginSet();
            // no current top
            _header = false;
        }

        public void setTop(String top) { _badCuts.setTop(top); _goodCuts.setTop(top); }

        public void addCut(Cut cut) throws IOException {
            // set cut's leaves to true, the negated ones (-d) stay false
            int i = 0;
            for ( Node evt : cut.getEvents() ) {
                // Each event is raised and its parents recomputed before the next one, so the root
                // sees all events of the cut together.
                evt.setSimulValue( cut.isNegative(i++) ? Node.SIMUL_FALSE : Node.SIMUL_TRUE );
                evt.simulUpdateParents();
            }
            // root not true: bad cut
            if ( _root.getSimulValue() != Node.SIMUL_TRUE )
                _badCuts.addCut(cut);
            // root true: good cut
            else
                _goodCuts.addCut(cut);
            // set cut's leaves to false 
            for ( Node evt : cut.getEvents() ) {
                // Events go back to 0 so one cut's values do not carry into the test of the next
                // cut.
                evt.setSimulValue( Node.SIMUL_FALSE );
                evt.simulUpdateParents();
            }
        }

        public void endSet() throws IOException {
            _badCuts.endSet();
            _goodCuts.endSet();
        }

    }

}
