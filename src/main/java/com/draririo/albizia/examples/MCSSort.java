/*
 * Loads the ARALIA equation file, reads the cut file through McsReader into a CutSet, and writes
 * the collected set with writeMcs. If a limit argument is given, cuts whose order is above it are
 * dropped while the file is being read.
 */
package com.draririo.albizia.examples;

import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.api.AlbiStoreFactory;
import com.draririo.albizia.sop.Cut;
import com.draririo.albizia.sop.CutSet;
import com.draririo.albizia.sop.McsReader;

import java.io.File;
import java.io.IOException;

/**
 * MCS sort, fusion and truncate.
 */
public class MCSSort {

    public static void main(String[] args) throws IOException {
        if ( args.length < 3 ) {
            System.err.println("Syntax error : java -classpath ... "+MCSSort.class.getName()+" <fileEqu> <fileMcs> <fileSortMcs> [<limit>]");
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
        
        // Read and Write MCSs
        CutSet cuts = new CutSet();
        // The limit applies only with exactly four arguments, so extra arguments mean no limit; a
        // non-numeric limit makes Integer.parseInt throw NumberFormatException out of main.
        if ( args.length == 4 ) {
            // Read with limit
            final int truncated = Integer.parseInt(args[3]);
            // Overriding addCut filters each cut as the reader delivers it, so rejected cuts never
            // enter the set; with limit 2, an order-3 cut is dropped and an order-2 cut is kept.
            class CutSetTruncated extends CutSet {
                int _truncated;
                public CutSetTruncated(int truncated) { _truncated = truncated; }
                public void addCut(Cut cut) {
                    if ( cut.getOrder() > _truncated )
                        return;
                    super.addCut(cut);
                }
            }
            cuts = new CutSetTruncated(truncated); 
        }
        McsReader reader = new McsReader(cuts, store);
        reader.readCuts(new File(args[1]), null);
        cuts.writeMcs(new File(args[2]));
    }
}
