/*
 * Checks a second cut-set file against a first, using a single CutSetMinHash for both reads. The
 * first file is read without minimization. The second is then read into the same set with
 * minimization on, and each cut reported as contained in another is printed to standard output.
 * The set is then written to the output file. The read and verify phases are timed separately, in
 * milliseconds.
 */
package com.draririo.albizia.examples;

import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.api.AlbiStoreFactory;
import com.draririo.albizia.sop.Cut;
import com.draririo.albizia.sop.CutSetAbstract;
import com.draririo.albizia.sop.CutSetMinHash;
import com.draririo.albizia.sop.McsReader;

import java.io.File;
import java.io.IOException;

public class MCSMinimizeVerify
{
    public static void main (String[] args) throws IOException
    {
        // Exactly four arguments are needed: the model, the initial cuts, the cuts to test and the
        // output file; anything else exits with status 3.
        if (args.length != 4)
        {
            System.err.println("Syntax error : java -classpath ... " + MCSMinimizeVerify.class.getName()
                    + " <fileEqu> <fileMcsInit> <fileMcsTest> <fileMinMcs>");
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
        store.getSortedLeaves();
        CutSetMinHash cuts = new CutSetMinHash();
        // lecture sans minimisation
        cuts.setWithoutMinimize(true);
        McsReader reader = new McsReader(cuts, store);
        long begin = System.currentTimeMillis();
        reader.readCuts(new File(args[1]), null);
        System.out.println("Read : " + (System.currentTimeMillis()-begin));
        class StdOutLog implements CutSetAbstract.LogCounterexample
        {
            boolean _header = false;
            StdOutLog()
            {
            }
            @Override
            public void log(Cut cut, Cut min)
            {
                if (! _header)
                {
                    _header = true;
                    System.out.println("products(notMinimizeCuts(top))=");
                }
                System.out.print("{");
                System.out.print(cut.toString());
                System.out.print("}  # include in ");
                System.out.print(min.toString());
                System.out.println();
            }
        }
        StdOutLog log = new StdOutLog();
        // The log is attached only after the first read, so only cuts arriving from the second
        // file can be reported through it.
        cuts.setLog(log);
        // comparer au second
        cuts.setWithoutMinimize(false);
        // setIgnoreBeginSet is turned on only for the second read, which goes into the same set as
        // the first.
        cuts.setIgnoreBeginSet(true);
        reader = new McsReader(cuts, store);
        begin = System.currentTimeMillis();
        reader.readCuts(new File(args[2]), null);
        System.out.println();
        System.out.println("Verify : " + (System.currentTimeMillis()-begin));
        // sauver le fichier
        cuts.writeMcs(new File(args[3]));
    }
}
