/*
 * Times two numerical integration routines of `Integral`, `trapezoid` and `adaptive2`, on the
 * function exp(((t+age0)/eta)^beta + mu*t), and prints each one's result, wall-clock time and how
 * often the integrand was evaluated. `main` builds a double-valued and a `BigDecimal`-valued
 * version of the integrand. It queues fixed intervals on the Swing event thread, and each interval
 * goes to one of the two `testPerf` overloads. Each overload runs trapezoid and then adaptive2,
 * printing and then resetting the function's counter after each run. The frame's chart helpers
 * (`display` → `createDataset` → `initUI` → `createChart`) plot the integrand at unit steps, but
 * `main` never calls them.
 */
package com.draririo.albizia.util.math;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.EventQueue;
import java.math.BigDecimal;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.JFrame;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.nevec.rjm.BigDecimalMath;

public class TestIntegral extends JFrame {

	public TestIntegral() {
	}

	@SuppressWarnings("serial")
	public static void main(String[] args) {

		
		// Integrand parameters captured by both anonymous functions; at t=0 the exponent is
		// 0.73^1.5 ≈ 0.624, so f(0) ≈ 1.87.
		final double eta=1000;	
		final double beta=1.5; 
		final double mu=0.0014; 
		final double age0=730;
		final Function fun = new Function() {
			/**
			 * Key : year since renewal (not Age). value : function done
			 */
			public final TreeMap<Double, Double> __cache = new TreeMap<Double, Double>();

			int callCount=0;
			@Override
			public double f(double t) {
				// Counts every call, repeats included, and `toString` reports it as the compute
				// count.
				callCount++;
				final double fx = 	Math.exp(
						Math.pow((t+age0)/eta,beta)
						+ mu*t);
				// `put` returns the previous value for t. With assertions enabled, evaluating the
				// same t twice between resets throws `AssertionError`.
				final Double old = __cache.put(t, fx);
				assert(old==null);
				return fx;
			}

			@Override
			public String toString() {
				return "" + callCount;
			}

			@Override
			public void resetDebugCount() {
				// Clears both counter and cache, so each integration method starts with an empty
				// history.
				this.callCount=0;
				__cache.clear();
			}
		};
		
		final FunctionBig funBig = new FunctionBig() {
			/**
			 * Key : year since renewal (not Age). value : function done
			 */
			public final TreeMap<Double, BigDecimal> __cache = new TreeMap<Double, BigDecimal>();

			@Override
			public BigDecimal f(double t) {
				// The exponent is computed in double and only the exponential in `BigDecimal`. At
				// t=87600 the exponent is 88.33^1.5 + 122.64 ≈ 953, beyond what `Math.exp` can
				// return as a finite double.
				double pow = (Math.pow((t+age0)/eta,beta)
						+ mu*t);
				BigDecimal ret = BigDecimalMath.exp(FunctionBig.createPrecision(pow));
				// Duplicate t values overwrite, so `toString` reports distinct evaluation points
				// rather than calls.
				__cache.put(t, ret);
				return ret;
			}

			@Override
			public void resetDebugCount() {
				__cache.clear();
			}

			@Override
			public String toString() {
				return "" + __cache.size();
			}
		};

		final TestIntegral frame = new TestIntegral();

		// The tests run on the event dispatch thread, in order, each printing a trailing blank
		// line.
		EventQueue.invokeLater(new Runnable() {

			@Override
			public void run() {
				
				
				
				double a = 10, b=60;

				{
					
					frame.testPerf(fun,a,b,500,0.001);
					System.out.println();
					a = 87600;
					b = 87601;
					// This interval uses the `BigDecimal` function because the double exponential
					// would overflow there.
					frame.testPerf(funBig,a,b,10,0.1);
					System.out.println();			

					a = 43800;
					b = 43800.1;
					frame.testPerf(fun,a,b,10,0.001);
					System.out.println();

					a = 0;
					b = 43800;
					// The whole [0,43800] range is integrated with 4380000 passed as the trapezoid
					// argument and 0.01 as the adaptive step.
					frame.testPerf(fun,a,b,4380000,0.01);
					System.out.println();

					a= 42800; b=43800;
					frame.testPerf(fun,a,b,100000,0.01);
					System.out.println();
				}
			}
		});

	}

