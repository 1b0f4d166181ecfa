/*
 * Lets a user enter up to three expressions (red, blue, green), evaluate each one over a grid of
 * times, and show the values as text or as a line chart. A static block opens one shared session
 * through AraliaLaunch when the class loads. Text starting with "aralia " is sent to that session
 * as a law; any other text is parsed by AraliaParser into an Expression against a fresh store. The
 * Compute and Display buttons both run verifyInput and then fillResults, which fill a shared time
 * list and one result list per active colour; displayResult prints these lists and displayChart
 * plots them. The radio buttons choose Q(t), W(t) or Lbd(t), and the optional mean integrates each
 * series with the trapezoid rule.
 */
package com.draririo.albizia.expression.plot;

import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiProperties;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.api.AlbiStoreFactory;
import com.draririo.albizia.expression.Expression;
import com.draririo.albizia.parser.aralia.AraliaParser;
import com.draririo.albizia.store.Store;
import com.draririo.albizia.util.AraliaLaunch;
import com.draririo.albizia.util.CaptureAction;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class PlotExpression {
	private final static boolean DISPLAY_COLS = false;

	/**
	 * Initial text of the red area; it has no "aralia " prefix, so verifyExpression parses it like
	 * any typed text.
	 */
	public final static String DEFAULT_RED_EXPRESSION =
		  "Weibull-periodic" +
		  " 1480.0 50000.0 1.5" +
		  " 1480.0 8760.0 1.0 0.3 0.0" +
		  " 0.9 1.0";

	/**
	 * Empty defaults mean only red is evaluated at start, because verifyInput skips an empty blue
	 * area and an empty green area.
	 */
	public final static String DEFAULT_BLUE_EXPRESSION = "";
	public final static String DEFAULT_GREEN_EXPRESSION = "";

	/**
	 * Shared by every panel; stays null when the session could not be opened, and then
	 * computeAraliaPr returns NaN.
	 */
	static AraliaLaunch __AraliaConnect = null;
	/**
	 * Output buffer reused by every query; each query clears it after reading, so its lines never
	 * mix with the next query's lines.
	 */
	static ArrayList <String> __AraliaResult = null;
	static {
		__AraliaResult = new ArrayList <String> ();
		__AraliaConnect = new AraliaLaunch ("aralia");
    	__AraliaConnect.setPrompt ("aralia >");

        // On success, three setup commands set 16 significant digits, define r as a, and ask for a
        // BDD of r; later queries then only replace the law of a and query r.
        if (__AraliaConnect.openSession ()) {
        	/* Set High precision */
        	__AraliaConnect.sendCommand ("option set significant-digits 16;\n", null);

        	/* Define a compute for Pr and UFI */
        	__AraliaConnect.sendCommand ("r := a;\n", null);
        	__AraliaConnect.sendCommand ("compute BDD r;\n", null);
        	// Leaves the shared buffer empty before the first query.
        	__AraliaResult.clear ();
        }
        else {
        	// A null session makes computeAraliaPr return NaN for every law.
        	__AraliaConnect = null;
        }
	}

	/**
	 * Sets the law of a to the given text, asks for UFI or Pr of r at the given time, and scans
	 * the output list for the first line starting with "UFI(r)/BDD" or "Pr(r)/BDD", parsing the
	 * rest of that line as the value. For example "Pr(r)/BDD 0.25" gives 0.25. It returns 0.0 when
	 * no line matches. A malformed number throws NumberFormatException. The time is joined with
	 * Double.toString, so 24 is sent as "24.0".
	 */
	static double computeAraliaPr (String law, double time, boolean UFI) {
		if (__AraliaConnect == null) {
			return Double.NaN;
		}

		/* Load the law */
		__AraliaConnect.sendCommand ("law a " + law + ";\n", null);
		if (UFI) {
			__AraliaConnect.sendCommand ("compute UFI r at " + time + ";\n", __AraliaResult);
		}
		else {
			__AraliaConnect.sendCommand ("compute Pr r at " + time + ";\n", __AraliaResult);
		}
		double result = 0.0;
  		for (int i=0; i<__AraliaResult.size (); i++) {
  			String line = __AraliaResult.get (i);
  			if (line.startsWith (UFI ? "UFI(r)/BDD" : "Pr(r)/BDD")) {
  				String value = line.substring ((UFI ? "UFI(r)/BDD" : "Pr(r)/BDD").length ()).trim ();
  				result = Double.parseDouble (value);
  				break;
  			}
		}
  		// Clears the buffer so the next call reads only its own output.
  		__AraliaResult.clear ();
  		return result;
	}

	/**
	 * Holds the form controls together with the inputs and results of the last run. verifyInput
	 * writes the parsed fields, fillResults writes the lists, and the display methods read both,
	 * so the three must run in that order.
	 */
	static class PlotExprPanel extends JPanel {
		JDialog _owner;
		JTextArea _exprRedCtrl;
		JTextArea _exprBlueCtrl;
		JTextArea _exprGreenCtrl;
		JTextField _timeFromCtrl;
		JTextField _timeToCtrl;
		JTextField _timeStepCtrl;
		JCheckBox _addTimesCtrl;
		JCheckBox _meansCtrl;
		JRadioButton _qCtrl;
		JRadioButton _UFISelectCtrl;
		JRadioButton _LambdaCtrl;

		JTextArea _resultCtrl;
		JCheckBox _legendCtrl;

		/**
		 * A new store is created on every verifyInput; expressions are parsed into it, and
		 * fillResults sets its time at each sample.
		 */
		AlbiStore _store;
		Expression _redExpression;
		Expression _blueExpression;
		Expression _greenExpression;
		/**
		 * Law text with the prefix removed; for each colour, at most one of the law and the
		 * Expression is set.
		 */
		String _redAraliaLaw;
		String _blueAraliaLaw;
		String _greenAraliaLaw;
		/**
		 * After validation: non-negative, From < To, and 0 < Step <= To - From.
		 */
		double _timeFrom;
		double _timeTo;
		double _timeStep;

		/**
		 * Builds a single-column grid from top to bottom: three expression areas, the options
		 * panel, the button row and the result area; line counts the rows.
		 */
		PlotExprPanel (JDialog owner) {
			super (new GridBagLayout ());
			_owner = owner;
			int line = 0;

			/* line 1 */
			_exprRedCtrl = new JTextArea (2, 30);
			JScrollPane expressionScroll = new JScrollPane (_exprRedCtrl);
			expressionScroll.setBorder (BorderFactory.createTitledBorder ("Red Expression"));
			// A weighty of 10 lets the rows share spare height; only the result area also gets
			// weightx and BOTH fill, so it takes the extra width.
			add (expressionScroll, new GridBagConstraints (0, line++, 1, 1, 0.0f, 10.0f,
					GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			         new Insets (2, 2, 2, 2), 0, 0));

			/* line 2 */
			_exprBlueCtrl = new JTextArea (2, 30);
			JScrollPane expressionScrollBlue = new JScrollPane (_exprBlueCtrl);
			expressionScrollBlue.setBorder (BorderFactory.createTitledBorder ("Blue Expression"));
			add (expressionScrollBlue, new GridBagConstraints (0, line++, 1, 1, 0.0f, 10.0f,
					GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			         new Insets (2, 2, 2, 2), 0, 0));


			/* line 3 */
			_exprGreenCtrl = new JTextArea (2, 30);
			JScrollPane expressionScrollGreen = new JScrollPane (_exprGreenCtrl);
			expressionScrollGreen.setBorder (BorderFactory.createTitledBorder ("Green Expression"));
			add (expressionScrollGreen, new GridBagConstraints (0, line++, 1, 1, 0.0f, 10.0f,
					GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			         new Insets (2, 2, 2, 2), 0, 0));

			/* Option */
			_timeFromCtrl = new JTextField (5);
			_timeToCtrl = new JTextField (5);
			_timeStepCtrl = new JTextField (5);
			_qCtrl = new JRadioButton ("Q(t)");
			_UFISelectCtrl = new JRadioButton ("W(t)");
			_LambdaCtrl = new JRadioButton ("Lbd(t)");
			_addTimesCtrl = new JCheckBox ("add times");
			_meansCtrl = new JCheckBox ("means");
			// The group makes the three radio buttons exclusive; Q(t) starts selected, so
			// fillResults uses getValue until the user picks another.
			ButtonGroup grp = new ButtonGroup ();
			grp.add (_qCtrl);
			grp.add (_UFISelectCtrl);
			grp.add (_LambdaCtrl);
			_qCtrl.setSelected (true);

			/* line 4 */
			JPanel timePanel = new JPanel (new GridBagLayout ());
			timePanel.add (new JLabel ("From"), new GridBagConstraints (0, 0, 1, 1, 0.0f, 0.0f,
					GridBagConstraints.EAST, GridBagConstraints.NONE,
		             new Insets (2, 2, 2, 2), 0, 0));
			timePanel.add (_timeFromCtrl, new GridBagConstraints (1, 0, 1, 1, 0.0f, 10.0f,
		          GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
		          new Insets (2, 2, 2, 2), 0, 0));

			timePanel.add (new JLabel ("To"), new GridBagConstraints (2, 0, 1, 1, 0.0f, 0.0f,
					GridBagConstraints.EAST, GridBagConstraints.NONE,
		          new Insets (2, 2, 2, 2), 0, 0));
			timePanel.add (_timeToCtrl, new GridBagConstraints (3, 0, 1, 1, 0.0f, 10.0f,
			          GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
			          new Insets (2,2,2,2), 0, 0));

			timePanel.add (new JLabel ("Step"), new GridBagConstraints (4, 0, 1, 1, 0.0f, 0.0f,
					GridBagConstraints.EAST, GridBagConstraints.NONE,
		          new Insets (2, 2, 2, 2), 0, 0));
			timePanel.add (_timeStepCtrl, new GridBagConstraints (5, 0, 1, 1, 0.0f, 10.0f,
			          GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
			          new Insets (2, 2, 2, 2), 0, 0));
			timePanel.add (_addTimesCtrl, new GridBagConstraints (6, 0, 1, 1, 0.0f, 10.0f,
			          GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
			          new Insets (2, 2, 2, 2), 0, 0));

			JPanel computeOptions = new JPanel (new GridBagLayout ());
			computeOptions.add (_qCtrl, new GridBagConstraints (0, 1, 1, 1, 0.0f, 10.0f,
			          GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
			          new Insets (2, 2, 2, 2), 0, 0));
			computeOptions.add (_UFISelectCtrl, new GridBagConstraints (1, 1, 1, 1, 0.0f, 10.0f,
			          GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
			          new Insets (2, 2, 2, 2), 0, 0));
			computeOptions.add (_LambdaCtrl, new GridBagConstraints (2, 1, 1, 1, 0.0f, 10.0f,
			          GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
			          new Insets (2, 2, 2, 2), 0, 0));
			computeOptions.add (_meansCtrl, new GridBagConstraints (3, 1, 1, 1, 0.0f, 10.0f,
			          GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
			          new Insets (2, 2, 2, 2), 0, 0));
			// The nested options row spans six columns under the time fields.
			timePanel.add (computeOptions, new GridBagConstraints (0, 1, 6, 1, 0.0f, 10.0f,
			          GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
			          new Insets (0, 0, 0, 0), 0, 0));
			timePanel.setBorder (BorderFactory.createTitledBorder ("Options"));
			add (timePanel, new GridBagConstraints (0, line++, 1, 1, 0.0f, 10.0f,
			          GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			         new Insets (2, 2, 2, 2), 0, 0));

			/* line 5 */
			JPanel computePanel = new JPanel (new GridLayout (1, 2, 5, 5));
			JButton computeBut = new JButton ("Compute");
			// Both buttons validate and compute again from the current text; nothing is kept from
			// the previous click.
			computeBut.addActionListener (new ActionListener () {
				public void actionPerformed (ActionEvent e) {
					displayResult ();
				}
			});
			computePanel.add (computeBut);
			JButton displayBut = new JButton ("Display");
			displayBut.addActionListener (new ActionListener () {
				public void actionPerformed (ActionEvent e) {
					displayChart ();
				}
			});
			computePanel.add (displayBut);
			_legendCtrl = new JCheckBox ("Legend");
			_legendCtrl.setSelected (true);
			computePanel.add (_legendCtrl);
			add (computePanel, new GridBagConstraints (0, line++, 1, 1, 0.0f, 0.0f,
		          GridBagConstraints.CENTER, GridBagConstraints.NONE,
		          new Insets (2, 2, 2, 2), 0, 0));

			/* line 6 */
			_resultCtrl  = new JTextArea (20, 30);
			JScrollPane resultScroll = new JScrollPane (_resultCtrl);
			resultScroll.setBorder (BorderFactory.createTitledBorder ("Result"));
			add (resultScroll, new GridBagConstraints (0, line++, 1, 1, 10.0f, 10.0f,
		          GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                  new Insets (2, 2, 2, 2), 0, 0));

			/*  Default value */
			_exprRedCtrl.setText (DEFAULT_RED_EXPRESSION);
			_exprBlueCtrl.setText (DEFAULT_BLUE_EXPRESSION);
			_exprGreenCtrl.setText (DEFAULT_GREEN_EXPRESSION);
			// With these defaults 87600 / 24 = 3650 steps, so the grid holds 3651 times from 0 to
			// 87600.
			_timeFromCtrl.setText ("0");
			_timeToCtrl.setText ("87600");
			_timeStepCtrl.setText ("24");

		}

		/**
		 * Parses the field; on a negative value or text that is not a number, it shows a message,
		 * focuses the field and returns NaN, which callers treat as failure. Zero is accepted
		 * here; a zero step is refused later in verifyInput.
		 */
		private double verifyDouble (JTextComponent comp) {
			String txt = comp.getText ();
			try {
				double result = Double.parseDouble (txt);
				if (result < 0) {
					JOptionPane.showMessageDialog (comp, "Is neg : " + txt);
					comp.requestFocus ();
					return Double.NaN;
				}
				else {
					return result;
				}
			}
			catch (NumberFormatException exc) {
				JOptionPane.showMessageDialog (comp, "Is not a floating number : " + txt);
				comp.requestFocus ();
				return Double.NaN;
			}
		}
		
		/**
		 * Parses the text as a law (START_LAW) into the current store; if the error handler has
		 * collected anything, it shows "ParseError", focuses the source area and returns null.
		 */
		private Expression verifyExpression (String txt, JComponent src) {
			AraliaParser parser = new AraliaParser (new StringReader (txt), (Store)_store.getStore (), AraliaParser.START_LAW);
			AlbiErrorHandler error = new AlbiErrorHandler ();
			parser.setErrorHandler ("Expression", error);
			parser.parse ();
			if (!error.isEmpty ()) {
				JOptionPane.showMessageDialog (src, "ParseError");
				src.requestFocus ();
				return null;
			}
			return (Expression)parser._result;
		}
		
		/**
		 * Text starting with this prefix, space included, goes to the external session; "aralia X"
		 * becomes the law "X".
		 */
		private static String araliaPrefix = "aralia ";
		/**
		 * Sorted times of the last run; each result list that is not null holds one value per
		 * entry, in the same order.
		 */
		List <Double> _times;
		List <Double> _redResults; 
		List <Double> _blueResults; 
		List <Double> _greenResults; 
		
		/**
		 * Resets every parsed field and makes a new store, then checks red always, blue only when
		 * its area is non-empty, and green only when blue is also non-empty, then the three times.
		 * It stops at the first failure after showing a message. Red is never skipped, so an empty
		 * red area still goes to the parser.
		 */
		private boolean verifyInput () {
			_redExpression = _blueExpression = _greenExpression = null;
			_redAraliaLaw = _blueAraliaLaw = _greenAraliaLaw = null;
			_store = AlbiStoreFactory.getInstance ().createStore ();
			if (_exprRedCtrl.getText ().startsWith (araliaPrefix)) {
				_redAraliaLaw = _exprRedCtrl.getText ().substring (araliaPrefix.length ());
			}
			else {
				_redExpression = verifyExpression (_exprRedCtrl.getText (), _exprRedCtrl);
				if (_redExpression == null) {
					return false;
				}
			}
			if (_exprBlueCtrl.getText ().length () > 0) {
				if (_exprBlueCtrl.getText ().startsWith (araliaPrefix)) {
					_blueAraliaLaw = _exprBlueCtrl.getText ().substring (araliaPrefix.length ());
				}
				else {
					_blueExpression = verifyExpression (_exprBlueCtrl.getText (), _exprBlueCtrl);
					if (_blueExpression == null) {
						return false;
					}
				}
				// Nested inside the blue check, so green text is ignored while the blue area is
				// empty.
				if (_exprGreenCtrl.getText ().length () > 0) {
					if (_exprGreenCtrl.getText ().startsWith (araliaPrefix)) {
						_greenAraliaLaw = _exprGreenCtrl.getText ().substring (araliaPrefix.length ());
					}
					else {
						_greenExpression = verifyExpression (_exprGreenCtrl.getText (), _exprGreenCtrl);
						if (_greenExpression == null) {
							return false;
						}
					}
				}
			}
			_timeFrom = verifyDouble (_timeFromCtrl);			
			if (Double.isNaN (_timeFrom)) {
				return false;
			}

			_timeTo = verifyDouble (_timeToCtrl);			
			if (Double.isNaN (_timeTo)) {
				return false;
			}

			_timeStep = verifyDouble (_timeStepCtrl);
			if (Double.isNaN (_timeStep)) {
				return false;
			}
			
			// Rejects an empty or reversed range, a zero step and a step wider than the range.
			// Negative values were already refused by verifyDouble.
			if (_timeFrom >= _timeTo) {
				JOptionPane.showMessageDialog (_timeToCtrl, "From >= To");
				_timeToCtrl.requestFocus ();
				return false;
			}
			else if (_timeStep == 0) {
				JOptionPane.showMessageDialog (_timeStepCtrl, "Step = 0");
				_timeStepCtrl.requestFocus ();
				return false;
			}
			else if ((_timeTo - _timeFrom) < _timeStep) {
				JOptionPane.showMessageDialog (_timeStepCtrl, "To - From < Step");
				_timeStepCtrl.requestFocus ();
				return false;
			}
			
			return true;
		}
				
		/**
		 * Adds From, From+Step, and so on while the time is <= To, then makes sure To is included.
		 * For From 0, To 50, Step 24 the loop adds 0, 24 and 48, so the set is 0, 24, 48, 50. For
		 * To 48 nothing extra is added. The TreeSet keeps the times sorted and drops duplicates,
		 * so singular points that fall on the grid appear once.
		 */
		private Collection <Double> createTimes (boolean addSingularPoint) {
			TreeSet <Double> times = new TreeSet <Double> ();
			double time;
			for (time = _timeFrom; time <= _timeTo; time += _timeStep) {
				times.add (time);
			}
			// The loop ends one step past the last time it added; stepping back gives that time
			// for the comparison with To.
			time -= _timeStep;
			if (time != _timeTo) {
				time = _timeTo;
				times.add (time);
			}
			// Only parsed expressions add singular points within the grid's first and last time;
			// law-based colours add none.
			if (addSingularPoint) {
				double minTime = times.first ().doubleValue ();
				double maxTime = times.last ().doubleValue ();
				if (_redExpression != null) {
					_redExpression.addSingularPoints (times, minTime, maxTime); 
				}
				if (_blueExpression != null) {
					_blueExpression.addSingularPoints (times, minTime, maxTime); 
				}
				if (_greenExpression != null) {
					_greenExpression.addSingularPoints (times, minTime, maxTime); 
				}
			}
			
			return times;
		}
				
		/**
		 * Builds the time list, creates a result list for each colour that has an expression or a
		 * law, prepares every parsed expression with the full time set, then sets the store time
		 * for each time and reads one value per colour.
		 */
		private void fillResults () {
			/* Create times */
			_times = new ArrayList <Double> (createTimes (_addTimesCtrl.isSelected ()));

			_greenResults = _blueResults = _redResults = null;			
			if (_redExpression != null || _redAraliaLaw != null) {
				_redResults = new ArrayList <Double> ();
			}
			if (_blueExpression != null || _blueAraliaLaw != null) {
				_blueResults = new ArrayList <Double> ();
			}
			if (_greenExpression != null || _greenAraliaLaw != null) {
				_greenResults = new ArrayList <Double> ();
			}
			
			// prepareCompute receives a sorted set built from the final time list, so it includes
			// the added singular points.
			TreeSet <Double> prepareTime = new TreeSet <Double> (_times);
			AlbiProperties.DecodeProperties props = new AlbiProperties.DecodeProperties ();
			if (_redExpression != null) {
				_redExpression.prepareCompute (_store, prepareTime, props); 
			}
			if (_blueExpression != null) {
				_blueExpression.prepareCompute (_store, prepareTime, props); 
			}
			if (_greenExpression != null) {
				_greenExpression.prepareCompute (_store, prepareTime, props); 
			}
			// The buttons are exclusive, so at most one flag is true; when neither is true,
			// getValue gives Q(t).
			boolean ufi = _UFISelectCtrl.isSelected ();
			boolean lambda = _LambdaCtrl.isSelected ();
			
			for (int i=0; i<_times.size (); i++) {
				double time = _times.get (i).doubleValue ();
				// The store time is set before any expression is read at this sample.
				_store.setTime (time);
				
				if (_redExpression != null) {
					_redExpression.clearValue ();
					if (ufi) {
						_redResults.add (_redExpression.getUFIValue ());
					}
					else if (lambda) {
						_redResults.add (_redExpression.getLbdValue ());
					}
					else {
						_redResults.add (_redExpression.getValue ());
					}
				}
				else if (_redAraliaLaw != null) {
					// A law gets only Pr or UFI: with Lbd(t) selected ufi is false, so Pr is
					// requested. Each time costs one round trip to the session.
					_redResults.add (computeAraliaPr (_redAraliaLaw, time, ufi));
				}

				if (_blueExpression != null) {
					_blueExpression.clearValue ();
					if (ufi) {
						_blueResults.add (_blueExpression.getUFIValue ());			
					}
					else if (lambda) {
						_blueResults.add (_blueExpression.getLbdValue ());
					}
					else {
						_blueResults.add (_blueExpression.getValue ());			
					}
				}
				else if (_blueAraliaLaw != null) {
					_blueResults.add (computeAraliaPr (_blueAraliaLaw, time, ufi));
				}

				if (_greenExpression != null) {
					_greenExpression.clearValue ();
					if (ufi) {
						_greenResults.add (_greenExpression.getUFIValue ());
					}
					else if (lambda) {
						_greenResults.add (_greenExpression.getLbdValue ());
					}
					else {
					    _greenResults.add (_greenExpression.getValue ());
					}
				}
				else if (_greenAraliaLaw != null) {
					_greenResults.add (computeAraliaPr (_greenAraliaLaw, time, ufi));
				}
			}
		}
		
		/**
		 * Trapezoid average over the whole range. For times 0, 24, 48 and values 1, 3, 5:
		 * (1+3)/2*24 = 48, (3+5)/2*24 = 96, and the sum 144 divided by 48 gives 3. createTimes
		 * always includes both From and To with From < To, so there are at least two points and
		 * the divisor is positive; a NaN value makes the mean NaN.
		 */
		private double computeMeans (List <Double> result) {
			double sum = 0;
			double oldTime = _times.get (0).doubleValue ();
			double oldValue = result.get (0).doubleValue ();

			for (int i=1; i<_times.size (); i++) {
				sum += (result.get (i).doubleValue () + oldValue)/2 * (_times.get (i).doubleValue () - oldTime);
				oldTime = _times.get (i).doubleValue ();
				oldValue = result.get (i).doubleValue ();
			}
			return sum / (_times.get (_times.size () - 1).doubleValue () - _times.get (0).doubleValue ());
		}

		/**
		 * Writes each active series as lines of "time,\tvalue", in the order red, blue, green,
		 * with a blank line after each series and the means last when they are asked for.
		 */
		private void displayResult () {

			if (!verifyInput ()) {
				return;
			}
			
			fillResults ();

			/* Display Result */
			StringBuffer sb = new StringBuffer ();
			if (_redResults != null) {
				for (int i=0; i<_times.size (); i++) {
					sb.append (_times.get (i)).append (",\t");			
					sb.append (_redResults.get (i));
					// Every line but the last of a series ends with a comma.
					if ((i+1) < _times.size ()) {
						sb.append (",");
					}
					sb.append ("\n");
				}
				sb.append ("\n");
			}
			if (_blueResults != null) {
				for (int i=0; i<_times.size (); i++) {
					sb.append (_times.get (i)).append (",\t");			
					sb.append (_blueResults.get (i));
					if ((i+1) < _times.size ()) {
						sb.append (",");
					}
					sb.append ("\n");
				}
				sb.append ("\n");
			}	
			if (_greenResults != null) {
				for (int i=0; i<_times.size (); i++) {
					sb.append (_times.get (i)).append (",\t");			
					sb.append (_greenResults.get (i));
					if ((i+1) < _times.size ()) {
						sb.append (",");
					}
					sb.append ("\n");
				}
				sb.append ("\n");
			}		
			
			if (_meansCtrl.isSelected ()) {
				if (_redResults != null) {
					sb.append ("Mean(red) = ").append (computeMeans (_redResults)).append ("\n");
				}
				if (_blueResults != null) {
					sb.append ("Mean(blue) = ").append (computeMeans (_blueResults)).append ("\n");
				}
				if (_greenResults != null) {
					sb.append ("Mean(green) = ").append (computeMeans (_greenResults)).append ("\n");
				}
			}
			_resultCtrl.setText (sb.toString ());
		}
		
		/**
		 * Keeps only the first line and adds "..."; because pos must be > 0, text that begins with
		 * a newline is returned whole.
		 */
		private String trimLegend (String legend) {
			int pos = legend.indexOf ("\n");
			if (pos > 0) {
				return legend.substring (0, pos) + "...";
			}
			return legend;
		}
		
		/**
		 * Recomputes the values, builds one series per active colour without NaN points, shows the
		 * means when asked, and opens a new chart dialog on every click.
		 */
		private void displayChart () {
			if (!verifyInput ()) {
				return;
			}
			
			fillResults ();
			
			/* Display Result */
			String title = "PlotExpression";
			XYSeriesCollection dataSet = new XYSeriesCollection ();
			// After a successful verifyInput red always has an expression or a law, so its series
			// is built without a check.
			XYSeries redSeries = new XYSeries (trimLegend (_exprRedCtrl.getText ()));
			XYSeries greenSeries = null, blueSeries = null;
			if (_blueResults != null) {
				blueSeries = new XYSeries (trimLegend (_exprBlueCtrl.getText ()));
			}
			if (_greenResults != null) {
				greenSeries = new XYSeries (trimLegend (_exprGreenCtrl.getText ()));
			}
			for (int i=0; i<_times.size (); i++) {
				Double x = _times.get (i);
				// NaN points are left out; with no external session a law-based series therefore
				// stays empty.
				if (x.isNaN ()) {
					continue;
				}
 				
				if (_redResults != null) {
					Double y = _redResults.get (i);
					if (!y.isNaN ()) {
						redSeries.add (x, y);
					}
				}
				if (_blueResults != null) {
					Double y = _blueResults.get (i);
					if (!y.isNaN ()) {
						blueSeries.add (x, y);
					}
				}
				if (_greenResults != null) {
					Double y = _greenResults.get (i);
					if (!y.isNaN ()) {
						greenSeries.add (x, y);
					}
				}
			}
			if (redSeries != null) {
				dataSet.addSeries (redSeries);
			}
			if (blueSeries != null) {
				dataSet.addSeries (blueSeries);
			}
			if (greenSeries != null) {
				dataSet.addSeries (greenSeries);
			}

			if (_meansCtrl.isSelected ()) {
				StringBuffer sb = new StringBuffer ();
				if (_redResults != null) {
					sb.append ("Mean(red) = ").append (computeMeans (_redResults)).append ("\n");
				}
				if (_blueResults != null) {
					sb.append ("Mean(blue) = ").append (computeMeans (_blueResults)).append ("\n");
				}
				if (_greenResults != null) {
					sb.append ("Mean(green) = ").append (computeMeans (_greenResults)).append ("\n");
				}
				// The means replace whatever the result area held.
				_resultCtrl.setText (sb.toString ());
			}

			JFreeChart chart = createChart (title, dataSet, _legendCtrl.isSelected ());
			// Non-modal with the panel's dialog as owner, so several charts can stay open at once.
			final JDialog dlgChart = new JDialog (_owner, title, false);
			dlgChart.getContentPane ().add (new ChartPanel (chart));
			// Ctrl+Shift+Alt+F12 paints the whole dialog into an RGB image and puts it on the
			// system clipboard from a separate thread.
			dlgChart.getRootPane ().getActionMap ().put ("COPY_SCREEN", new AbstractAction () {
				public void actionPerformed (ActionEvent e) {
					int width = dlgChart.getWidth ();
					int height = dlgChart.getHeight ();
					BufferedImage image =
						new BufferedImage (width, height, BufferedImage.TYPE_INT_RGB);
					Graphics2D g = image.createGraphics ();
					dlgChart.paintAll (g);
					g.dispose();
					final CaptureAction.TransferableImage transferable = new CaptureAction.TransferableImage (image);
					Thread t = new Thread ("System Clipboard") {
						public void run () {
							Toolkit.getDefaultToolkit ().getSystemClipboard ().setContents (transferable, null);
						}
					};
					t.start ();
				}
			});
			dlgChart.getRootPane ().getInputMap (JComponent.WHEN_IN_FOCUSED_WINDOW).put (KeyStroke.getKeyStroke ("ctrl shift alt F12"), "COPY_SCREEN");
			dlgChart.pack ();
			dlgChart.setVisible (true);
		}

		/**
		 * The y-axis label follows the selected radio button. Colours go by series index in the
		 * order the series were added (red, blue, green), so when blue is absent the green series
		 * is index 1 and takes the second colour.
		 */
		private JFreeChart createChart (String title, XYDataset dataset, boolean legend) {
			JFreeChart chart = ChartFactory.createXYLineChart (title,
					"t",
					_UFISelectCtrl.isSelected () ? "W(t)" :
						(_LambdaCtrl.isSelected () ? "Lbd(t)" : "Q(t)"),
					dataset,
					PlotOrientation.VERTICAL,
		            legend, // legend
		            true, // tooltips
		            false // URLs

		    );
		    chart.setAntiAlias (true);
		    // get a reference to the plot for further customisation...
		    XYPlot plot = (XYPlot) chart.getPlot ();
		    plot.setBackgroundPaint (new Color (0xf8, 0xf8, 0xf8));
		    NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis ();
		    // The axis is not forced to include zero, so it can fit values that lie far from zero.
		    rangeAxis.setAutoRangeIncludesZero (false);
	        XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) plot.getRenderer ();
	        int nbrSerie = dataset.getSeriesCount ();
	        for (int i=0; i<nbrSerie; i++) {
		        renderer.setSeriesVisibleInLegend (i, true);
		        renderer.setSeriesStroke (i, new BasicStroke (2.0f));
		        /* Set color */
		        switch (i) {
		        case 0: renderer.setSeriesPaint (i, new Color (0xed, 28, 36)); break;
		        case 1: renderer.setSeriesPaint (i, new Color (0, 0xa2, 232)); break;
		        case 2: renderer.setSeriesPaint (i, new Color (0, 0, 0)); break;
		        }
	        }

		    return chart;

	  }

	}

	/**
 	 * Shows the plot panel in a modal dialog.
	 */
	public static void main (String[] args) {
		// setVisible blocks until the modal dialog closes, then System.exit ends the JVM.
		JDialog dlg = new JDialog ();
		dlg.getContentPane ().add (new PlotExprPanel (dlg));
		dlg.setTitle ("Plot Expression");
		dlg.pack ();
		dlg.setLocationRelativeTo (null);
		dlg.setModal (true);
		dlg.setVisible (true);
		System.exit (0);
	}

}
