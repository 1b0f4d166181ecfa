/*
 * Shared loader for the example mains. It opens the file as a character reader, passes it to
 * store.loadStream with a fresh error handler, and closes the reader. It then prints every
 * collected error or warning to stderr, even when the load succeeded.
 */
package com.draririo.albizia.examples;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiError;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiErrorParser;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.parser.Parser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.Reader;
import java.util.logging.Level;

/**
 * Static function usefull for main().
 */
public class MainUtility {

    /**
     * Load a store with a file.
     * @param store store
     * @param format format of input stream
     * @param file input data stream
     * @return true if load is ok
     */
    static public boolean loadFile(AlbiStore store, AlbiStore.Format format, File file) {
    	AlbiErrorHandler errorHandler = new AlbiErrorHandler();
    	boolean result = false;
    	Reader reader = null;
    	// load file in store
    	try {
            reader = new FileReader(file);
            Resources.LOGGER.fine("Lecture de '"+file.getPath()+"' .");
            result = store.loadStream(format, reader, file.getAbsolutePath(), errorHandler);
    	}
        catch ( FileNotFoundException fnf) {
            Resources.LOGGER.log(Level.WARNING, "Le fichier "+file.getPath()+" est introuvable.", fnf);
            // A missing file is recorded as a parse error with line -1, so the common loop below
            // reports it; result stays false.
            errorHandler.addError(new Parser.ParseException(fnf, file.getPath(), -1));
        }
    	finally {
            // The reader is null only when opening the file failed; a close failure is just logged
            // and does not change the returned result.
            if ( reader != null ) {
                try {
                    reader.close();
                }
                catch ( Exception e ) {
                    Resources.LOGGER.log(Level.FINE,"Exception during close stream",e);
                }
            }
    	}
        if ( ! result )
            System.err.println("Error during read file '"+file.getPath()+"'");
        // Each entry prints as "Error  :12:msg" or "Warning:12:msg"; errors that are not parser
        // errors show line -1.
        for ( AlbiError error : errorHandler )
            System.err.printf("%s:%d:%s\n", error.isWarning()?"Warning":"Error  ", (error instanceof AlbiErrorParser)?((AlbiErrorParser)error).getLine():-1, error.getMessag());
        return result;
    }

}
