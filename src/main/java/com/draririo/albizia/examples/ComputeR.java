/*
 * Command-line tool that loads an Aralia-format model into a store, selects variables, builds a
 * BDD over them and computes their PR magnitude on a grid of times from 0 up to the mission time.
 * doMain checks the positional arguments and the optional --output and --tries pairs, builds the
 * time set and passes it to computeR. computeR sets up the compute object, can register a listener
 * that writes each try's number and parameter values, then runs it and displays results through
 * LastTimeResultHandler. The listener and the handler write to the same writer, and the handler
 * writes values only for the last time in the set.
 */
package com.draririo.albizia.examples;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiBDD;
import com.draririo.albizia.api.AlbiBDDManager;
import com.draririo.albizia.api.AlbiComputeFactory;
import com.draririo.albizia.api.AlbiComputePr;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiParameter;
import com.draririo.albizia.api.AlbiResultHandler;
import com.draririo.albizia.api.AlbiResultMagn;
import com.draririo.albizia.api.AlbiStopComputeException;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.api.AlbiStoreFactory;
import com.draririo.albizia.api.AlbiTrieListener;
import com.draririo.albizia.store.Selector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Computes the probability (PR magnitude) of the selected variables and writes the values at the mission time.
 */
public class ComputeR {

	 public static void main(String[] args) {
		 // The process exit code comes from doMain: 0 on success, 1 after a usage error, 2 when
		 // the model file fails to load.
		 System.exit(doMain(args));
	 }
	 
	 private static int doMain(String[] args) {
	 		
		 // Only a minimum is checked here; any arguments after the fourth are parsed as option
		 // pairs below.
		 if( args.length<4 ) {
			 return exit("Bad nbr arguments");
		 }
		 
		 File file = new File(args[0]);
		 if( !file.exists() || !file.isFile() ) {
			 return exit("< file> must be exist : "+args[0]);
		 }
 	
		 AlbiStore store = AlbiStoreFactory.getInstance().createStore();
		 // A load failure returns 2 without printing the usage text.
		 if (!MainUtility.loadFile(store, AlbiStore.Format.ARALIA, file)) {
			 return 2;
		 }
		 
		 Set<String> vars = Selector.parseSelector(store, args[1]);
		 if( vars==null ) {
			 return exit("<select> must be a valid selector : "+args[1]);
		 }
		 
		 double missionTime = Double.NaN, stepTime;
		 try {
			 missionTime = Double.parseDouble(args[2]);
		 }
		 catch( NumberFormatException exc ) {
			 return exit("<mission-time> must be a double floating number : "+args[2]);
		 }	 
		
		 try {
			 stepTime = Double.parseDouble(args[3]);
		 }
		 catch( NumberFormatException exc ) {
			 return exit("<step-time> must be a double floating number : "+args[3]);
		 }
		 // A zero or negative step would keep currentTime below a positive mission time forever,
		 // so the grid loop below would never end.
		 if( stepTime<=0 ) {
			 return exit("<step-time> must be greater than 0 : "+args[3]);
		 }
		 
		 int pos = 4;
		 OutputStream output = System.out;
		 long tries = 0;
		 // Each recognised option uses two arguments, and the loop runs only while a value can
		 // follow, so a lone trailing argument is ignored. For example, with 7 arguments, pos 4
		 // and 5 form one pair and argument 6 is never read.
		 while( args.length>pos+1 ) {
			 if( args[pos].equals("--output") ) {
				 try {
					output = new FileOutputStream(args[pos+1]);
					pos += 2;
				} catch (IOException exc) {
					exc.printStackTrace();
					return exit(exc.getMessage());
				}
				 
			 }
			 else if( args[pos].equals("--tries") ) {
				 try {
					 tries = Long.parseLong(args[pos+1]);
					 pos += 2;
				 }
				 catch( NumberFormatException exc ) {
					 return exit("<tries> must be a long integer : "+args[pos+1]);
				 }
			 }
			 else {
				 return exit("Bad argument: "+args[pos]);
			 }
		 }
		
		 TreeSet<Double> times = new TreeSet<Double>();
		 double currentTime = 0;
		 // The loop stops once a time reaches or passes missionTime, and only times within it are
		 // kept. With mission 10 and step 3 it adds 0, 3, 6 and 9, then computes 12 and stops
		 // without adding it. The TreeSet keeps the times sorted and unique.
		 for( int i=0; currentTime<missionTime; ++i ) {
			 currentTime = i*stepTime;
			 if( currentTime<=missionTime ) {
				 times.add(currentTime);
			 }
		 }
		 
		 computeR(store, vars, times, tries, output);
		
		 return 0;
	 }
	 
	 /**
	  * Prints the message and then the usage text to standard error, and returns 1 so callers can
	  * write return exit(...).
	  */
	 private static int exit(String msg) {    
		System.err.println();
		System.err.println(msg);
		System.err.println();
		System.err.println("/*---------------------------------------------------*/");
		System.err.println(
				"Usage :\n" +
				"java -classpath " + Resources.NAME.toLowerCase() + ".jar "+ComputeR.class.getName()+
				" <file-input> <selector> <mission-time> <step-time> [--output <file-output>] [--tries <nbr>] +\n" +
				"  with <file-input>   : file in aralia format\n" +
				"       <select>       : variables selector\n" +
				"       <file-output>  : file for output result\n" +
				"       <nbr>          : nbr of tries\n"+
				"       <step-time>    : step of time\n"+
				"       <mission-time> : compute at time\n");
	   
		return 1;
	 }
	 
