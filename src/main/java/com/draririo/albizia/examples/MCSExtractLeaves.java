/*
 * Reads one cut-set file and prints each event name it mentions, sorted and once only, as a line
 * "name := ;". McsExtract replaces the step that adds an event to a cut with one that only records
 * the event's name. DoNothing discards the cuts themselves, so the names are all that is kept. The
 * store is created empty, and no model file is loaded.
 */
package com.draririo.albizia.examples;

import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.api.AlbiStoreFactory;
import com.draririo.albizia.sop.Cut;
import com.draririo.albizia.sop.McsReader;
import com.draririo.albizia.sop.McsUser;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class MCSExtractLeaves
{
    public static void main (String[] args) throws IOException
    {
        if (args.length != 1)
        {
            System.err.println("Syntax error : java -classpath ... " + MCSExtractLeaves.class.getName() + " <fileMcs>");
            System.exit(3);
            return;
        }
        final AlbiStore  store = AlbiStoreFactory.getInstance().createStore();
        McsExtract        readerMCS = new McsExtract(store);
        try
        {
            // A read failure prints its stack trace and exits with status 1.
            readerMCS.readCuts(new File(args[0]), null);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            System.exit(1);
        }
        // The HashSet has already merged repeated names and the TreeSet sorts them: ids b, a, b
        // print "a := ;" and then "b := ;".
        TreeSet<String> dict = new TreeSet<String>(readerMCS._dictionary);
        for (String evt : dict)
        {
            System.out.print(evt);
            System.out.println(" := ;");
        }
    }

    static class McsExtract extends McsReader
    {
        Set<String> _dictionary = new HashSet<String>();
        public McsExtract(AlbiStore store)
        {
            super(new DoNothing(), store);
        }

        /**
         * Both overloads are overridden so names are collected whichever one the reader calls.
         */
        @Override
        protected void addEvtToCut(Cut cut, String id, Locator loc) throws SAXException
        {
            _dictionary.add(id);
        }

        @Override
        protected void addEvtToCut(Cut cut, String id) throws IOException
        {
            _dictionary.add(id);
        }
    }

    static class DoNothing implements McsUser
    {
        @Override
        public void beginSet() throws IOException { }
        @Override
        public void setTop(String top) {}
        @Override
        public void addCut(Cut cut) throws IOException { }
        @Override
        public void endSet() throws IOException { }
    }
}
