/*
 * Times one operation. start stores the wall-clock start in shared static state, and stop posts
 * the elapsed time to the main panel's status label on the FX thread.
 */
package soltevan.calculator.util;

import java.text.DecimalFormat;

import javafx.application.Platform;

import soltevan.calculator.gui.MainPanel;

public class Statistics {
	protected final static DecimalFormat format = new DecimalFormat();
    private static long startTime;

    public static void start() {
        startTime = System.currentTimeMillis();
    }

	public static void stop() {
		Platform.runLater(() -> MainPanel.instance.statusLabel.setText(getString()));
	}
	
	protected static String getString() {
		// The integer division truncates before formatting, so 2750 ms shows as "Time = 2s".
		// DecimalFormat adds locale grouping to large values.
		return "Time = " + format.format((System.currentTimeMillis() - startTime) / 1000) + "s";
	}
}
