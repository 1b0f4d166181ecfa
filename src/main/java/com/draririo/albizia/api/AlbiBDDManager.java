/*
 * Creates BDD managers and wraps the diagrams they produce. createBDD and createZBDD build a
 * handler, optionally wrap it for statistics, and wrap it again for tracing; each trace wrapper
 * prints a replayable creation statement and registers its name with TraceManager.
 */
package com.draririo.albizia.api;

import com.draririo.albizia.Resources;
import com.draririo.albizia.bdd.BDDHandler;
import com.draririo.albizia.bdd.BDDHandlerStatistics;
import com.draririo.albizia.bdd.BDDManager;
import com.draririo.albizia.bdd.ZBDDHandler;
import com.draririo.albizia.bdd.ZBDDHandlerStatistics;
import com.draririo.albizia.trace.TraceBDD;
import com.draririo.albizia.trace.TraceManager;
import com.draririo.albizia.trace.TraceZBDD;

import java.io.File;
import java.io.PrintStream;
import java.util.Properties;

public abstract class AlbiBDDManager
{
  
  /**
   * This default instance is shared process-wide and is set on the first call to
   * getDefaultBDDManager.
   */
  private static AlbiBDDManager _instance;
  
  
  /**
   * Each call returns a new, independent manager; it is never the shared default.
   */
  public static AlbiBDDManager createBDDManager()
  {
    return new BDDManager();
  }
  
  public static AlbiBDDManager getDefaultBDDManager()
  {
    if (_instance == null)
      _instance = new BDDManager();
    return _instance;
  }
  
  
  public abstract void loadProperties(File propFile);
  
  public abstract void setProperties(Properties properties);
  
  
  public abstract void clear();
 
  public AlbiBDD createBDD(AlbiStore store)
  {
    AlbiBDD result = new BDDHandler(store, this);
    // Boolean.getBoolean reads a system property and is true only when that property equals "true"
    // ignoring case, so an unset property leaves the plain handler.
    if (Boolean.getBoolean(Resources.PROP_ALBI_STATISTICS))
      result = new BDDHandlerStatistics(result);
      
    // The trace wrapper is applied last and is therefore outermost, so traced calls pass through
    // it before any statistics wrapper.
    if (TraceManager.getInstance().withTrace())
    {
      TraceManager traceMng = TraceManager.getInstance();
      String nameBDD = traceMng.createName("bdd");
      PrintStream traceStream = traceMng.getStream();
      TraceBDD traceBDD = new TraceBDD(result, nameBDD, traceStream, traceMng.getDefaultStack());
      String nameStore = traceMng.getNameOf(store);
      // Prints a Java statement such as "  AlbiBDD bdd1 =
      // AlbiBDDManager.getDefaultBDDManager().createBDD(store1);" so the trace reads as code; it
      // names the default manager even when this method runs on another instance.
      traceStream.println("  " + AlbiBDD.class.getSimpleName() + " " + nameBDD + " = "
        + AlbiBDDManager.class.getSimpleName() + ".getDefaultBDDManager()"
        + ".createBDD(" + nameStore + ");");
      // Registering the wrapper under its name lets later trace output, such as the compute
      // factory's, refer to this BDD by the same name.
      traceMng.putNameOf(traceBDD, nameBDD);
      result = traceBDD;
    }
    
    return result;
  }

  /**
   * Follows the same wrapping order as createBDD, with the ZBDD handler, statistics and trace
   * classes.
   */
  public AlbiZBDD createZBDD(AlbiStore store)
  {
    AlbiZBDD result = new ZBDDHandler(store, this);
    if (Boolean.getBoolean(Resources.PROP_ALBI_STATISTICS))
      result = new ZBDDHandlerStatistics(result);
    
    if (TraceManager.getInstance().withTrace())
    {
      TraceManager traceMng = TraceManager.getInstance();
      String nameBDD = traceMng.createName("bdd");
      PrintStream traceStream = traceMng.getStream();
      TraceZBDD traceBDD = new TraceZBDD(result, nameBDD, traceStream, traceMng.getDefaultStack());
      String nameStore = traceMng.getNameOf(store);
      traceStream.println("  " + AlbiZBDD.class.getSimpleName() + " " + nameBDD + " = "
        + AlbiBDDManager.class.getSimpleName() + ".getDefaultBDDManager()"
        + ".createZBDD(" + nameStore + ");");
      traceMng.putNameOf(traceBDD, nameBDD);
      result = traceBDD;
    }
    
    return result;
  }
  
}
