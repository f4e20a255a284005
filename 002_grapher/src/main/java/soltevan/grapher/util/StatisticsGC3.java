/*
 * Extends the shared statistics with a count of plotted points. start resets the count, addPoints
 * adds to it, and stop shows the combined text in the status label.
 */
package soltevan.grapher.util;

import javafx.application.Platform;

import soltevan.calculator.util.Statistics;
import soltevan.grapher.gui.MainPanelGC3;

public class StatisticsGC3 extends Statistics
{
	static
    {
		// Turns on digit grouping on the shared formatter, so large point counts print with
		// separators.
		format.setGroupingUsed(true);
	}
	
	private static long totalPoints;
	
	public static void start()
	{
		Statistics.start();
		totalPoints = 0;
	}
	
	public static void stop()
	{
		// Label updates must happen on the JavaFX thread, so the update is queued with runLater.
		Platform.runLater(() -> MainPanelGC3.instance.statusLabel.setText( getString() ) );
	}
	
	protected static String getString()
	{
		return Statistics.getString() + "    Points = " + format.format( totalPoints );
	}
	
	public static void addPoints(long numOfPoints)
	{
		totalPoints += numOfPoints;
	}
}
