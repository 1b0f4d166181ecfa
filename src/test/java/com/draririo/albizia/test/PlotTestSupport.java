package com.draririo.albizia.test;

import com.draririo.albizia.util.AraliaLaunch;

import java.awt.Component;
import java.awt.Container;
import java.io.File;

import javax.swing.JButton;

/**
 * Drives the panels of the plot windows without showing them, and opens a session on the
 * stand-in stubs/aralia as PlotEquation and PlotExpression open one on aralia.
 */
public class PlotTestSupport {

	/** Presses the button of the panel that bears this text. */
	public static void click(Container panel, String text) {
		JButton button = find(panel, text);
		if (button == null) {
			throw new AssertionError("no button " + text);
		}
		button.doClick(0);
	}

	private static JButton find(Container panel, String text) {
		for (Component child : panel.getComponents()) {
			if (child instanceof JButton && text.equals(((JButton) child).getText())) {
				return (JButton) child;
			}
			JButton button = child instanceof Container ? find((Container) child, text) : null;
			if (button != null) {
				return button;
			}
		}
		return null;
	}

	/** The value at this time in a block ("time,\tvalue," lines, blocks split by a blank line). */
	public static double valueAt(String result, int block, double time) {
		for (String line : result.split("\n\n")[block].split("\n")) {
			String[] fields = line.split(",\t");
			if (Double.parseDouble(fields[0]) == time) {
				return Double.parseDouble(fields[1].replace(",", ""));
			}
		}
		throw new AssertionError("no time " + time + " in block " + block + " of\n" + result);
	}

	/** A session on stubs/aralia, run with this JVM's class path, as the windows open it. */
	public static AraliaLaunch openStandIn() {
		AraliaLaunch launch = new AraliaLaunch(new File("stubs/aralia").getAbsolutePath(), new String[] {
				"PATH=" + System.getProperty("java.home") + "/bin:" + System.getenv("PATH"),
				"CLASSPATH=" + System.getProperty("java.class.path") });
		launch.setPrompt("aralia >");
		if (!launch.openSession()) {
			throw new AssertionError(launch.getException());
		}
		launch.sendCommand("option set significant-digits 16;\n", null);
		return launch;
	}
}
