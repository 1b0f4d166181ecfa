/*
 * Loads an ARALIA model, requires exactly one root variable, computes a variable ordering with the
 * indexing heuristic named on the command line, then writes the model followed by that ordering.
 * The model is saved first through store.saveStream. The same stream then receives one "indexing
 * name@rank;" line per leaf, in the store's sorted-leaf order, with ranks starting at 1. Output
 * goes to standard output or to a file. Loading, root and heuristic failures exit with statuses 2,
 * 3 and 4; rejected arguments and write errors print the usage text and exit with status 1.
 */
package com.draririo.albizia.examples;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.api.AlbiStoreFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;

public class Heuristics
{
    public static void main (String[] args)
    {
        usage:
        {
            // The input file and heuristic name are required; a third argument names the output
            // file.
            if (args.length >= 2)
            {
                AlbiStore  store  = AlbiStoreFactory.getInstance().createStore();
                AlbiNode   root   = null;
                File file = new File(args[0]);
                if (file.exists() && file.isFile())
                {
                    System.out.println("Loading... (" + file + ")");
                    Date beginDate = new Date();
                    if (MainUtility.loadFile(store, AlbiStore.Format.ARALIA, file))
                    {
                        // the root must be unique
                        for (AlbiNode var : store.getVariables().values())
                        {
                            if (!var.isRoot()) continue;
                            // On the second root found, root is cleared and the loop stops, so
                            // both zero roots and several roots end with null and status 3.
                            if (root != null)
                            {
                                root = null;
                                break;
                            }
                            root = var;
                        }
                        if (root == null)
                        {
                            System.err.println("Error define root");
                            System.exit(3);
                        }
                        else
                        {
                            // This loading time also includes the root search above.
                            double second = (new Date().getTime() - beginDate.getTime()) / (double) 1000;
                            System.out.println("Loading time : " + second);
                            AlbiStore.Indexing indexing = null;
                            try
                            {
                                // valueOf needs the exact, case-sensitive constant name such as
                                // DFS; any other text throws and exits with status 4.
                                indexing = AlbiStore.Indexing.valueOf(args[1]);
                            }
                            catch (Throwable th)
                            {
                                System.err.println("Error define Indexing: " + args[1]);
                                System.exit(4);
                                break usage;
                            }
                            System.out.println("Compute heuristic... ("+indexing+")");
                            beginDate = new Date();
                            // Only computeIndex runs between these two timestamps, so the printed
                            // heuristic time covers the indexing alone.
                            store.computeIndex(indexing);
                            second = (new Date().getTime() - beginDate.getTime()) / (double) 1000;
                            System.out.println("Heuristic time : " + second);
                            System.out.println("Root : "+root.getName());
                            OutputStream out = null;
                            try
                            {
                                if (args.length < 3)
                                {
                                    out = System.out;
                                }
                                else
                                {
                                    File file1 = new File(args[2]);
                                    // An existing path that is not a regular file, such as a
                                    // directory, is rejected; a missing file is created by
                                    // FileOutputStream.
                                    if (file1.exists() && !file1.isFile())
                                    {
                                        System.err.println("<output-file> must be exist : " + args[2]);
                                        break usage;
                                    }
                                    out = new FileOutputStream(file1);
                                }
                                AlbiErrorHandler hError = new AlbiErrorHandler();
                                String charName = System.getProperty(Resources.PROP_ENCODING, "UTF-8");
                                // The model is written before the writer below is created, so the
                                // indexing lines follow it on the same stream and in the same
                                // encoding.
                                store.saveStream(AlbiStore.Format.ARALIA, hError, out, charName);
                                Writer write = new OutputStreamWriter(out, charName);
                                // cpt gives ranks from 1: leaves sorted as x, y print "indexing
                                // x@1;" and then "indexing y@2;".
                                int cpt = 1;
                                for (AlbiNode var : store.getSortedLeaves())
                                {
                                    write.append("indexing "+var.getName()+"@"+(cpt++)+";\n");
                                }
                                write.flush();
                                // Closing the writer closes the output, standard output included,
                                // before the exit.
                                write.close();

                            }
                            catch (Exception ioe)
                            {
                                // Any failure while writing prints its stack trace and leads to
                                // the usage text and status 1.
                                ioe.printStackTrace();
                                break usage;
                            }
                            System.exit(0);
                        }
                    }
                    else
                    {
                        System.err.println("Error loading file");
                        System.exit(2);
                    }
                }
                else
                {
                    System.err.println("<input-file> must be exist : " + args[0]);
                }
            }
        }
        System.err.println("Usage :\n"
                                   + "java -classpath "+Resources.NAME.toLowerCase()+".jar "
                                   + Heuristics.class.getName()
                                   + " <input-file> <heuristic> [<output-file>]+\n"
                                   + "  with <input-file>  : input file in aralia format\n"
                                   + "       <heuristic>   : heuristic name (DFS, MIY90a, MIY90b, FFK88, BBR97)\n"
                                   + "     <output-file> : input file in CeciliaBDD format with indexing"
                          );
        System.exit(1);
    }
}
