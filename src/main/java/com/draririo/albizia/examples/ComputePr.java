/*
 * Loads an ARALIA model file, turns a selector argument into a set of variable names, builds a BDD
 * over them, computes the PR magnitude of each selected system at each requested time and writes
 * the results as XML. main checks the arguments in order; on any rejected argument it leaves the
 * labelled block, prints the usage text and exits with status 1. The results are written by
 * displayResult, which hands the compute object a callback handler. That handler builds its tags
 * and attributes across several callbacks, so it depends on the order in which they arrive.
 * Elapsed wall-clock time is printed after the run.
 */
package com.draririo.albizia.examples;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiBDD;
import com.draririo.albizia.api.AlbiBDDManager;
import com.draririo.albizia.api.AlbiComputeFactory;
import com.draririo.albizia.api.AlbiComputePr;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiResultHandler;
import com.draririo.albizia.api.AlbiResultMagn;
import com.draririo.albizia.api.AlbiStopComputeException;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.api.AlbiStoreFactory;
import com.draririo.albizia.store.Selector;
import com.draririo.albizia.util.XMLEscape;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ComputePr
{
    public static void main (String[] args)
    {
        // Each branch that rejects an argument either exits or breaks out of this block, so
        // control reaching the usage message below means the input was rejected.
        usage:
        {
            // A file, a selector and one more argument are required; that third argument may be
            // --output instead of a time.
            if (args.length >= 3)
            {
                File file  = new File(args[0]);
                if (file.exists() && file.isFile())
                {
                    AlbiStore store = AlbiStoreFactory.getInstance().createStore();
                    if (MainUtility.loadFile(store, AlbiStore.Format.ARALIA, file))
                    {
                        // A null result marks a selector that could not be parsed; the run then
                        // falls through to the usage text and status 1.
                        Set<String> vars = Selector.parseSelector(store, args[1]);
                        if (vars == null)
                        {
                            System.err.println("<select> must be a valid selector : " + args[1]);
                        }
                        else
                        {
                            // pos indexes the first argument after the selector and moves past
                            // --output and its path, so the time loop starts at the first time
                            // value; for example "m.txt sel --output r.xml 10 20" gives pos 4 and
                            // the times 10 and 20.
                            int pos = 2;
                            OutputStream output = System.out;
                            if (args[pos].equals("--output"))
                            {
                                // If the output file cannot be opened, its stack trace is printed
                                // and the usage path ends the run with status 1.
                                try
                                {
                                    output = new FileOutputStream(args[pos+1]);
                                    pos    = pos + 2;
                                }
                                catch (IOException exc)
                                {
                                    exc.printStackTrace();
                                    break usage;
                                }
                            }
                            // The TreeSet keeps the times sorted ascending and drops duplicates,
                            // so the arguments "20 10 10" become {10.0, 20.0}.
                            Set<Double> times = new TreeSet<Double>();
                            // i is declared outside the try so the catch can name the argument
                            // that failed to parse.
                            int i = pos;
                            try
                            {
                                for (; i < args.length; i++)
                                {
                                    times.add(Double.parseDouble(args[i]));
                                }
                            }
                            catch(NumberFormatException exc)
                            {
                                System.err.println("<time> must be a double floating number : " + args[i]);
                                break usage;
                            }
                            // The timing covers BDD construction, the probability computation and
                            // the writing of results, but not the file loading.
                            Date beginDate = new Date();
                            AlbiBDD bdd = AlbiBDDManager.getDefaultBDDManager().createBDD(store);
                            try
                            {
                                // The BDD is built for the selected variables before the compute
                                // object is created from it.
                                bdd.computeBDD(vars);
                                AlbiComputePr compute = AlbiComputeFactory.getInstance().createComputePr(store, bdd);
                                // Only the PR magnitude is requested; the handler writes that
                                // magnitude's string as the type attribute of each measure.
                                compute.addMagnitudes(AlbiComputePr.PrMagnitude.PR);
                                compute.setSystems(vars);
                                compute.setTimes(times);
                                NumberFormat nf = new DecimalFormat("0.###E0");
                                nf.setMaximumFractionDigits(10);
                                nf.setGroupingUsed(false);
                                try
                                {
                                    // An IOException from computing or writing is reported and the
                                    // run still goes on to the timing line.
                                    compute.run();
                                    displayResult(output, nf, compute);
                                }
                                catch (IOException exc)
                                {
                                    exc.printStackTrace();
                                }
                            }
                            catch (AlbiStopComputeException exc)
                            {
                                // A stop raised either while building the BDD or during
                                // compute.run is caught here, because the inner try only catches
                                // IOException.
                                System.out.println("Stop compute");
                            }
                            Date endDate = new Date();
                            double second = (endDate.getTime() - beginDate.getTime()) / (double) 1000;
                            System.out.println("Compute time : " + second);
                            // Status 0 is returned whenever the arguments were accepted, even
                            // after a stopped computation or a write error.
                            System.exit(0);
                        }
                    }
                    else
                    {
                        // Status 2 reports a file that exists but could not be loaded.
                        System.exit(2);
                    }
                }
                else
                {
                    System.err.println("< file> must be exist : " + args[0]);
                }
            }
        }
        // Reached only when an argument was rejected; the jar name shown is Resources.NAME in
        // lower case.
        System.err.println("Usage :\n"
                                   + "java -classpath "+Resources.NAME.toLowerCase()+".jar "
                                   + ComputePr.class.getName()
                                   + " <file-input> <selector> <time>+\n"
                                   + "  with < file>   : file in aralia format\n"
                                   + "       <select> : variables selector\n"
                                   + "       <time>   : compute at time\n"
                          );
        System.exit(1);
    }

    /**
     * Streams the results as XML through an anonymous handler. compute.displayResult is given that
     * handler and the element names Magnitude and System, and it drives the callbacks. The writer
     * is flushed in endDocument but never closed.
     */
    private static void displayResult(OutputStream stream, final NumberFormat nf, AlbiComputePr compute)
            throws IOException
    {
        // The bytes are in the encoding declared below (UTF-8, the XML default, when none is).
        String charName = System.getProperty(Resources.PROP_ENCODING, "UTF-8");
        // An unknown charset name makes this constructor throw UnsupportedEncodingException, an
        // IOException, before anything is written.
        final OutputStreamWriter out = new OutputStreamWriter(stream, charName.isEmpty() ? "UTF-8" : charName);
        AlbiResultHandler resultHandler = new AlbiResultHandler()
        {
            // Holds the parameter of the latest Magnitude element; each System element writes it
            // as its type attribute, so a System arriving before any Magnitude would fail on the
            // null.
            Object _magnitude = null;

            @Override
            public boolean withDisplay(Displayable dsp)
            {
                // Only MEAN is enabled, so each point gets value and mean attributes and no min,
                // max or sum.
                switch(dsp)
                {
                    case MIN   : return false;
                    case MAX   : return false;
                    case MEAN  : return true;
                    case SUM   : return false;
                    default    : return false;
                }
            }

            @Override
            public void startDocument() throws IOException
            {
                out.write("<?xml version='1.0'");
                String xmlEncoding = System.getProperty(Resources.PROP_ENCODING, "UTF-8");
                // An encoding property set to the empty string leaves the declaration without an
                // encoding attribute.
                if (xmlEncoding != null && xmlEncoding.length() > 0)
                {
                    out.write(" encoding='");
                    out.write(xmlEncoding);
                    out.write("'");
                }
                out.write("?>\n");
                out.write("<measures>\n");
            }

            @Override
            public void startElement(String element, Object param) throws IOException
            {
                // Element names other than Magnitude, System and Time are ignored.
                if (element.equals("Magnitude"))
                {
                    _magnitude = param;
                }
                else if (element.equals("System"))
                {
                    // Names are escaped because they are placed inside single-quoted attributes.
                    out.write("  <measure type='");
                    out.write(XMLEscape.toXML(_magnitude.toString()));
                    out.write("' system='");
                    out.write(XMLEscape.toXML(param.toString()));
                    out.write("'>\n");
                }
                else if (element.equals("Time"))
                {
                    // The point tag is left open: playValue adds attributes and the matching
                    // endElement closes it with />, so for each time these three calls must come
                    // in that order.
                    out.write("    <point time='");
                    out.write(param.toString());
                    out.write("'");
                }
            }

            @Override
            public void playValue(AlbiResultMagn result) throws IOException
            {
                // With only MEAN enabled this appends value and mean, both formatted by
                // Double.toString rather than by nf.
                out.write(" value='"); out.write(Double.toString(result.getValue())); out.write("'");
                if (withDisplay(Displayable.MIN))
                {
                    out.write(" min='"); out.write(Double.toString(result.getMinValue())); out.write("'");
                }
                if (withDisplay(Displayable.MEAN))
                {
                    out.write(" mean='"); out.write(Double.toString(result.getMeanValue())); out.write("'");
                }
                if (withDisplay(Displayable.MAX))
                {
                    out.write(" max='"); out.write(Double.toString(result.getMaxValue())); out.write("'");
                }
                if (withDisplay(Displayable.SUM))
                {
                    out.write(" sum='"); out.write(Double.toString(result.getSumValue())); out.write("'");
                }
            }

            @Override
            public void endElement(String element, Object param) throws IOException
            {
                // System and Time close their tags; Magnitude writes no tag of its own.
                if (element.equals("System"))
                {
                    out.write("  </measure>\n");
                }
                else if (element.equals("Time"))
                {
                    out.write("/>\n");
                }
            }

            @Override
            public void endDocument() throws IOException
            {
                // Flushes without closing, so the caller's stream, which may be System.out, stays
                // open.
                out.write("</measures>\n");
                out.flush();
            }
        };
        compute.displayResult(resultHandler, Arrays.asList(new String[]{"Magnitude","System"}));
    }

    /**
     * Writes one measure of type Pr per node from a flat result array, with one point per time in
     * the set's iteration order; result must hold at least nodes.size() * times.size() values.
     */
    @SuppressWarnings("unused")
    private static void displayResult(OutputStream stream, final NumberFormat nf,
                                         double[] result, Set<Double> times, List<AlbiNode> nodes)
            throws IOException
    {
        OutputStreamWriter out = new OutputStreamWriter(stream);
        out.write("<?xml version='1.0'");
        String xmlEncoding = System.getProperty(Resources.PROP_ENCODING, "UTF-8");
        if (xmlEncoding != null && xmlEncoding.length() > 0)
        {
            out.write(" encoding='");
            out.write(xmlEncoding);
            out.write("'");
        }
        out.write("?>\n");
        out.write("<measures>\n");
        // result is laid out node by node, one value per time
        int idxNode = 0;
        int nbrTime = times.size();
        for (AlbiNode node : nodes)
        {
            out.write("  <measure type='Pr' system='");
            out.write(XMLEscape.toXML(node.getName()));
            out.write("'>\n");
            int idxTime = 0;
            for (Double d : times)
            {
                double time = d.doubleValue();
                out.write("    <point time='");
                out.write(Double.toString(time));
                out.write("' value='");
                // Example: with 3 times, the second time of the third node (idxNode 2, idxTime 1)
                // reads result[2*3+1], that is result[7].
                out.write(Double.toString(result[(idxNode*nbrTime)+idxTime]));
                out.write("'/>\n");
                idxTime++;
            }
            out.write("  </measure>\n");
            idxNode++;
        }
        out.write("</measures>\n");
        out.flush();
    }
}
