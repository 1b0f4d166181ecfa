/*
 * Loads an ARALIA model, picks the variable named on the command line and writes the part of the
 * model below it to standard output or to a file. The dump runs in a fixed order: the chosen node,
 * then each non-leaf descendant, then each leaf, and finally the parameters whose flag is 1.
 * store.setFlag(0) is called before these passes. The leaf pass sets flag 1 on each leaf's
 * distribution, so the parameter pass depends on the passes before it. A load failure exits with
 * status 2 and an unknown root with status 3; rejected arguments and dump errors print the usage
 * text and exit with status 1.
 */
package com.draririo.albizia.examples;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiParameter;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.api.AlbiStoreFactory;
import com.draririo.albizia.store.Node;
import com.draririo.albizia.store.Parameter;
import com.draririo.albizia.store.Store;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

public class Extract
{
    public static void main (String[] args)
    {
        usage:
        {
            // The input file and root name are required; a third argument names the output file.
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
                        // Loading time in seconds is the millisecond difference divided by 1000;
                        // for example 1500 ms prints 1.5.
                        double second = (new Date().getTime() - beginDate.getTime()) / (double) 1000;
                        System.out.println("Loading time : " + second);
                        root   = store.getVariable(args[1]);
                        if (root == null)
                        {
                            System.err.println("Error define root: " + args[1]);
                            System.exit(3);
                        }
                        else
                        {
                            // DUMP
                            store.setFlag(0);
                            // Descendants are collected through the Store and Node implementation
                            // classes, so the store from the factory must be a Store and the root
                            // a Node, or these casts throw ClassCastException.
                            Collection<Node> vars = ((Store) store).getExploreDescendants(Collections.singleton((Node) root));
                            OutputStream out = null;
                            try
                            {
                                // Without a third argument the dump goes to standard output.
                                if (args.length < 3)
                                {
                                    out = System.out;
                                }
                                else
                                {
                                    File file1 = new File(args[2]);
                                    // An existing path that is not a regular file, such as a
                                    // directory, is rejected; a path that does not exist yet is
                                    // created by FileOutputStream.
                                    if (file1.exists() && !file1.isFile())
                                    {
                                        System.err.println("<output-file> must be exist : " + args[2]);
                                        break usage;
                                    }
                                    out = new FileOutputStream(file1);
                                }
                                String charName = System.getProperty(Resources.PROP_ENCODING, "UTF-8");
                                // The encoding comes from the same property the other tools read,
                                // UTF-8 by default; an unknown name throws and lands in the catch
                                // below.
                                Writer write = new OutputStreamWriter(out, charName);
                                ((Node)root).printDAG(write);
                                // on dump d'abord ceux qui ne sont pas des feuilles
                                for (Node var : vars)
                                {
                                    if (var.isLeaf()) continue;
                                    var.printDAG(write);
                                }
                                // on dump les feuilles et les distribution qu'ils utilisent
                                for (Node var : vars)
                                {
                                    if (!var.isLeaf()) continue;
                                    var.printDAG(write);
                                    if (var.getDistribution() != null)
                                    {
                                        // Marking the distribution here is what lets the parameter
                                        // pass below pick it up.
                                        var.getDistribution().setFlag(1, true);
                                    }
                                }
                                // on dump diverse parametes si besoins
                                for(AlbiParameter param : store.getParameters().values())
                                {
                                    // Only parameters whose flag is exactly 1 are printed.
                                    if (param.getFlag() != 1) continue;
                                    ((Parameter)param).printDAG(write, false);
                                }
                                // Closing the writer also closes the underlying stream, System.out
                                // included when no file was given; the run exits right after.
                                write.flush();
                                write.close();
                            }
                            catch (Exception ioe)
                            {
                                // Any failure during the dump prints its stack trace and leads to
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
                                   + Extract.class.getName()
                                   + " <input-file> <heuristic> [<output-file>]\n"
                                   + "  with <input-file>  : input file in aralia format\n"
                                   + "       <root-name>   : ame of the topEvent\n"
                                   + "     <output-file> : output file in Albizia format"
                          );
        System.exit(1);
    }
}
