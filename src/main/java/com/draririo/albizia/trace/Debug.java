/*
 * Runs one fixed scenario through the library and prints its results. An ARALIA text model is
 * loaded into a new store, its dependencies are expanded and the store is indexed. A BDD is then
 * built for the chosen roots, and a probability computation over that BDD is configured, run and
 * printed as XML. A ZBDD is then built from the same BDD. The steps come in this order because
 * each later object takes the store or BDD built before it. main runs run; run1 is a one-root
 * variant that adds a computation over a sum-of-products BDD.
 */
package com.draririo.albizia.trace;

import com.draririo.albizia.api.AlbiBDD;
import com.draririo.albizia.api.AlbiBDDManager;
import com.draririo.albizia.api.AlbiComputeFactory;
import com.draririo.albizia.api.AlbiComputePr;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiStopComputeException;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.api.AlbiStoreFactory;
import com.draririo.albizia.api.AlbiWriter;
import com.draririo.albizia.api.AlbiZBDD;
import com.draririo.albizia.compute.ResultPrinterXMLAlbiziaQ;
import com.draririo.albizia.util.UtilityProperties;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.TreeSet;

/**
 * Small class to debug some stupid part of Albizia Library code.
 */
@SuppressWarnings("all")
public class Debug {

	public static void main(String[] args) { 
		// Any exception, including AlbiStopComputeException from the computations, is printed, and
		// main then returns.
		try {
			run();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void run() throws IOException, AlbiStopComputeException {
		{
		AlbiStore store = AlbiStoreFactory.getInstance().createStore("Store-1606293498200-2634291407884843447");
		
		// Parse de l'entrée
		AlbiErrorHandler hError = new AlbiErrorHandler();
		 
			// The model defines And1 as the AND of three OR gates, each combining an AND of two
			// events with one single event. And20 is the AND of Evt1, Evt4 and Evt7, so both roots
			// share those three events. All nine events get the same law line. Parse errors go to
			// hError, which the code below never reads.
			store.loadStream(AlbiStore.Format.ARALIA,
				            new StringReader("/* Gates specification */\n" + 
				            				"And1 := (Or2 & Or3 & Or4);\n" +  
				            				"Or2 := (And5 | Evt1);\n" + 
				            				"Or3 := (And6 | Evt4);\n" + 
				            				"Or4 := (And7 | Evt7);\n" + 
				            				"And5 := (Evt3 & Evt2);\n" + 
				            				"And6 := (Evt6 & Evt5);\n" + 
				            				"And7 := (Evt9 & Evt8);\n" + 
				            				"And20 := (Evt1 & Evt4 & Evt7);\n" + 
				            				"set attribute isroot_GRIF And1 true;\n" + 
				            				"set attribute isroot_GRIF And20 true;\n" + 
				            				"/* Laws specification */\n" + 
				            				"law Evt1 constant 0.1 0.0;\n" + 
				            				"law Evt2 constant 0.1 0.0;\n" + 
				            				"law Evt3 constant 0.1 0.0;\n" + 
				            				"law Evt4 constant 0.1 0.0;\n" + 
				            				"law Evt5 constant 0.1 0.0;\n" + 
				            				"law Evt6 constant 0.1 0.0;\n" + 
				            				"law Evt7 constant 0.1 0.0;\n" + 
				            				"law Evt8 constant 0.1 0.0;\n" + 
				            				"law Evt9 constant 0.1 0.0;\n" ), 
					            		"GRIFBuffer", hError);
		
		// Expansion of the dependancies 
		store.expandAllCCF(hError, new UtilityProperties("{albizia.BFR.Algo=3}"));
		store.computeIndex(AlbiStore.Indexing.FFK88);
		// BDD creation
		AlbiBDD bdd = AlbiBDDManager.getDefaultBDDManager().createBDD(store);
		// Builds the BDD for both roots at once with maxOrder 3; the LinkedHashSet keeps And1
		// before And20.
		bdd.computePBDD(new LinkedHashSet<String>(Arrays.asList("And1", "And20")), (short)3);	
		{
			// Calculation of the analytical probabilities of loss
			AlbiComputePr compute = AlbiComputeFactory.getInstance().createComputePr(store, bdd);
			
			// Definitions of the targets
			compute.addMagnitudes(AlbiComputePr.PrMagnitude.PR); 	
			compute.addSystems("And1");
			compute.addSystems("And20");
			// Only the time 10.0 is requested for this computation.
			compute.setTimes(new TreeSet<Double>(Arrays.asList(10.d)));
			compute.setAddSingularPoints(false);
			// Modifier property
			compute.setProperty("albizia.expression.ratechi2.modifier", "0");
			compute.setProperty("albizia.expression.ratechi2.null", "1");
			compute.setProperty("albizia.expression.ratebeta.modifier.alpha", "0.5");
			compute.setProperty("albizia.expression.ratebeta.modifier.beta", "0.0");
			// UFI property 
			compute.setProperty("albizia.UFI.Norm", "false");
			// MIF property
			compute.setProperty("albizia.MIF.Algo", "1");
			
			// This property is set on the store, while every other property above is set on the
			// compute object.
			store.setProperty("albizia.UFI.Without", "false");
			
			compute.verify();
			compute.run();
			
			// The XML printer writes into an in-memory buffer (initial capacity 1024 characters),
			// with the key list Magnitude, System as the second argument; the buffer is printed
			// once displayResult returns.
			StringWriter buff = new StringWriter(1024);
			compute.displayResult(new ResultPrinterXMLAlbiziaQ(new AlbiWriter(buff)), 
					new ArrayList<String>(Arrays.asList("Magnitude", "System")));
			
			System.out.println(buff.toString());
		}
		
		// The values returned by these lookups are discarded.
		store.getVariable("And1");
		store.getVariable("And20");

		// The BDD is computed again for the same two roots before the ZBDD is created from the
		// store.
		bdd.computePBDD(new LinkedHashSet<String>(Arrays.asList("And1", "And20")), (short)3);

		AlbiZBDD zbdd = AlbiBDDManager.getDefaultBDDManager().createZBDD(store);
		{
			// Each root is handled in its own block: the store property is set again, computeMCS
			// fills the ZBDD from the BDD for that root, and the result of countProducts is
			// discarded.
			AlbiNode root = store.getVariable("And1");
			store.setProperty("albizia.UFI.Without", "false");
			zbdd.computeMCS(bdd, root, -1);
			zbdd.countProducts(root);
		}
		
		{
			AlbiNode root = store.getVariable("And20");
			store.setProperty("albizia.UFI.Without", "false");
			zbdd.computeMCS(bdd, root, -1);
			zbdd.countProducts(root);
		}
		
		}
	}

	/**
	 * Same workflow as run with And1 as the only root. It is followed by a computation over the
	 * nine basic events and another over a sum-of-products BDD.
	 */
	private static void run1() throws IOException, AlbiStopComputeException {
		{
		AlbiStore store = AlbiStoreFactory.getInstance().createStore("Store-1606227574814-5482796614790605262");
		
		// Parse de l'entrée
		AlbiErrorHandler hError = new AlbiErrorHandler();
		 
			store.loadStream(AlbiStore.Format.ARALIA,
				            new StringReader("/* Gates specification */\n" + 
				            				"And1 := (Or2 & Or3 & Or4);\n" +  
				            				"Or2 := (And5 | Evt1);\n" + 
				            				"Or3 := (And6 | Evt4);\n" + 
				            				"Or4 := (And7 | Evt7);\n" + 
				            				"And5 := (Evt3 & Evt2);\n" + 
				            				"And6 := (Evt6 & Evt5);\n" + 
				            				"And7 := (Evt9 & Evt8);\n" + 
				            				"set attribute isroot_GRIF And1 true;\n" + 
				            				"/* Laws specification */\n" + 
				            				"law Evt1 constant 0.1 0.0;\n" + 
				            				"law Evt2 constant 0.1 0.0;\n" + 
				            				"law Evt3 constant 0.1 0.0;\n" + 
				            				"law Evt4 constant 0.1 0.0;\n" + 
				            				"law Evt5 constant 0.1 0.0;\n" + 
				            				"law Evt6 constant 0.1 0.0;\n" + 
				            				"law Evt7 constant 0.1 0.0;\n" + 
				            				"law Evt8 constant 0.1 0.0;\n" + 
				            				"law Evt9 constant 0.1 0.0;\n" ), 
					            		"GRIFBuffer", hError);
		
		// Expansion of the dependancies 
		store.expandAllCCF(hError, new UtilityProperties("{albizia.BFR.Algo=3}"));
		
		store.computeIndex(AlbiStore.Indexing.FFK88);
		// BDD creation
		AlbiBDD bdd = AlbiBDDManager.getDefaultBDDManager().createBDD(store);
		// The BDD is built for And1 alone, so the later computations can only use nodes reachable
		// from it.
		bdd.computePBDD(new LinkedHashSet<String>(Arrays.asList("And1")), (short)3);	
		{
			// Calculation of the analytical probabilities of loss
			AlbiComputePr compute = AlbiComputeFactory.getInstance().createComputePr(store, bdd);
			
			// Definitions of the targets
			compute.addMagnitudes(AlbiComputePr.PrMagnitude.PR); 	
			compute.addSystems("And1"); 

			compute.setTimes(new TreeSet<Double>(Arrays.asList(10.d)));
			compute.setAddSingularPoints(false);
			// Modifier property
			compute.setProperty("albizia.expression.ratechi2.modifier", "0");
			compute.setProperty("albizia.expression.ratechi2.null", "1");
			compute.setProperty("albizia.expression.ratebeta.modifier.alpha", "0.5");
			compute.setProperty("albizia.expression.ratebeta.modifier.beta", "0.0");
			// UFI property 
			compute.setProperty("albizia.UFI.Norm", "false");
			// MIF property
			compute.setProperty("albizia.MIF.Algo", "1");
			
			store.setProperty("albizia.UFI.Without", "false");
			
			compute.verify();
			compute.run();
			
			StringWriter buff = new StringWriter(1024);
			compute.displayResult(new ResultPrinterXMLAlbiziaQ(new AlbiWriter(buff)), 
					new ArrayList<String>(Arrays.asList("Magnitude", "System")));
			
			System.out.println(buff.toString());
		}
			{
				// Calculation of the analytical probabilities of loss
				AlbiComputePr compute = AlbiComputeFactory.getInstance().createComputePr(store, bdd);
				
				// Definitions of the targets
				compute.addMagnitudes(AlbiComputePr.PrMagnitude.PR); 	
				// Each event is added as its own system, so the printed XML covers all nine events
				// over the same And1 BDD.
				compute.addSystems("Evt3"); 
				compute.addSystems("Evt2"); 
				compute.addSystems("Evt1"); 
				compute.addSystems("Evt6"); 
				compute.addSystems("Evt5"); 
				compute.addSystems("Evt4"); 
				compute.addSystems("Evt9"); 
				compute.addSystems("Evt8"); 
				compute.addSystems("Evt7"); 

				compute.setTimes(new TreeSet<Double>(Arrays.asList(10.d)));
				compute.setAddSingularPoints(false);
				// Modifier property
				compute.setProperty("albizia.expression.ratechi2.modifier", "0");
				compute.setProperty("albizia.expression.ratechi2.null", "1");
				compute.setProperty("albizia.expression.ratebeta.modifier.alpha", "0.5");
				compute.setProperty("albizia.expression.ratebeta.modifier.beta", "0.0");
				// UFI property 
				compute.setProperty("albizia.UFI.Norm", "false");
				// MIF property
				compute.setProperty("albizia.MIF.Algo", "1");
				
				store.setProperty("albizia.UFI.Without", "false");
				
				compute.verify();
				compute.run();
				
				StringWriter buff = new StringWriter(1024);
				compute.displayResult(new ResultPrinterXMLAlbiziaQ(new AlbiWriter(buff)), 
						new ArrayList<String>(Arrays.asList("Magnitude", "System")));
				
				System.out.println(buff.toString());
			}
		store.getVariable("And1");

		bdd.computePBDD(new LinkedHashSet<String>(Arrays.asList("And1")), (short)3);

		AlbiZBDD zbdd = AlbiBDDManager.getDefaultBDDManager().createZBDD(store);
		{
			AlbiNode root = store.getVariable("And1");
			store.setProperty("albizia.UFI.Without", "false");
			zbdd.computeMCS(bdd, root, -1);
			// The store time is set to 10, the same value passed to setTimes in each computation,
			// before products are counted.
			store.setTime(10);
			zbdd.countProducts(root);
			// A new BDD created from the store is passed to generateSumOfProducts as its target
			// for And1; the computation below reads from it instead of from the BDD built by
			// computePBDD.
			AlbiBDD sop = AlbiBDDManager.getDefaultBDDManager().createBDD(store);
			zbdd.countProducts(root);
			zbdd.generateSumOfProducts(root, sop);
			{
				// Same settings as the first And1 computation but built on sop, so the two printed
				// And1 results come from different BDDs.
				AlbiComputePr compute = AlbiComputeFactory.getInstance().createComputePr(store, sop);
				compute.addMagnitudes(AlbiComputePr.PrMagnitude.PR); 	
				compute.addSystems("And1"); 

				compute.setTimes(new TreeSet<Double>(Arrays.asList(10.d)));
				compute.setAddSingularPoints(false);
				// Modifier property
				compute.setProperty("albizia.expression.ratechi2.modifier", "0");
				compute.setProperty("albizia.expression.ratechi2.null", "1");
				compute.setProperty("albizia.expression.ratebeta.modifier.alpha", "0.5");
				compute.setProperty("albizia.expression.ratebeta.modifier.beta", "0.0");
				// UFI property 
				compute.setProperty("albizia.UFI.Norm", "false");
				// MIF property
				compute.setProperty("albizia.MIF.Algo", "1");
				
				store.setProperty("albizia.UFI.Without", "false");
				
				compute.verify();
				compute.run();
				
				StringWriter buff = new StringWriter(1024);
				compute.displayResult(new ResultPrinterXMLAlbiziaQ(new AlbiWriter(buff)), 
						new ArrayList<String>(Arrays.asList("Magnitude", "System")));
				
				System.out.println(buff.toString());
			}
		}
		
		}
	}

}
