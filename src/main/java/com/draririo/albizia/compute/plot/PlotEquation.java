/*
 * Evaluates one or two expressions over a time range and shows the values as text or as a line
 * chart in a Swing dialog. Text typed into each area is either parsed into an AlbiStore and
 * evaluated through a BDD at each time point, or, when it starts with "aralia ", sent to the
 * command session opened once in the static initializer. A button press first runs verifyInput and
 * then fillResults, which together set the shared fields (stores, roots, times and result lists)
 * that displayResult, computeSum and displayChart then read. The Compute choice selects
 * probability, UFI or CFI for every point of a run.
 */
package com.draririo.albizia.compute.plot;

import com.draririo.albizia.api.AlbiBDD;
import com.draririo.albizia.api.AlbiBDDManager;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiExpression;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiStopComputeException;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.api.AlbiStoreFactory;
import com.draririo.albizia.compute.ComputePr;
import com.draririo.albizia.store.Store;
import com.draririo.albizia.util.AraliaLaunch;
import com.draririo.albizia.util.CaptureAction;

import java.awt.BasicStroke;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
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
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class PlotEquation {
  /**
   * Shared by every panel and call; left null when openSession fails, which makes computeAralia
   * return NaN instead of talking to the session.
   */
  static AraliaLaunch __AraliaConnect = null;
  /**
   * One reply buffer for all calls; computeAralia clears it after each parse so replies never pile
   * up.
   */
  static ArrayList<String> __AraliaResult = null;
  /**
   * Runs once at class load, so the session is opened before any panel exists; the digits option
   * is sent only when the session actually opened.
   */
  static
  {
    __AraliaResult = new ArrayList<String>();
    __AraliaConnect  = new AraliaLaunch("aralia");
    __AraliaConnect.setPrompt("aralia >");
    if (__AraliaConnect.openSession())
    {
      __AraliaConnect.sendCommand("option set significant-digits 16;\n",null);
    }
    else
    {
      __AraliaConnect = null;
    }
    __AraliaResult.clear();
  }
  /**
   * Item order in the combo box follows the addItem calls below, and the lower-cased name also
   * becomes the chart's y-axis label.
   */
  enum Compute {
    Pr,
    UFI,
    CFI
  }

  /**
   * Sends the DAG text, then one compute command, and scans the reply for the first line holding
   * "(root)/BDD". The number is read by skipping nine characters, the length of "Pr(r)/BDD", and
   * trimming the rest. With no session it returns NaN; with no matching line it returns 0. The
   * time is joined as a Java double string, so a time of 10 is sent as "at 10.0;".
   */
  static double computeAralia(String dag, String root, double time, Compute compute) {
    if (__AraliaConnect == null) {
      return Double.NaN;
    }
    // The DAG is sent before every compute command with no list to collect its output, so only the
    // compute reply lands in __AraliaResult.
    __AraliaConnect.sendCommand(dag, null);

    switch (compute) {
    case UFI:
      __AraliaConnect.sendCommand("compute UFI " + root + " at " + time + ";\n", __AraliaResult);
      break;

    case CFI:
      __AraliaConnect.sendCommand("compute CFI " + root + " at " + time + ";\n", __AraliaResult);
      break;

    case Pr:
      __AraliaConnect.sendCommand("compute Pr " + root + " at " + time + ";\n", __AraliaResult);
      break;
    }

    // Stays 0 when no reply line matches the root.
    double result = 0;
    for (int i = 0; i < __AraliaResult.size(); i++) {
      String line = __AraliaResult.get(i);
      if (line.contains("(" + root + ")/BDD")) {
        String value = line.substring(("Pr(r)/BDD").length()).trim();
        result = Double.parseDouble(value);
        break;
      }
    }
    // Cleared so the next call scans only its own reply.
    __AraliaResult.clear();
    return result;
  }

  /**
   * Builds the input form, and the Compute and Display buttons each run the whole pipeline from
   * validation to output. The fields below hold the state of the last run.
   */
  static class PlotExprPanel extends JPanel {
    /**
     * Parent for the chart dialogs, which are created non-modal so several charts can stay open.
     */
    JDialog _owner;

    JTextArea _exprRedCtrl;
    JTextArea _exprBlueCtrl;

    JTextField _timeFromCtrl;
    JTextField _timeToCtrl;
    JTextField _timeStepCtrl;
    JComboBox<Compute> _computeSelectCtrl;

    JTextArea _resultCtrl;
    JCheckBox _legendCtrl;

    /**
     * Five rows are stacked by incrementing line: red text, blue text, options, buttons, result.
     * Default values give a ready sample: a red expression with root r, an empty blue one, and
     * times 0 to 400 by 10.
     */
    PlotExprPanel(JDialog owner) {
      super(new GridBagLayout());
      _owner = owner;

      int line = 0;
      _exprRedCtrl = new JTextArea(8, 40);
      JScrollPane scroll = new JScrollPane(_exprRedCtrl);
      scroll.setBorder(BorderFactory.createTitledBorder("Red Expression"));
      add(scroll, new GridBagConstraints(0, line++, 1, 1, 0, 10, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
          new Insets(2, 2, 2, 2), 0, 0));

      _exprBlueCtrl = new JTextArea(8, 40);
      scroll = new JScrollPane(_exprBlueCtrl);
      scroll.setBorder(BorderFactory.createTitledBorder("Blue Expression"));
      add(scroll, new GridBagConstraints(0, line++, 1, 1, 0, 10, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
          new Insets(2, 2, 2, 2), 0, 0));

      _timeFromCtrl = new JTextField(5);
      _timeToCtrl = new JTextField(5);
      _timeStepCtrl = new JTextField(5);
      _computeSelectCtrl = new JComboBox<Compute>();
      _computeSelectCtrl.addItem(Compute.Pr);
      _computeSelectCtrl.addItem(Compute.UFI);
      _computeSelectCtrl.addItem(Compute.CFI);

      JPanel timePanel = new JPanel(new GridBagLayout());
      timePanel.add(new JLabel("From"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.EAST,
          GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
      timePanel.add(_timeFromCtrl, new GridBagConstraints(1, 0, 1, 1, 0, 10, GridBagConstraints.EAST,
          GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
      timePanel.add(new JLabel("To"), new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.EAST,
          GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
      timePanel.add(_timeToCtrl, new GridBagConstraints(3, 0, 1, 1, 0, 10, GridBagConstraints.EAST,
          GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
      timePanel.add(new JLabel("Step"), new GridBagConstraints(4, 0, 1, 1, 0, 0, GridBagConstraints.EAST,
          GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
      timePanel.add(_timeStepCtrl, new GridBagConstraints(5, 0, 1, 1, 0, 10, GridBagConstraints.EAST,
          GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));

      timePanel.add(_computeSelectCtrl, new GridBagConstraints(6, 0, 1, 1, 0, 10, GridBagConstraints.EAST,
          GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));

      timePanel.setBorder(BorderFactory.createTitledBorder("Options"));
      add(timePanel, new GridBagConstraints(0, line++, 1, 1, 0, 10, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
          new Insets(2, 2, 2, 2), 0, 0));

      // With a fixed single row, GridLayout adds a column for each component, so the two buttons
      // and the checkbox end up side by side.
      JPanel computePanel = new JPanel(new GridLayout(1, 2, 5, 5));
      JButton computeBut = new JButton("Compute");
      computeBut.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // A stopped computation is only printed, and the result area keeps its previous text.
          try {
            displayResult();
          } catch (AlbiStopComputeException e1) {
            e1.printStackTrace();
          }
        }
      });
      computePanel.add(computeBut);

      JButton displayBut = new JButton("Display");
      displayBut.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          try {
            displayChart();
          } catch (AlbiStopComputeException e1) {
            e1.printStackTrace();
          }
        }
      });
      computePanel.add(displayBut);
      _legendCtrl = new JCheckBox("Legend");
      _legendCtrl.setSelected(true);
      computePanel.add(_legendCtrl);
      add(computePanel, new GridBagConstraints(0, line++, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
          new Insets(2, 2, 2, 2), 0, 0));

      _resultCtrl = new JTextArea(10, 40);
      scroll = new JScrollPane(_resultCtrl);
      scroll.setBorder(BorderFactory.createTitledBorder("Result"));

      add(scroll, new GridBagConstraints(0, line++, 1, 1, 10, 10, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
          new Insets(2, 2, 2, 2), 0, 0));

      // The text has no "aralia " prefix, so it goes through the store path: r is the AND of
      // leaves a and b, each given a law line.
      _exprRedCtrl.setText(
          "r:=(a&b);\n" +
          "law a periodic-test 1e-4 1e-4 1e+10 300 300 0 20 0 1 0 0;\n" + 
          "law b periodic-test 1e-3 1e-3 1e+10 75 75 0 5 0 1 0 0;\n");

      _exprBlueCtrl.setText("");
      _timeFromCtrl.setText("0");
      _timeToCtrl.setText("400");
      _timeStepCtrl.setText("10");
    }

    /**
     * Returns the parsed value when it is zero or more; otherwise it shows a message, moves focus
     * to the field and returns NaN, which callers treat as rejection.
     */
    private double verifyDouble(JTextComponent comp) {
      String txt = comp.getText();
      try {
        double result = Double.parseDouble(txt);
        if (result < 0) {
          JOptionPane.showMessageDialog(comp, "Is neg : " + txt);
          comp.requestFocus();
          return Double.NaN;
        }
        return result;
      } catch (NumberFormatException exc) {
        JOptionPane.showMessageDialog(comp, "Is not a floating number : " + txt);
        comp.requestFocus();
        return Double.NaN;
      }
    }

    /**
     * Text starting with this prefix skips parsing, and everything after its seven characters is
     * sent unchanged to the session.
     */
    private static String __ARALIA_PREFIX = "aralia ";
    /**
     * A null store means that colour is either unused or handled through the session; verifyInput
     * sets these fields before each run.
     */
    AlbiStore _redStore;
    AlbiStore _blueStore;

    AlbiNode _redRoot;
    AlbiNode _blueRoot;

    String _redAraliaDag;
    String _blueAraliaDag;

    double _timeFrom;
    double _timeTo;
    double _timeStep;

    /**
     * Loads the text in ARALIA format and rejects it if loading fails or the handler has errors. A
     * second root gives a "MultiTop" message, and a leaf with no distribution gives
     * "LeafWithNoDistrib". When no node is a root, it returns null without a message, so the
     * caller still fails.
     */
    private AlbiNode verifyStore(AlbiStore store, String txt, JComponent src) {
      AlbiErrorHandler error = new AlbiErrorHandler();
      if (!store.loadStream(AlbiStore.Format.ARALIA, new StringReader(txt), "Plot", error) || !error.isEmpty()) {
        JOptionPane.showMessageDialog(src, "ParseError");
        src.requestFocus();
        return null;
      }

      AlbiNode root = null;
     
      for (AlbiNode node : store.getVariables().values()) {
        if (node.isRoot()) {
          if (root != null) {
            JOptionPane.showMessageDialog(src, "MultiTop : " + root.getName() + ", " + node.getName());
            src.requestFocus();
            return null;
          }
          root = node;
        }
        if (!node.isLeaf())
          continue;
        AlbiExpression distrib = node.getDistribution();
        if (distrib == null) {
          JOptionPane.showMessageDialog(src, "LeafWithNoDistrib : " + node.getName());
          src.requestFocus();
          return null;
        }
      }
  
      return root;
    }

    /**
     * Stores and DAG strings are reset first so a choice from the previous run cannot leak into
     * this one. Red is always processed, even when its text is empty, while blue is skipped when
     * empty. The time checks come last; for example, from 0, to 5, step 10 fails because 5 - 0 is
     * less than 10.
     */
    private boolean verifyInput() {
      _blueStore = null;
      _redStore = null;
      _blueAraliaDag = null;
      _redAraliaDag = null;
      if (_exprRedCtrl.getText().startsWith(__ARALIA_PREFIX))
        _redAraliaDag = _exprRedCtrl.getText().substring(__ARALIA_PREFIX.length());
      else {
        _redStore = AlbiStoreFactory.getInstance().createStore();
        _redRoot = verifyStore(_redStore, _exprRedCtrl.getText(), _exprRedCtrl);
        if (_redRoot == null) {
          _redStore = null;
          return false;
        }
      }
      if (_exprBlueCtrl.getText().length() > 0) {
        if (_exprBlueCtrl.getText().startsWith(__ARALIA_PREFIX))
          _blueAraliaDag = _exprBlueCtrl.getText().substring(__ARALIA_PREFIX.length());
        else {
          _blueStore = AlbiStoreFactory.getInstance().createStore();
          _blueRoot = verifyStore(_blueStore, _exprBlueCtrl.getText(), _exprBlueCtrl);
          if (_blueRoot == null) {
            _blueStore = null;
            return false;
          }
        }
      }

      _timeFrom = verifyDouble(_timeFromCtrl);
      if (Double.isNaN(_timeFrom))
        return false;

      _timeTo = verifyDouble(_timeToCtrl);
      if (Double.isNaN(_timeTo))
        return false;

      _timeStep = verifyDouble(_timeStepCtrl);
      if (Double.isNaN(_timeStep))
        return false;
      // verifyDouble accepts 0, so a zero step is rejected here.
      if (_timeStep == 0) {
        JOptionPane.showMessageDialog(_timeStepCtrl, "Step = 0");
        _timeStepCtrl.requestFocus();
        return false;
      }
      if (_timeFrom >= _timeTo) {
        JOptionPane.showMessageDialog(_timeToCtrl, "From >= To");
        _timeToCtrl.requestFocus();
        return false;
      } else if ((_timeTo - _timeFrom) < _timeStep) {
        JOptionPane.showMessageDialog(_timeStepCtrl, "To - From < Step");
        _timeStepCtrl.requestFocus();
        return false;
      }
      return true;
    }

    /**
     * Adds points from _timeFrom in steps while they stay within _timeTo. After the loop, time is
     * one step past the last point, so subtracting the step gives that last point back, and
     * _timeTo is added if it differs. For 0, 25, 10 the points are 0, 10, 20, then 25. The TreeSet
     * keeps points sorted and merges duplicates, including singular points that distributions add
     * within the first and last time.
     */
    private Collection<Double> createTimes(boolean addSingularPoint) {
      TreeSet<Double> times = new TreeSet<Double>();
      double time;
      for (time = _timeFrom; time <= _timeTo; time += _timeStep) {
        times.add(time);
      }

      if ((time -= _timeStep) != _timeTo) {
        times.add(time = _timeTo);
      }
      if (addSingularPoint) {
        double minTime = times.first();
        double maxTime = times.last();
        if (_redStore != null) {
          for (AlbiNode node : _redStore.getVariables().values()) {
            if (!node.isLeaf())
              continue;
            AlbiExpression distrib = node.getDistribution();
            if (distrib != null) {
              distrib.addSingularPoints(times, minTime, maxTime);
            }
          }
        }

        if (_blueStore != null) {
          for (AlbiNode node : _blueStore.getVariables().values()) {
            if (!node.isLeaf())
              continue;
            AlbiExpression distrib = node.getDistribution();
            if (distrib != null) {
              distrib.addSingularPoints(times, minTime, maxTime);
            }
          }
        }
      }

      return times;
    }

    List<Double> _times;
    List<Double> _redResults;
    List<Double> _blueResults;

    /**
     * Result lists are left null for a colour with no input, and displayResult and displayChart
     * use that to skip the colour. Each BDD is built once, for its root only, before the time
     * loop. CFI is ufi / (1 - pr); for example, pr 0.2 and ufi 0.01 give 0.0125. Session
     * evaluation passes an empty root name to computeAralia.
     */
    private void fillResults() throws AlbiStopComputeException {
      _times = new ArrayList<Double>(createTimes(true));
      _blueResults = (_blueStore != null || _blueAraliaDag != null) ? new ArrayList<Double>() : null;
      _redResults = (_redStore != null || _redAraliaDag != null) ? new ArrayList<Double>() : null;
      AlbiBDD redBDD = null;
      if (_redStore != null) {
        redBDD = AlbiBDDManager.getDefaultBDDManager().createBDD(_redStore);
        redBDD.computeBDD(new TreeSet<String>(Arrays.asList(new String[] { _redRoot.getName() })));
      }
      AlbiBDD blueBDD = null;
      if (_blueStore != null) {
        blueBDD = AlbiBDDManager.getDefaultBDDManager().createBDD(_blueStore);
        blueBDD.computeBDD(new TreeSet<String>(Arrays.asList(new String[] { _blueRoot.getName() })));
      }
      // Read once so every time point of a run uses the same quantity, even if the combo box
      // changes during the loop.
      final Compute compute = (Compute)_computeSelectCtrl.getSelectedItem();
      for (int i = 0; i < _times.size(); i++) {
        double time = _times.get(i);
        if (_redStore != null) {
          // The store time is set before each evaluation at this point, so every BDD computation
          // below uses the distributions at that time.
          _redStore.setTime(time);
          switch (compute) {
          case UFI:
            _redResults.add(ComputePr.computeUFI(redBDD, _redRoot, (Store) _redStore.getStore(), null));
            break;
          case CFI: {
            double pr = redBDD.computePr(_redRoot);
            double ufi = ComputePr.computeUFI(redBDD, _redRoot, (Store) _redStore.getStore(), null);

            if (pr == 1) {
              System.out.println(" pr  = " + pr + "\n ufi = " + ufi + "\n res = " + (ufi / (1 - pr)));
            }

            _redResults.add(ufi / (1 - pr));
            break;
          }
          case Pr:
            _redResults.add(redBDD.computePr(_redRoot));
            break;
          }

        } else if (_redAraliaDag != null) {
          _redResults.add(computeAralia(_redAraliaDag, "", time, compute));
        }
        // Mirrors the red branch, so both lists get exactly one value per time point and stay
        // index-aligned with _times.
        if (_blueStore != null) {
          _blueStore.setTime(time);
          switch (compute) {
          case UFI:
            _blueResults.add(ComputePr.computeUFI(blueBDD, _blueRoot, (Store) _blueStore.getStore(), null));
            break;
          case CFI: {
            double pr = blueBDD.computePr(_blueRoot);
            double ufi = ComputePr.computeUFI(blueBDD, _blueRoot, (Store) _blueStore.getStore(), null);
            _blueResults.add(ufi / (1 - pr));
            break;
          }
          case Pr:
            _blueResults.add(blueBDD.computePr(_blueRoot));
            break;
          }
        } else if (_blueAraliaDag != null) {
          _blueResults.add(computeAralia(_blueAraliaDag, "", time, compute));
        }
      }

    }

    /**
     * Integrates by the trapezoid rule over consecutive points, so it needs at least one point and
     * a list as long as _times. For times 0 and 10 with values 0.2 and 0.4, the sum is (0.4 + 0.2)
     * / 2 * 10 = 3.
     */
    private double computeSum(List<Double> result) {
      double sum = 0.0;
      double oldTime = _times.get(0);
      double oldValue = result.get(0);
      for (int i = 1; i < _times.size(); i++) {
        sum += ((result.get(i) + oldValue) / 2) * (_times.get(i) - oldTime);
        oldTime = _times.get(i);
        oldValue = result.get(i);
      }
      return sum;
    }

    /**
     * Writes one "time,\tvalue" line per point, with a trailing comma on every line except the
     * last and a blank line after each colour. The mean divides the integral by the span from
     * first to last time, so the example with a sum of 3 over 10 gives 0.3.
     */
    private void displayResult() throws AlbiStopComputeException {
      if (!verifyInput())
        return;
      fillResults();

      StringBuffer sb = new StringBuffer();
      if (_redResults != null) {
        for (int i = 0; i < _times.size(); i++) {
          sb.append(_times.get(i)).append(",\t");
          sb.append(_redResults.get(i));
          if (i + 1 < _times.size()) {
            sb.append(",");
          }
          sb.append("\n");
        }
        sb.append("\n");
      }
      if (_blueResults != null) {
        for (int i = 0; i < _times.size(); i++) {
          sb.append(_times.get(i)).append(",\t");
          sb.append(_blueResults.get(i));
          if (i + 1 < _times.size()) {
            sb.append(",");
          }
          sb.append("\n");
        }
        sb.append("\n");
      }
      if (_redResults != null) {
        double sum = computeSum(_redResults);
        sb.append("Sum(red) = ").append(sum).append("\n");
        // The span is never zero here because verifyInput requires From < To and createTimes keeps
        // both ends.
        double mean = sum / (_times.get(_times.size() - 1) - _times.get(0));
        sb.append("Mean(red)= ").append(mean).append("\n");
      }
      if (_blueResults != null) {
        double sum = computeSum(_blueResults);
        sb.append("Sum(blue) = ").append(sum).append("\n");
        double mean = sum / (_times.get(_times.size() - 1) - _times.get(0));
        sb.append("Mean(blue)= ").append(mean).append("\n");
      }
      _resultCtrl.setText(sb.toString());
    }

    /**
     * Runs the same pipeline as displayResult but shows only the sum and mean as text. The points
     * go into a chart in a new dialog, and a NaN time or value drops just that point from its
     * series.
     */
    private void displayChart() throws AlbiStopComputeException {
      if (!verifyInput())
        return;
      fillResults();

      String title = "PlotExpression";

      XYSeriesCollection dataSet = new XYSeriesCollection();
      // The red series is always created. Each series is keyed by its colour, as both roots may
      // have the same name; the legend shows its root, or "Aralia" when the text went to the
      // external session.
      XYSeries redSeries = new XYSeries("red");
      redSeries.setDescription(_redStore != null ? _redRoot.getName() : "Aralia");
      XYSeries blueSeries = null;
      if (_blueResults != null) {
        blueSeries = new XYSeries("blue");
        blueSeries.setDescription(_blueStore != null ? _blueRoot.getName() : "Aralia");
      }

      for (int i = 0; i < _times.size(); i++) {
        Double x = _times.get(i);

        if (x.isNaN())
          continue;
        if (_redResults != null) {
          Double y = _redResults.get(i);
          if (!y.isNaN())
            redSeries.add(x, y);
        }
        if (_blueResults != null) {
          Double y = _blueResults.get(i);
          if (!y.isNaN())
            blueSeries.add(x, y);
        }

      }

      if (redSeries != null)
        dataSet.addSeries(redSeries);

      if (blueSeries != null)
        dataSet.addSeries(blueSeries);

      StringBuffer sb = new StringBuffer();
      if (_redResults != null) {
        double sum = computeSum(_redResults);
        sb.append("Sum(red) = ").append(sum).append("\n");
        double mean = sum / (_times.get(_times.size() - 1) - _times.get(0));
        sb.append("Mean(red)= ").append(mean).append("\n");
      }
      if (_blueResults != null) {
        double sum = computeSum(_blueResults);
        sb.append("Sum(blue) = ").append(sum).append("\n");
        double mean = sum / (_times.get(_times.size() - 1) - _times.get(0));
        sb.append("Mean(blue)= ").append(mean).append("\n");
      }
      _resultCtrl.setText(sb.toString());

      // A null title leaves the chart without a heading; the string "PlotExpression" titles the
      // dialog instead.
      JFreeChart chart = createChart(null, dataSet, _legendCtrl.isSelected());

      JDialog dlgChart = new JDialog(_owner, title, false);
      ChartPanel panelChart = new ChartPanel(chart);
      dlgChart.getContentPane().add(panelChart);
      // Pressing ctrl shift alt F12 anywhere in the chart window runs CaptureAction on this panel
      // and chart.
      dlgChart.getRootPane().getActionMap().put("COPY_SCREEN", new CaptureAction(panelChart, chart));
      dlgChart.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
          .put(KeyStroke.getKeyStroke("ctrl shift alt F12"), "COPY_SCREEN");
      dlgChart.pack();
      dlgChart.setVisible(true);
    }

    /**
     * Legend labels come from each series description rather than its key, so they show root names
     * or "Aralia". Stroke width is 2 * i + 1, so red is drawn at width 1 and blue at width 3.
     */
    private JFreeChart createChart(String title, XYDataset dataset, boolean legend) {
      JFreeChart chart = ChartFactory.createXYLineChart(title, "t", ((Compute)_computeSelectCtrl.getSelectedItem()).toString().toLowerCase(), dataset,
          PlotOrientation.VERTICAL, legend, true, false);
      XYPlot plot = (XYPlot) chart.getPlot();
      XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) plot.getRenderer();
      renderer.setLegendItemLabelGenerator((data, series) -> ((XYSeriesCollection) data).getSeries(series).getDescription());
      int nbrSerie = dataset.getSeriesCount();
      for (int i = 0; i < nbrSerie; i++) {
        renderer.setSeriesVisibleInLegend(i, true);
        renderer.setSeriesStroke(i, new BasicStroke(2 * i + 1));
      }

      return chart;
    }

  }

  /**
   * The dialog is made modal before being shown, so setVisible blocks until it closes, and only
   * then does the process exit.
   */
  public static void main(String[] args) {
    JDialog dlg = new JDialog();
    dlg.getContentPane().add(new PlotExprPanel(dlg));
    dlg.setTitle("Plot Equation");
    dlg.pack();
    dlg.setLocationRelativeTo(null);
    dlg.setModal(true);
    dlg.setVisible(true);
    System.exit(0);
  }

}
