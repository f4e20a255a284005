package soltevan.grapher.math;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart.Data;
import javafx.scene.chart.XYChart.Series;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Path;

import org.junit.jupiter.api.Test;

import soltevan.calculator.gui.MainPanel;
import soltevan.calculator.util.Config;
import soltevan.grapher.gui.MainPanelGC3;
import soltevan.grapher.util.ConfigGC3;

class MyAreaChartTest {
	
	/** One segment (two points) must be drawn: MoveTo start, then MoveTo/LineTo of the segment, with no gradient style left from an earlier colour type. */
	@Test
	void singleSegmentIsDrawn() throws Exception {
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException alreadyStarted) {
		}
		// Scene and layout work must run on the FX thread, and get() passes its exceptions back to
		// the test.
		FutureTask<List<Object>> task = new FutureTask<>(() -> {
			if (Config.instance == null)
				ConfigGC3.init();
			if (GraphManager.instance == null)
				GraphManager.init();
			// Only the chart of the main panel is needed: a bare panel stands in when no window runs.
			MainPanelGC3 oldMain = MainPanelGC3.instance;
			MainPanel oldBase = MainPanel.instance;
			// A bare panel is made only when none exists, and the finally block puts back whatever
			// was there before.
			if (oldMain == null)
				new MainPanelGC3();
			MyAreaChart<Number, Number> old = MainPanelGC3.instance.graph2D;
			MyAreaChart<Number, Number> chart = new MyAreaChart<>(new NumberAxis(), new NumberAxis());
			MainPanelGC3.instance.graph2D = chart;
			Series<Number, Number> series = new Series<>();
			try {
				// The chart needs a scene before applyCss and layout can style and place it.
				new Scene(new StackPane(chart), 400, 300);
				DrawAttributes att = new DrawAttributes();
				att.setType(DrawAttributes.GraphType.Graph2D);
				att.applyGraphDefaults();
				series.getData().add(new Data<>(0, 0));
				series.getData().add(new Data<>(1, 1));
				GraphManager.instance.seriesToGraphMap.put(series, att);
				chart.getData().add(series);
				chart.applyCss();
				chart.layout();
				// In an area chart the series group holds the fill path first and the line path
				// second.
				Path line = (Path) ((Group) series.getNode()).getChildren().get(1);
				// The elements are counted before the colour type changes.
				int elements = line.getElements().size();
				// Back from a gradient to a single colour, no gradient style is left over the stroke.
				for (DrawAttributes.ColorType type : List.of(DrawAttributes.ColorType.Double, DrawAttributes.ColorType.Single)) {
					att.colorType = type;
					chart.layoutPlotChildren();
				}
				return List.of(elements, line.getStyle());
			} finally {
				GraphManager.instance.seriesToGraphMap.remove(series);
				MainPanelGC3.instance.graph2D = old;
				MainPanelGC3.instance = oldMain;
				MainPanel.instance = oldBase;
			}
		});
		Platform.runLater(task);
		// The timeout makes a blocked FX thread fail the test instead of hanging it.
		assertEquals(List.of(3, ""), task.get(20, TimeUnit.SECONDS));
	}
}
