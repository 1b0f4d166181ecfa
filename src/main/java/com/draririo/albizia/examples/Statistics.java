/*
 * Loads an ARALIA file and collects every variable that reports itself as a root. For each root it
 * walks the descendants and prints one row with the gate and leaf counts, the AND, OR, NOT and
 * ATLEAST counts, and the number of distinct node types met. Counting depends on the store-wide
 * node flag: it is reset to 0 before each root and set to 1 on a node's first visit, so a shared
 * subtree counts once per root. Exit codes are 0 on success, 2 on load error, 3 when there is no
 * root, and 1 after the usage message.
 */
package com.draririo.albizia.examples;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.api.AlbiStoreFactory;
import com.draririo.albizia.store.Node;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Load ALBIZIA store and print statistics of root herarchy.
 */
public class Statistics {

    /**
     * Main function, load ALBIZIA store and print statistics.
     * @param args command line parameters
     */
    public static void main(String[] args) {
        // Without an argument, or when the path is not an existing regular file, control falls
        // through to the usage message and exit code 1.
        if ( args.length >= 1 ) {
            // get a new store
            AlbiStore store = AlbiStoreFactory.getInstance().createStore();
            // roots array
            Collection<AlbiNode> roots = new ArrayList<AlbiNode>();
            // load input file
            File file = new File(args[0]);
            if ( file.exists() && file.isFile() ) {
                System.out.println("Loading... (" + file + ")");
                Date beginDate = new Date();

                if ( ! MainUtility.loadFile(store, AlbiStore.Format.ARALIA, file) ) {
                    System.err.println("Error loading file");
                    System.exit(2);
                }
                else {
                    // define roots
                    for ( AlbiNode var : store.getVariables().values() )
                        if ( var.isRoot() )
                            roots.add(var);
                    if ( roots.isEmpty() ) {
                        System.err.println("Error define root");
                        System.exit(3);
                    }
                    else {
                        // Print statistics
                        double second = (new Date().getTime() - beginDate.getTime()) / 1000.0;
                        // The elapsed seconds cover both loadFile and root collection, since
                        // beginDate is taken before the load.
                        System.out.println("Loading time : " + second);
                        System.out.println("Root number: " + roots.size());
                        // ATLEAST counts go under the KoN column, and Typ is stats.size(), the
                        // number of distinct node types counted for that root.
                        System.out.println("Root\tgates\tleaves\t'&'\t'|'\t'-'\tKoN\tTyp");
                        // The flag is cleared for every root, so a node reachable from two roots
                        // appears in both rows.
                        for ( AlbiNode root : roots ) {
                            // define flag to 0
                            store.setFlag(0);
                            // allocate table of counter
                            final Map<AlbiNode.Type, Cpt> stats = new HashMap<AlbiNode.Type, Cpt>();
                            final Cpt gates = new Cpt();
                            final Cpt leaves = new Cpt();
                            // Define function travel
                            Node.FunctionTravelNode travelFct = new Node.FunctionTravelNode() {
                                // A node already flagged returns false and is not counted again;
                                // otherwise it is marked, counted under its type, and true is
                                // returned.
                                public boolean onGo(Node node, Object userData) {
                                    if ( node.getFlag() != 0 )
                                        return false;
                                    node.setFlag(1); // mark as visited
                                    Cpt cpt = stats.get(node.getType());
                                    if ( cpt == null ) {
                                        cpt = new Cpt();
                                        stats.put(node.getType(), cpt);
                                    }
                                    cpt._cpt++;
                                    // Only VAR nodes feed the gate and leaf columns, split by
                                    // isLeaf; nodes of other types count only in the per-type
                                    // table.
                                    if ( node.getType() == AlbiNode.Type.VAR ) {
                                        if ( node.isLeaf() )
                                            leaves._cpt++;
                                        else
                                            gates._cpt++;
                                    }
                                    return true;
                                }
                            };
                            ((Node)root).travelToChildren(travelFct, stats);
                            // Print statistics
                            System.out.printf("%s\t%d\t%d\t%d\t%d\t%d\t%d\t%d\n", root.getName(), gates._cpt, leaves._cpt, getStat(stats, AlbiNode.Type.AND), getStat(stats, AlbiNode.Type.OR), getStat(stats, AlbiNode.Type.NOT), getStat(stats, AlbiNode.Type.ATLEAST), stats.size());
                        }
                        // Exiting here after the last root keeps the usage text below from
                        // printing on success.
                        System.exit(0);
                    }
                }
            }
            else
                System.err.println("<input-file> must be exist : "+args[0]);
        }
        // help
        System.err.println("Usage :\njava -classpath " + Resources.NAME.toLowerCase() + ".jar " + Statistics.class.getName() + " <input-file>\n  with <input-file>  : input file in aralia format");
        System.exit(1);
    }

    /**
     * Get statistics of node's type.
     * @param stats table of counter
     * @param type type researched
     * @return type value
     */
    private static int getStat(Map<AlbiNode.Type, Cpt> stats, AlbiNode.Type type) {
        // A type never met during the walk has no counter and reads as 0.
        Cpt cpt = stats.get(type);
        if ( cpt == null )
            return 0;
        return cpt._cpt;
    }

    /**
     * Structure for statistics counter.
     */
    static class Cpt  {
        /**
        * Counter value.
         */
        int _cpt;
    }
}
