package com.draririo.albizia.compute.plot;

import static com.draririo.albizia.test.PlotTestSupport.click;
import static com.draririo.albizia.test.PlotTestSupport.valueAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.draririo.albizia.test.PlotTestSupport;
import com.draririo.albizia.util.AraliaLaunch;

import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;

import org.junit.Before;
import org.junit.Test;

/**
 * The Compute button of the PlotEquation panel, built without a window, on r := (a & b) with a
 * and b exponential 1e-3 and 2e-3 at the times 0, 50, 100: Pr(r)(t) = Qa Qb with
 * Q(t) = 1 - exp(-l t), and UFI(r)(t) = wa Qb + Qa wb with w(t) = l exp(-l t).
 */
public class PlotEquationTest {

	static final String MODEL = "r := (a & b); law a exponential 1e-3; law b exponential 2e-3;";

	PlotEquation.PlotExprPanel _panel;

	@Before
	public void setUp() {
		_panel = new PlotEquation.PlotExprPanel(null);
		_panel._exprRedCtrl.setText(MODEL);
		_panel._timeToCtrl.setText("100");
		_panel._timeStepCtrl.setText("50");
	}

	private static double q(double lambda, double t) {
		return 1 - Math.exp(-lambda * t);
	}

	private static double pr(double t) {
		return q(1e-3, t) * q(2e-3, t);
	}

	private static double ufi(double t) {
		return 1e-3 * Math.exp(-1e-3 * t) * q(2e-3, t) + q(1e-3, t) * 2e-3 * Math.exp(-2e-3 * t);
	}

	/** Presses Compute with this blue text and this aralia session, and returns the Result text. */
	private String computeWithAralia(String blue, AraliaLaunch aralia) {
		AraliaLaunch saved = PlotEquation.__AraliaConnect;
		PlotEquation.__AraliaConnect = aralia;
		try {
			_panel._exprBlueCtrl.setText(blue);
			click(_panel, "Compute");
		} finally {
			if (aralia != null) {
				aralia.closeSession();
			}
			PlotEquation.__AraliaConnect = saved;
		}
		return _panel._resultCtrl.getText();
	}

	@Test
	public void computeWritesThePrOfTheRootAtEachTimeAndItsSum() {
		click(_panel, "Compute");
		String result = _panel._resultCtrl.getText();

		assertEquals(0, valueAt(result, 0, 0), 0);
		assertEquals(pr(50), valueAt(result, 0, 50), 1e-15);
		assertEquals(pr(100), valueAt(result, 0, 100), 1e-15);
		double sum = pr(50) / 2 * 50 + (pr(50) + pr(100)) / 2 * 50;
		assertTrue(result, result.contains("Sum(red) = " + sum + "\nMean(red)= " + sum / 100 + "\n"));
	}

	/** A step of 0 is refused, with a message box that needs a display, instead of looping for ever. */
	@Test(timeout = 10000)
	public void computeRefusesAStepOfZero() {
		assumeTrue(GraphicsEnvironment.isHeadless());
		_panel._timeStepCtrl.setText("0");
		try {
			click(_panel, "Compute");
		} catch (HeadlessException e) {
			// the message box of the refusal
		}
		assertEquals("", _panel._resultCtrl.getText());
	}

	@Test
	public void displayTakesTwoRootsOfTheSameName() {
		_panel._exprBlueCtrl.setText(MODEL.replace('&', '|'));
		try {
			click(_panel, "Display");
		} catch (HeadlessException e) {
			// no display for the chart window: the series were built before it
		}
		assertTrue(_panel._resultCtrl.getText().contains("Sum(blue)"));
	}

	@Test
	public void araliaTextGivesTheSameCFIThroughTheStandIn() {
		_panel._computeSelectCtrl.setSelectedItem(PlotEquation.Compute.CFI);
		String result = computeWithAralia("aralia " + MODEL, PlotTestSupport.openStandIn());

		assertEquals(ufi(100) / (1 - pr(100)), valueAt(result, 0, 100), 1e-15);
		String[] blocks = result.split("\n\n");
		assertEquals(blocks[0], blocks[1]);
	}

	@Test
	public void araliaTextWithoutAraliaGivesNaN() {
		String result = computeWithAralia("aralia " + MODEL, null);

		assertEquals(pr(100), valueAt(result, 0, 100), 1e-15);
		assertTrue(Double.isNaN(valueAt(result, 1, 100)));
	}
}