	/**
	 * Test the efficiency of integral methods on a function with high accuracy
	 * @param fun
	 * @param a
	 * @param b
	 */
	@SuppressWarnings("boxing")
	private void testPerf(FunctionBig fun, double a, double b, int trapezoidH, double adaptativeH) {

		System.out.println("Test Perf with BigDecimal functions on ["+a+","+b+"]");
		
		// Wall-clock milliseconds, so the timings include any JIT warm-up from earlier runs.
		long t0 = System.currentTimeMillis();
		BigDecimal res = Integral.trapezoid(fun, a, b, trapezoidH);
		long t1 = System.currentTimeMillis();

		System.out.println("trapezoidal big time "+(t1-t0)+" ms. Result : "+res.toEngineeringString());		
		// The printed N is the interval width truncated to int, not the trapezoid argument.
		System.out.println("N : "+(int)(b-a)+" -> count : "+fun.toString());
		// The reset comes after printing and before `adaptive2`, so the next count covers only the
		// adaptive run.
		fun.resetDebugCount();
		
		 t0 = System.currentTimeMillis();
		 res = Integral.adaptive2(fun, a,b,adaptativeH);
		 t1 = System.currentTimeMillis();

		System.out.println("adaptive big time "+(t1-t0)+" ms. Result : "+res.toEngineeringString());		
		System.out.println("h : "+adaptativeH+" -> count : "+fun.toString());
		fun.resetDebugCount();

	}

	/**
	 * Test the efficiency of integral methods on a function with high accuracy
	 * @param fun
	 * @param a
	 * @param b
	 */
	@SuppressWarnings("boxing")
	private void testPerf(Function fun, double a, double b, int trapezoidH, double adaptativeH) {

		System.out.println("Test Perf with double functions on ["+a+","+b+"]");

		long t0 = System.currentTimeMillis();
		double res = Integral.trapezoid(fun, a, b, trapezoidH);
		long t1 = System.currentTimeMillis();

		System.out.println("trapezoidal time "+(t1-t0)+" ms. Compute count : "+fun.toString()+" Result : "+res);		
		// Same order as the `BigDecimal` overload: print, then reset, so counts are per method.
		fun.resetDebugCount();
		
		 t0 = System.currentTimeMillis();
		 res = Integral.adaptive2(fun, a,b,adaptativeH);
		 t1 = System.currentTimeMillis();

		System.out.println("adaptive time "+(t1-t0)+" ms. Compute count : "+fun.toString()+" Result : "+res);		
		fun.resetDebugCount();
	}


	private void display(Function fun, double a, double b) {
		// Unit-spaced sample points from a up to but excluding b; for example a=10, b=60 gives 50
		// points, 10..59.
		double [] times = new double[(int) (b-a)];
		for(int i=0; i<times.length;i++){
			times[i] = a + i;
		}
		XYDataset dataset = createDataset("fun", fun, times);
		initUI("Int function",dataset);
	}


	private void initUI(String title, XYDataset dataset) {
		JFreeChart chart = createChart(title,dataset);    
		ChartPanel chartPanel = new ChartPanel(chart);    
		chartPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));     
		chartPanel.setBackground(Color.white);     
		// Puts the chart into this frame; `EXIT_ON_CLOSE` makes closing the window end the JVM.
		add(chartPanel);     
		pack();     
		setTitle("Line chart");     
		setLocationRelativeTo(null);     
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setVisible(true); 
	}



	private XYDataset createDataset(String title, Function fun, double[] times) {
		XYSeriesCollection dataSet = new XYSeriesCollection();
		XYSeries redSeries = new XYSeries(title);
		for(int i = 0;i<times.length;i++){
			// Each point calls `fun.f`, which also increments the counter and fills the cache, so
			// a repeated time value would trip the assert.
			redSeries.add(times[i], fun.f(times[i]));
		}
		dataSet.addSeries(redSeries);
		return dataSet;
	}

	private JFreeChart createChart(String title, XYDataset dataset) {
		JFreeChart chart = ChartFactory.createXYLineChart(title,      // chart title 
				"t",                      // x axis label 
				"f(t)",                      // y axis label 
				dataset,                  // data 
				PlotOrientation.VERTICAL, 
				true,                     // include legend 
				true,                     // tooltips 
				false                     // urls 
				);
		XYPlot plot = chart.getXYPlot();
		// Replaces the chart's default renderer so series 0 is drawn as a 1-pixel red line.
		XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer( );    		
		renderer.setSeriesPaint( 0 , Color.RED );  
		renderer.setSeriesStroke( 0 , new BasicStroke( 1.0f ) );  

		plot.setRenderer(renderer);      
		plot.setBackgroundPaint(Color.white);
		plot.setRangeGridlinesVisible(true);    
		plot.setRangeGridlinePaint(Color.BLACK);
		plot.setDomainGridlinesVisible(true);    
		plot.setDomainGridlinePaint(Color.BLACK);         
		// The legend exists because the chart was created with legend=true; only its border is
		// removed.
		chart.getLegend().setFrame(BlockBorder.NONE); 
		return chart;
	}

}
