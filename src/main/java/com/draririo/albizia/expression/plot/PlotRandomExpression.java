/*
 * Parses an expression typed by the user, evaluates it many times with a seeded Random, and shows
 * how the values are spread, either as text or as a bar chart. Both buttons take the same path:
 * verifyInput parses the text and reads three non-negative integers into fields, fillResults runs
 * the tries and fills the result fields, and then displayResult or displayChart reads those
 * fields. Because the display methods and createChart read state that only fillResults writes,
 * verifyInput and fillResults must run first, in that order. Each press starts from scratch, with
 * a new store and a new Random.
 */
package com.draririo.albizia.expression.plot;

import com.draririo.albizia.api.AlbiCompute;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiProperties;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.api.AlbiStoreFactory;
import com.draririo.albizia.expression.Expression;
import com.draririo.albizia.parser.aralia.AraliaParser;
import com.draririo.albizia.store.Store;
import com.draririo.albizia.util.AlbiIntervalHistogram;
import com.draririo.albizia.util.AlbiQuantilizer;
import com.draririo.albizia.util.CaptureAction;
import com.draririo.albizia.util.HistogramizerFixStep;
import com.draririo.albizia.util.QuantilizerExcel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.StringReader;
import java.util.Random;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * Holds the input panel and a main method that shows it in a modal dialog.
 */
public class PlotRandomExpression 
{
	/**
	 * Input controls plus the parsed inputs and computed statistics, which are kept as fields so
	 * the display methods can share them.
	 */
	static class PlotExprPanel extends JPanel 
	{
		JDialog _owner;

		JTextArea _expressionCtrl;
		JTextField _triesCtrl;
		JTextField _seedCtrl;
		JTextField _intervalCtrl;
		JTextArea _resultCtrl;
		
		/**
		 * Set by verifyInput on each press; the later display steps read them.
		 */
		AlbiStore _store;
		Expression _expression;
		int _tries;
		int _seed;
		int _intervals;
		
		/**
		 * Set by fillResults from the histogram and quantile accumulators; _resultTime holds
		 * elapsed nanoseconds.
		 */
		AlbiIntervalHistogram[] _results;
		double[] _quantiles;

		double _resultMin;
		double _resultMax;
		double _resultMean;
		double _resultMediane;
		long _resultTime;

		/**
		 * Stacks four rows in column 0: expression, options, buttons and result area. Then it
		 * fills in default values so Compute works right away.
		 */
		PlotExprPanel(JDialog owner) 
		{
		    super(new GridBagLayout());
		    _owner = owner;
		    
		    _expressionCtrl = new JTextArea(3, 30);
		    JScrollPane expressionScroll = new JScrollPane(_expressionCtrl);
		    expressionScroll.setBorder(BorderFactory.createTitledBorder("Expression"));
		    add(expressionScroll, new GridBagConstraints(0, 0, 1, 1, 0.0, 10.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2,2,2,2), 0,0));