	 private static void computeR(AlbiStore store, Set<String> vars, TreeSet<Double> times, long tries, OutputStream output) {
		
		 Date beginDate = new Date();
		 
	     // The BDD is built from the same store, so the compute object created below works on the
	     // selected variables.
	     AlbiBDD bdd = AlbiBDDManager.getDefaultBDDManager().createBDD(store);
	     
	 	 try {
	         bdd.computeBDD(vars);
	         
	         OutputStreamWriter out = new OutputStreamWriter(output);
	         
	         // Since times is a sorted TreeSet, times.last() is the largest grid time, and only
	         // values at that time are written.
	         final AlbiResultHandler resultHandler = new LastTimeResultHandler(out, times.last());
	         // The display nests results by magnitude and then by system, which are elements the
	         // handler records.
	         final List<String> resultOrder = Arrays.asList(new String[]{"Magnitude","System"});
	        
	         AlbiComputePr compute = AlbiComputeFactory.getInstance().createComputePr(store, bdd);
	     	 compute.addMagnitudes(AlbiComputePr.PrMagnitude.PR);
	     	 compute.setSystems(vars);
	     	 compute.setTimes(times);
	     	 compute.setAddSingularPoints(true);
	     	 
	         // The default of 0 tries leaves the compute without a tries setting or listener.
	         if( tries>0 ) {
		         compute.setTries(tries);
		         
		         compute.addTrieListener(new AlbiTrieListener() {
		        	 public void beginTrie(long num, Collection<? extends AlbiParameter> parameters,
		        				Collection<? extends AlbiNode> leaves) throws IOException {
		        		 // The try number and each parameter value are each followed by a
		        		 // semicolon, with no newline; line ends are written only in playValue.
		        		 out.append(Long.toString(num)).append(";");
			        	 for( AlbiParameter param : parameters ) {
			        		  out.append(Double.toString(param.getValue())).append(";");
			        	 }
			        	 // add parameters value in output result
		        	 }
		        	 public List<String> getResultOrder() {
				         return resultOrder;
		        	 }
		        	 public AlbiResultHandler getResultHandler() {
		        		 return resultHandler;
		        	 }
		        	 public void endTrie(long num, Object parameter) throws IOException {}
		         });
	         }
	         
	         try {
	        	 compute.run();            
		         compute.displayResult(resultHandler, resultOrder);
	         }
	         catch (IOException exc) {
	          	 exc.printStackTrace();
	         } 
	         
	     } catch(AlbiStopComputeException e) {
	         // A stopped compute still falls through to the timing report below.
	         System.out.println("Stop compute");
	     }
	 	 
	 	 Date endDate = new Date();
	 	 // Date.getTime is in milliseconds, so 1500 ms gives 1.5 seconds.
	 	 double second = (endDate.getTime()-beginDate.getTime())/1000.;
	 	 System.out.println("Compute time : "+second);
	 }
	 
	 /**
	  * Writes one line per PR value at the last time: the plain value, or the mean and standard
	  * deviation separated by a semicolon for sensibility results.
	  */
	 static class LastTimeResultHandler implements AlbiResultHandler {
		 
		Writer out;
		Double lastTime;
		
		public LastTimeResultHandler(Writer out, Double lastTime) {
			this.out = out;
			this.lastTime = lastTime;
		}
		 
	    public boolean withDisplay(Displayable dsp) {
    		// Each case returns false, so no minimum, maximum, mean or sum summaries are
    		// requested.
    		switch(dsp) {
    			case MIN   : return false;
		    	case MAX   : return false;
		    	case MEAN  : return false;
		    	case SUM   : return false;
    		}
    		return false;
    	}
	    public void startDocument() throws IOException {
	    }
	    /**
	     * Elements other than these three are ignored.
	     */
	    public void startElement(String element, Object param) throws IOException {
    		if( element.equals("Magnitude") ) {
    			_currentMagnitude = param;
    		}
    		else if( element.equals("System")) {
    			_currentSystem = param;
    		}
    		else if( element.equals("Time")) {
    			_currentTime = param;
    		}
	    }
	    
	    public void playValue(AlbiResultMagn result) throws IOException {

	    	// Double.equals matches only a Double with the same value. Outside a Time element
	    	// _currentTime is null, so nothing is written.
	    	if( lastTime.equals(_currentTime) ) {
		    	if( result.isSensibilityResult() ) {
		    		out.write(Double.toString(result.getSensibilityMean()));
		    		out.write(";");
		    		out.write(Double.toString(result.getSensibilityStdDev()));
		    	}
		    	else {
		    		out.write(Double.toString(result.getValue()));
		    	}
		    	out.write("\n");
	    	}
	    }
	    
	    Object _currentMagnitude = null;
	    Object _currentSystem = null;
	    Object _currentTime = null;

	    /**
	     * Resetting to null stops values from being written after their element has closed.
	     */
	    public void endElement(String element, Object param) throws IOException {
	    	if( element.equals("Magnitude") ) {
    			_currentMagnitude = null;
    		}
    		else if( element.equals("System")) {
    			_currentSystem = null;
    		}
    		else if( element.equals("Time")) {
    			_currentTime = null;
    		}
	    }
	    
	    public void endDocument() throws IOException {
	    	// OutputStreamWriter buffers its output, so without this flush the written values
	    	// might not reach the stream.
	    	out.flush();
	    } 
	}
	 
}
