/*
 * Loads an ARALIA equation file into a new store, then streams a cut file through McsReader into
 * an OrderMCS counter, and prints for each cut order how many cuts had that order, followed by the
 * total. OrderMCS is a histogram indexed by order that grows as cuts arrive; only its addCut does
 * any work. Wrong argument count exits with code 3, and a load or read failure exits with code 1.
 */
package com.draririo.albizia.examples;

import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.api.AlbiStoreFactory;
import com.draririo.albizia.sop.Cut;
import com.draririo.albizia.sop.McsReader;
import com.draririo.albizia.sop.McsUser;

import java.io.File;
import java.io.IOException;

public class MCSOrder {

    public static void main(String[] args) throws IOException {
        // check parameters
        if ( args.length != 2 ) {
            System.err.println("Syntax error : java -classpath ... "+MCSOrder.class.getName()+" <fileEqu> <fileMcs>");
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
        
        // MCS order counter -- reader
        OrderMCS orders = new OrderMCS();
        McsReader readerMCS = new McsReader(orders, store);
        try {
            // count MCSs by order
            readerMCS.readCuts(new File(args[1]), null);
        }
        catch (IOException e) {
            e.printStackTrace();
            System.exit(1);
        }

        // print results
        long total = 0;
        // Orders with a zero count are skipped, so only orders that were seen are printed; counts
        // {0,2,5} print "1\t2", "2\t5", then "total\t7".
        for ( int i=0 ; i<orders._orders.length ; i++ ) {
            long nbr = orders._orders[i];
            if ( nbr != 0 ) {
                System.out.println(""+i+"\t"+nbr);
                total += nbr;
            }
        }
        System.out.println("total\t"+total);
    }

    static class OrderMCS implements McsUser {
        long[] _orders = new long[16];

        public void beginSet() throws IOException { /* do nothing */ }
        public void setTop(String top) { /* do nothing */ }

        public void addCut(Cut cut) throws IOException {
            int order = cut.getOrder();
            // The new length is order plus the old length, so it always exceeds order and the
            // index below is valid; an order-20 cut on 16 slots grows the array to 36 slots.
            if ( order >= _orders.length ) {
                long[] tmp = new long[order+_orders.length];
                System.arraycopy(_orders, 0, tmp, 0, _orders.length);
                _orders = tmp;
            }
            _orders[order] += 1;
        }

        public void endSet() throws IOException { /* do nothing */ }

    }
}
