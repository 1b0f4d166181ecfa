package com.draririo.albizia.expression.plot;

import static com.draririo.albizia.test.PlotTestSupport.click;
import static com.draririo.albizia.test.PlotTestSupport.valueAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draririo.albizia.test.PlotTestSupport;
import com.draririo.albizia.util.AraliaLaunch;

import org.junit.Before;
import org.junit.Test;

/**
 * The Compute button of the PlotExpression panel, built without a window, on exponential 1e-3 at
 * the times 0, 50, 100: Q(t) = 1 - exp(-0.001 t), W(t) = 0.001 exp(-0.001 t), Lbd(t) = 0.001.
 */
public class PlotExpressionTest {

	PlotExpression.PlotExprPanel _panel;

	@Before
	public void setUp() {
		_panel = new PlotExpression.PlotExprPanel(null);
		_panel._exprRedCtrl.setText("exponential 1e-3");
		_panel._timeToCtrl.setText("100");
		_panel._timeStepCtrl.setText("50");
	}

	private String compute() {
		click(_panel, "Compute");
		return _panel._resultCtrl.getText();
	}

	@Test
	public void computeWritesQWAndLbdOfTheLawAtEachTime() {
		_panel._meansCtrl.setSelected(true);
		String result = compute();
		double q50 = 1 - Math.exp(-0.05), q100 = 1 - Math.exp(-0.1);
		assertEquals(q50, valueAt(result, 0, 50), 1e-16);
		assertEquals(q100, valueAt(result, 0, 100), 1e-16);
		// The mean follows the trapezoid rule over steps of 50, with Q(0) = 0: (0 + q50)/2 x 50 +
		// (q50 + q100)/2 x 50, divided by the span 100.
		assertTrue(result, result.endsWith("Mean(red) = " + (q50 / 2 * 50 + (q50 + q100) / 2 * 50) / 100 + "\n"));

		// The fields keep their values, so each Compute reuses them; selecting UFI switches the
		// output to W.
		_panel._UFISelectCtrl.setSelected(true);
		assertEquals(1e-3 * Math.exp(-0.1), valueAt(compute(), 0, 100), 1e-19);

		// Selecting Lambda gives the constant rate, compared exactly.
		_panel._LambdaCtrl.setSelected(true);
		assertEquals(1e-3, valueAt(compute(), 0, 100), 0);
	}

	@Test
	public void araliaLawsGiveTheSameWThroughTheStandIn() {
		AraliaLaunch aralia = PlotTestSupport.openStandIn();
		// As the class opens its session.
		aralia.sendCommand("r := a;\n", null);
		aralia.sendCommand("compute BDD r;\n", null);
		// __AraliaConnect is static, so the old value is saved and put back in finally even if
		// Compute throws.
		AraliaLaunch saved = PlotExpression.__AraliaConnect;
		PlotExpression.__AraliaConnect = aralia;
		String result;
		try {
			_panel._exprBlueCtrl.setText("aralia exponential 1e-3");
			_panel._exprGreenCtrl.setText("aralia exponential 2e-3");
			_panel._UFISelectCtrl.setSelected(true);
			result = compute();
		} finally {
			aralia.closeSession();
			PlotExpression.__AraliaConnect = saved;
		}

		// Blocks are separated by blank lines. The red block, from 'exponential 1e-3', must match
		// the blue one from 'aralia exponential 1e-3', and block 2 is the green law with rate
		// 2e-3.
		String[] blocks = result.split("\n\n");
		assertEquals(blocks[0], blocks[1]);
		assertEquals(2e-3 * Math.exp(-0.2), valueAt(result, 2, 100), 1e-18);
	}
}
