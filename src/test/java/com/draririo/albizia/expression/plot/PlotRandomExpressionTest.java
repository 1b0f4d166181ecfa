package com.draririo.albizia.expression.plot;

import static com.draririo.albizia.test.PlotTestSupport.click;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The Compute button of the PlotRandomExpression panel, built without a window, on its default
 * text: 100000 draws in 100 intervals of constant ratechi2(5,10000), which the panel's modifier 2
 * draws as chi2(12) / 20000, of mean 6e-4 and median about 11.35 / 20000.
 */
public class PlotRandomExpressionTest {

	private static double summary(String result, String name) {
		return Double.parseDouble(result.replaceAll("(?s).*\n" + name + "=(\\S+)\n.*", "$1"));
	}

	@Test
	public void computeWritesTheHistogramQuantilesAndSummaryOfTheDraws() {
		PlotRandomExpression.PlotExprPanel panel = new PlotRandomExpression.PlotExprPanel(null);
		click(panel, "Compute");
		String result = panel._resultCtrl.getText();

		String[] parts = result.split("\n\n");
		String[] intervals = parts[0].split("\n");
		assertEquals(100, intervals.length);
		double count = 0;
		for (String interval : intervals) {
			count += Double.parseDouble(interval.split(";")[2]);
		}
		assertEquals(100000, count, 0);
		double min = summary(result, "Min"), max = summary(result, "Max");
		assertEquals(min, Double.parseDouble(intervals[0].split(";")[0]), 0);
		assertEquals(max, Double.parseDouble(intervals[99].split(";")[1]), 0);
		String[] quantiles = parts[1].split("\n");
		assertEquals("\t" + min + ",", quantiles[0]);
		assertEquals("\t" + max, quantiles[20]);
		assertEquals("Min=" + min, quantiles[21]);
		assertEquals(6e-4, summary(result, "Mean"), 6e-6);
		assertEquals(11.35 / 20000, summary(result, "Medi"), 6e-6);
	}
}
