/*
 * Compares two cut-set files read against the same loaded model and writes, for each side, the
 * cuts the other side lacks. Both files are read into CutSets and walked together like a merge:
 * the smaller cut by compareTo goes to its own side, equal cuts are dropped from both, and once
 * one side runs out the rest of the other is kept. The result relies on each set being in
 * compareTo order.
 */
package com.draririo.albizia.examples;

import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.api.AlbiStoreFactory;
import com.draririo.albizia.sop.Cut;
import com.draririo.albizia.sop.CutSet;
import com.draririo.albizia.sop.McsReader;

import java.io.File;
import java.io.IOException;

public class MCSDiff
{
    public static void main (String[] args) throws IOException
    {
        // Exactly five arguments are needed: the model, two cut files and two output files;
        // anything else exits with status 3.
        if (args.length != 5)
        {
            System.err.println("Syntax error : java -classpath ... " + MCSDiff.class.getName()
                    + " <fileEqu> <fileMcs1> <fileMcs2> <fileAddMcs1> <fileAddMcs2>");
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
        CutSet cuts1 = new CutSet();
        McsReader reader = new McsReader(cuts1, store);
        reader.readCuts(new File(args[1]), null);
        CutSet cuts2 = new CutSet();
        reader = new McsReader(cuts2, store);
        reader.readCuts(new File(args[2]), null);
        // merge both sorted cut sets, keeping the cuts found on one side only
        CutSet add1 = new CutSet();
        CutSet add2 = new CutSet();
        add1.beginSet();
        // Both result sets are opened and given the top name r1 before any cut is added, and
        // closed with endSet before they are written.
        add1.setTop("r1");        add2.beginSet();
        add2.setTop("r1");
        int siz1 = cuts1.size();
        int siz2 = cuts2.size();
        int i1   = 0;
        int i2   = 0;
        while (i1 < siz1 || i2 < siz2)
        {
            if (i1 >= siz1)
            {
                add2.addCut(cuts2.getCut(i2));
                i2++;
                continue;
            }
            if (i2 >= siz2)
            {
                add1.addCut(cuts1.getCut(i1));
                i1++;
                continue;
            }
            Cut cut1 = cuts1.getCut(i1);
            Cut cut2 = cuts2.getCut(i2);
            // Example, if compareTo orders a < b < c < d: {a, b, d} against {b, c} puts a in add1,
            // drops b, puts c in add2, then puts d in add1 once the second set is exhausted.
            int diff = cut1.compareTo(cut2);
            if (diff < 0)
            {
                add1.addCut(cut1);
                i1++;
                continue;
            }
            if (diff > 0)
            {
                add2.addCut(cut2);
                i2++;
                continue;
            }
            // Equal cuts advance both indexes and go to neither output.
            i1++; i2++;
        }
        add1.endSet();
        add2.endSet();
        add1.writeMcs(new File(args[3]));
        add2.writeMcs(new File(args[4]));
    }
}
