/*
 * A singleton factory for the probability, scale and importance computations over a store and a
 * BDD. Each method creates the compute, wraps it in a tracing proxy when tracing is on, and then
 * passes in the factory's current controller. Because of this, setControlCompute must be called
 * before creating a compute for the controller to apply.
 */
package com.draririo.albizia.api;

import com.draririo.albizia.compute.ComputeIF;
import com.draririo.albizia.compute.ComputePr;
import com.draririo.albizia.compute.ComputeScale;
import com.draririo.albizia.trace.TraceComputeIF;
import com.draririo.albizia.trace.TraceComputePr;
import com.draririo.albizia.trace.TraceComputeScale;
import com.draririo.albizia.trace.TraceManager;

import java.io.PrintStream;

public final class AlbiComputeFactory
{   
  /**
   * The private constructor, together with the eagerly created instance, means getInstance is the
   * only way to obtain the factory.
   */
  private AlbiComputeFactory()
  { 
  }
  
  
  private static AlbiComputeFactory _instance = new AlbiComputeFactory();
  
  public static AlbiComputeFactory getInstance()
  {
    return _instance;
  }
  
  
  /**
   * This field is null until setControlCompute is called, and it is passed to every compute
   * created afterwards; computes created earlier keep whatever value they got at creation.
   */
  AlbiControlCompute _ctrlCompute;
  
  public void setControlCompute(AlbiControlCompute ctrl)
  {
    _ctrlCompute = ctrl;
  }
  
  public AlbiComputePr createComputePr(AlbiStore store, AlbiBDD bdd)
  {
    AlbiComputePr result = new ComputePr(store, bdd);
    if (TraceManager.getInstance().withTrace())
    {
      TraceManager traceMng = TraceManager.getInstance();
      String nameCompute = traceMng.createName("computePr");
      PrintStream traceStream = traceMng.getStream();
      TraceComputePr traceCompute = new TraceComputePr(result, nameCompute, traceStream, traceMng.getDefaultStack());
      String nameStore = traceMng.getNameOf(store);
      // The BDD name resolves when the BDD was registered with putNameOf, as AlbiBDDManager does
      // when it creates a traced BDD; this lets the printed statement refer to it.
      String nameBDD = traceMng.getNameOf(bdd);
      // Prints a replayable Java statement, for example "  AlbiComputePr computePr1 =
      // AlbiComputeFactory.getInstance().createComputePr(store1,bdd1);".
      traceStream.println("  " + AlbiComputePr.class.getSimpleName() + " " + nameCompute + " = "
        + AlbiComputeFactory.class.getSimpleName() + ".getInstance()"
        + ".createComputePr(" + nameStore + "," + nameBDD + ");");
      traceMng.putNameOf(traceCompute, nameCompute);
      result = traceCompute;
    }
    // Set on the outermost object, which is the trace wrapper when tracing is on, after wrapping
    // is complete.
    result.setControlCompute(_ctrlCompute);
    return result;
  }
  
  /**
   * Follows the same steps as createComputePr, using the scale classes and the "computeScale" name
   * prefix.
   */
  public AlbiComputeScale createComputeScale(AlbiStore store, AlbiBDD bdd)
  {
    AlbiComputeScale result = new ComputeScale(store, bdd);
    if (TraceManager.getInstance().withTrace())
    {
      TraceManager traceMng = TraceManager.getInstance();
      String nameCompute = traceMng.createName("computeScale");
      PrintStream traceStream = traceMng.getStream();
      TraceComputeScale traceCompute = new TraceComputeScale(result, nameCompute, traceStream, traceMng.getDefaultStack());
      String nameStore = traceMng.getNameOf(store);
      String nameBDD = traceMng.getNameOf(bdd);
      traceStream.println("  " + AlbiComputeScale.class.getSimpleName() + " " + nameCompute + " = "
        + AlbiComputeFactory.class.getSimpleName() + ".getInstance()"
        + ".createComputeScale(" + nameStore + "," + nameBDD + ");");
      traceMng.putNameOf(traceCompute, nameCompute);
      result = traceCompute;
    }
    result.setControlCompute(_ctrlCompute);
    return result;
  }
  
  /**
   * Follows the same steps, using the importance classes and the "computeIF" name prefix.
   */
  public AlbiComputeIF createComputeIF(AlbiStore store, AlbiBDD bdd)
  {
    AlbiComputeIF result = new ComputeIF(store, bdd);
    if (TraceManager.getInstance().withTrace())
    {
      TraceManager traceMng = TraceManager.getInstance();
      String nameCompute = traceMng.createName("computeIF");
      PrintStream traceStream = traceMng.getStream();
      TraceComputeIF traceCompute = new TraceComputeIF(result, nameCompute, traceStream, traceMng.getDefaultStack());
      String nameStore = traceMng.getNameOf(store);
      String nameBDD = traceMng.getNameOf(bdd);
      traceStream.println("  " + AlbiComputeIF.class.getSimpleName() + " " + nameCompute + " = "
        + AlbiComputeFactory.class.getSimpleName() + ".getInstance()"
        + ".createComputeIF(" + nameStore + "," + nameBDD + ");");
      traceMng.putNameOf(traceCompute, nameCompute);
      result = traceCompute;
    }
    result.setControlCompute(_ctrlCompute);
    return result;
  }
  
}