		    _triesCtrl = new JTextField(5);
		    _seedCtrl = new JTextField(5);
		    _intervalCtrl = new JTextField(5);
		    JPanel timePanel = new JPanel(new GridBagLayout());
		    timePanel.add(new JLabel("Tries"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2,2,2,2), 0,0));
		    timePanel.add(_triesCtrl, new GridBagConstraints(1, 0, 1, 1, 0.0, 10.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(2,2,2,2), 0,0));
		    timePanel.add(new JLabel("Interval"), new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2,2,2,2), 0,0));
		    timePanel.add(_intervalCtrl, new GridBagConstraints(3, 0, 1, 1, 0.0, 10.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(2,2,2,2), 0,0));
		    timePanel.add(new JLabel("Seed"), new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2,2,2,2), 0,0));
		    timePanel.add(_seedCtrl, new GridBagConstraints(5, 0, 1, 1, 0.0, 10.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(2,2,2,2), 0,0));
		    timePanel.setBorder(BorderFactory.createTitledBorder("Options"));
		    add(timePanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 10.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2,2,2,2), 0,0));

		    JPanel computePanel = new JPanel(new GridLayout(1,2,5,5));
		    JButton computeBut = new JButton("Compute");
		    computeBut.addActionListener(new ActionListener()
		    {
	            public void actionPerformed(ActionEvent e) { displayResult(); }
		    });
		    computePanel.add(computeBut);
		    JButton displayBut = new JButton("Display");
		    displayBut.addActionListener(new ActionListener()
		    {
	            public void actionPerformed(ActionEvent e) { displayChart(); }
		    });
		    computePanel.add(displayBut);
		    add(computePanel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2,2,2,2), 0,0));

		    _resultCtrl = new JTextArea(20, 30);
		    JScrollPane resultScroll = new JScrollPane(_resultCtrl);
		    resultScroll.setBorder(BorderFactory.createTitledBorder("Result"));
		    // The result area is the only row with horizontal weight and BOTH fill, so it takes up
		    // any extra space when the dialog is resized.
		    add(resultScroll, new GridBagConstraints(0, 3, 1, 1, 10.0, 10.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2,2,2,2), 0,0));

	        _triesCtrl.setText("100000");
	        _intervalCtrl.setText("100");
	        _seedCtrl.setText("765432");	        
	        _expressionCtrl.setText("constant ratechi2(5,10000)");
	        
		}

		/**
		 * Returns the parsed value when it is zero or more. A negative number or text that is not
		 * a number shows a message, moves focus back to the field and returns Integer.MIN_VALUE. A
		 * valid result is never negative, so that value can serve as a failure marker. For
		 * example, "-3" gives the "Is neg" message.
		 */
		private int verifyInteger(JTextComponent comp)
		{
			String txt = comp.getText();
			try {
				int result = Integer.parseInt(txt);
				if (result >= 0) return result;
				JOptionPane.showMessageDialog(comp, "Is neg : "+txt);
				comp.requestFocus();
				return Integer.MIN_VALUE;
			}
			catch (NumberFormatException exc) {
				JOptionPane.showMessageDialog(comp, "Is not a integer number : "+txt);
				comp.requestFocus();
				return Integer.MIN_VALUE;
			}
		}

		private boolean verifyInput()
		{
            // Each parse gets its own store from the factory rather than reusing the one from an
            // earlier press.
            _store = AlbiStoreFactory.getInstance().createStore();
            AraliaParser parser = new AraliaParser(new StringReader(_expressionCtrl.getText()), (Store)_store.getStore(), AraliaParser.START_LAW);
            AlbiErrorHandler error = new AlbiErrorHandler();
            parser.setErrorHandler("Expression", error);
            parser.parse();
            // Errors are collected by the handler, not thrown. Any error stops here, before
            // _expression is replaced.
            if (! error.isEmpty()) {
                JOptionPane.showMessageDialog(_expressionCtrl, "ParseError");
				_expressionCtrl.requestFocus();
            	return false;
            }
            _expression = (Expression)parser._result;
            // The fields are checked in order: tries, intervals, seed. The first bad one returns
            // false and the rest are not read, so fields updated earlier in this call keep their
            // new values.
            _tries = verifyInteger(_triesCtrl);
            if (Integer.MIN_VALUE == _tries)
            	return false;
            _intervals = verifyInteger(_intervalCtrl);
            if (Integer.MIN_VALUE == _intervals)
            	return false;
            _seed = verifyInteger(_seedCtrl);
            if (Integer.MIN_VALUE == _seed)
            	return false;
            return true;
		}
		
		private void fillResults()
		{
			// Compute results with random
	        HistogramizerFixStep h = new HistogramizerFixStep(_intervals);
	        // Both accumulators receive every sampled value. The histogram uses fixed-width
	        // intervals, and the quantilizer produces the quantile list.
	        AlbiQuantilizer q = new QuantilizerExcel();
	        Random random = new Random(_seed);
	        // The timing starts before the properties are built and the loop runs, and ends after
	        // the last try.
	        _resultTime = System.nanoTime();
	        // These properties return 2 for the ratechi2 modifier key. Every other integer key
	        // falls back to the default behaviour.
	        AlbiProperties props = new AlbiProperties.Default() {
	        	public int getIntegerProperty(String key, int defaultValue)
	        	{
	        		if (AlbiCompute.PROP_RATECHI2_MODIFIER.equals(key)) {
	        			return 2;
	        		}
	        		return super.getIntegerProperty(key, defaultValue);
	        	}
	        };

		    // With tries set to 0 the loop does nothing, and the accumulators are asked for
		    // results without any values.
		    for (int i=0; i<_tries; i++) 
		    {
		        // Each try clears the expression, replays it with the shared Random and
		        // properties, and then passes the resulting value to both accumulators.
		        _expression.clearValue();
		        _expression.playSensibility(random, props);
		        h.addValue(_expression.getValue());
		        q.addValue(_expression.getValue());
		    }
	        _resultTime = System.nanoTime() - _resultTime;
	        // compute histogram & quantiles
	        _results = h.computeHistogram();
	        // Asks for 20 quantiles. displayResult prints however many come back.
	        _quantiles = q.computeQuantiles(20);

	        _resultMin = h.getMinValue();
	        _resultMax = h.getMaxValue();
	        _resultMean = h.getMeanValue();
	        _resultMediane = h.getMedianeValue();
		}

		/**
		 * Writes one "begin;end;count" line per interval, a blank line, the quantiles one per
		 * tab-indented line, then Min, Mean, Median and Max, and finally the time in nanoseconds.
		 */
		private void displayResult()
		{
			if (! verifyInput()) return;
			fillResults();
			// compute display text
	        StringBuffer sb = new StringBuffer();
	        for (int i=0; i<_results.length; i++) 
	        {
	        	sb.append(_results[i].getBegin()).append(";");
	        	sb.append(_results[i].getEnd()).append(";");
	        	sb.append(_results[i].getValue());
	        	sb.append("\n");
	        }
	        sb.append("\n");
	        if (_quantiles.length > 0) 
	        {
	        	for (int i=0; i<_quantiles.length; i++) sb.append("\t").append(_quantiles[i]).append(",\n");
	        	// Removes the final ",\n" so the last quantile has no trailing comma. For example,
	        	// quantiles {1.0, 2.0} give "\t1.0,\n\t2.0,\n", which is trimmed to
	        	// "\t1.0,\n\t2.0" before the newline is added. The length check keeps this
	        	// deletion from cutting into the interval lines when there are no quantiles.
	        	sb.delete(sb.length() - 2, sb.length());
	        	sb.append("\n");
	        }
	        sb.append("Min=").append(_resultMin).append("\n");
	        sb.append("Mean=").append(_resultMean).append("\n");
	        sb.append("Medi=").append(_resultMediane).append("\n");
	        sb.append("Max=").append(_resultMax).append("\n");
	        sb.append("\n");
	        sb.append("Time=").append(_resultTime).append("\n");
			// display results
	        _resultCtrl.setText(sb.toString());
		}

		/**
		 * Turns each histogram interval into one bar of a single series "C1", labelled with its
		 * bounds formatted by %g. The chart is built without a title, and the expression text
		 * becomes the dialog title instead.
		 */
		private void displayChart()
		{
			if (! verifyInput()) return;
			fillResults();
			
	        // create chart
	        String title = _expressionCtrl.getText();
	        DefaultCategoryDataset dataSet = new DefaultCategoryDataset();
	        for (int i=0; i<_results.length; i++) 
	        {
	        	String abscisse = String.format("[%g;%g]", _results[i].getBegin(), _results[i].getEnd());
	        	dataSet.addValue(_results[i].getValue(), "C1", abscisse);
	        }
	        JFreeChart chart = createChart(null, dataSet);
	
	        // display chart
	        JDialog dlgChart = new JDialog(_owner, title, false);
	        ChartPanel panelChart = new ChartPanel(chart);
	        dlgChart.getContentPane().add(panelChart);
	        // Ctrl+Shift+Alt+F12 runs a CaptureAction on this chart while the chart window has
	        // focus.
	        dlgChart.getRootPane().getActionMap().put("COPY_SCREEN", new CaptureAction(panelChart, chart));
	        dlgChart.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ctrl shift alt F12"), "COPY_SCREEN");
	        dlgChart.pack();
	        dlgChart.setVisible(true);
		}

		/**
		 * Builds a vertical bar chart with no legend, tooltips or URLs. Two subtitles show the
		 * mean with the median and the min with the max, so the statistics fields must already be
		 * filled.
		 */
		private JFreeChart createChart(String title, CategoryDataset dataset) 
		{
	        JFreeChart chart = ChartFactory.createBarChart(
	            title,      // chart title
	            "Interval",     // domain axis label
	            "Number",     // range axis label
	            dataset,            // data
	            PlotOrientation.VERTICAL,
	            false,               // include legend
	            false,               // tooltips
	            false               // urls
	        );      
	        StringBuilder sb = new StringBuilder();
	        sb.append("Mean=").append(_resultMean).append("  ");
	        sb.append("Medi=").append(_resultMediane);
	        chart.addSubtitle(new TextTitle(sb.toString()));
	        StringBuilder sb1 = new StringBuilder();
	        sb1.append("Min=").append(_resultMin).append("  ");
	        sb1.append("Max=").append(_resultMax);
	        chart.addSubtitle(new TextTitle(sb1.toString()));
	      
	        CategoryPlot plot = (CategoryPlot) chart.getPlot();
	        CategoryAxis domainXAxis = plot.getDomainAxis();
	        ValueAxis rangeYAxis = plot.getRangeAxis();
	        // Category tick labels and marks are hidden, so the UP_90 label position and the
	        // offset only apply if they are turned back on. Value-axis ticks stay visible.
	        domainXAxis.setTickLabelsVisible(false);
	        domainXAxis.setTickMarksVisible(false);
	        rangeYAxis.setTickLabelsVisible(true);
	        rangeYAxis.setTickMarksVisible(true);
	        domainXAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_90);
	        domainXAxis.setCategoryLabelPositionOffset(5);
	        domainXAxis.setCategoryMargin(.1);
	        
	        return chart;
	    }
	}
	
	/**
	 * setVisible blocks until the modal dialog closes, and then System.exit stops the JVM,
	 * including any chart windows still open.
	 */
	public static void main(String[] args)
	{
        JDialog dlg = new JDialog();
        dlg.getContentPane().add(new PlotExprPanel(dlg));
        dlg.setTitle("Plot Expression");
        dlg.pack();
        dlg.setModal(true);
        dlg.setVisible(true);
        System.exit(0);
	}
}
