/*
 * Loads a model, reads a cut-set file into a CutSetMinPrimeV2 and writes the resulting set to a
 * new file. Each time the set reports a cut contained in another, StdErrLog prints the pair to
 * standard error under a heading printed once. The time spent reading the cuts into the set is
 * printed in milliseconds.
 */
package com.draririo.albizia.examples;

import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.api.AlbiStoreFactory;
import com.draririo.albizia.sop.Cut;
import com.draririo.albizia.sop.CutSetAbstract;
import com.draririo.albizia.sop.CutSetMinPrimeV2;
import com.draririo.albizia.sop.McsReader;

import java.io.File;
import java.io.IOException;

public class MCSMinimize
{
    public static void main (String[] args) throws IOException
    {
        // Exactly three arguments are needed: the model, the cut file and the output file;
        // anything else exits with status 3.
        if (args.length != 3)
        {
            System.err.println("Syntax error : java -classpath ... " + MCSMinimize.class.getName()
                    + " <fileEqu> <fileMcs> <fileMinMcs>");
            System.exit(3);
            return;
        }
        final AlbiStore  store = AlbiStoreFactory.getInstance().createStore();
        File fileEqu = new File(args[0]);
        if (!MainUtility.loadFile(store, AlbiStore.Format.ARALIA, fileEqu))
        {
            System.exit(1);
            return;
        }
        // The sorted leaves are requested before any cut is read; the returned collection is not
        // kept.
        store.getSortedLeaves();
        CutSetAbstract cuts = new CutSetMinPrimeV2();
        class StdErrLog implements CutSetAbstract.LogCounterexample
        {
            boolean _header = false;
            StdErrLog()
            {
            }
            @Override
            public void log(Cut cut, Cut min)
            {
                // _header makes the heading appear once, before the first reported pair only.
                if (! _header)
                {
                    _header = true;
                    System.err.println("products(notMinimizeCuts(top))=");
                }
                System.err.print("{");
                System.err.print(cut.toString());
                System.err.print("}  # include in ");
                System.err.print(min.toString());
                System.err.println();
            }
        }
        StdErrLog log = new StdErrLog();
        cuts.setLog(log);
        // The reader is built on the set after the log is attached, so the log is in place for
        // every cut read.
        final McsReader  reader = new McsReader(cuts, store);
        long begin = System.currentTimeMillis();
        reader.readCuts(new File(args[1]), null);
        System.out.println();
        System.out.println("Minimize : " + (System.currentTimeMillis()-begin));
        cuts.writeMcs(new File(args[2]));
    }
}
