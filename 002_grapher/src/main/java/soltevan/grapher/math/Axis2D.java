/*
 * Renders the 2D axes by styling the main panel's area chart from axisAttributes. draw runs
 * update, which first sets the background colour and padding through drawBackground. The padding
 * keeps the plot region at the x to y axis-length ratio. Update then sets the chart's zero lines,
 * grid lines and alternating fills, and finally each NumberAxis's bounds, tick unit, tick
 * visibility, colours and font size. The singleton is created when the class initialises. Its
 * constructor reads MainPanelGC3.instance.graph2D, so the main panel must exist before this class
 * is first used.
 */
package soltevan.grapher.math;

import javafx.geometry.Insets;
import javafx.scene.chart.NumberAxis;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;

import soltevan.grapher.gui.CanvasPopup;
import soltevan.grapher.gui.MainPanelGC3;
import soltevan.grapher.util.Util3D;

public class Axis2D extends Axis {

	/**
	 * Created eagerly at class initialisation with 2D attributes.
	 */
	public final static Axis2D instance = new Axis2D();

	private Axis2D() {
		super(new AxisAttributes(false));

		/* show the canvas popup on mouse release */
		MainPanelGC3.instance.graph2D.setOnMouseReleased((MouseEvent e) -> CanvasPopup.popupFx(e, true));
	}

	@Override
	public void drawBackground() {
		final MyAreaChart<Number, Number> chart = MainPanelGC3.instance.graph2D;
		String style = "-fx-background-color: " + Util3D.toColorCss(axisAttributes.backgroundColor.toColor()) + "; ";
		// padding
		double pad = 50;
		// Ratio of x-axis length to y-axis length; for example, lengths 2 and 1 give 2.
		double axisRatio = axisAttributes.axisLength[0].doubleValue() / axisAttributes.axisLength[1].doubleValue();
		Insets insets = getInsets(chart, pad, axisRatio);
		// CSS padding order is top, right, bottom, left. !important lets it override stylesheet
		// padding.
		style += "-fx-padding: " + insets.getTop() + " " + insets.getRight() + " " + insets.getBottom() + " " + insets.getLeft() + " !important;";
		chart.lookup(".chart").setStyle(style);
	}

	/* The actual plot region depends on the ratio of the axis base vs screen ratio */
	private static Insets getInsets(MyAreaChart<Number, Number> chart, double pad, double axisRatio) {
		// Example with pad 50, a 1000 by 600 chart, a 50-wide y axis and a 50-high x axis: w1 =
		// 900, h1 = 500 and ratio = 1.8. With axisRatio 1 the area is too wide, so w2 = 500 and h2
		// = 500. This gives wPts = (900 - 500 + 50) / 2 = 225 and hPts = 25. The extra space is
		// split equally on both sides.
		final double h = chart.getHeight();
		final double w = chart.getWidth();
		// real plot dimension
		final double w1 = w - chart.getYAxis().getWidth() - pad;
		final double h1 = h - chart.getXAxis().getHeight() - pad;
		final double ratio = w1 / h1;
		// padding = total - real pts
		final double w2 = ratio < axisRatio ? w1 : h1 * axisRatio;
		final double h2 = ratio > axisRatio ? h1 : w1 / axisRatio;
		final double wPts = (w1 - w2 + pad) / 2.0;
		final double hPts = (h1 - h2 + pad) / 2.0;
		return new Insets(hPts, wPts, hPts, wPts);
	}

	@Override
	public void draw() {
		update();
	}

	private void update() {
		drawBackground();
		final MyAreaChart<Number, Number> chart = MainPanelGC3.instance.graph2D;
		final NumberAxis xAxis = (NumberAxis) chart.getXAxis();
		final NumberAxis yAxis = (NumberAxis) chart.getYAxis();
		updateChart(chart);
		updateAxisX(xAxis);
		updateAxisY(yAxis);
	}

	private void updateChart(MyAreaChart<Number, Number> chart) {
		// Zero lines show only when centred axes are on and that axis is enabled.
		chart.setHorizontalZeroLineVisible(axisAttributes.centerAxis && axisAttributes.axisX);
		chart.setVerticalZeroLineVisible(axisAttributes.centerAxis && axisAttributes.axisY);
		chart.setHorizontalGridLinesVisible(axisAttributes.gridX);
		chart.setVerticalGridLinesVisible(axisAttributes.gridY);
		chart.setAlternativeRowFillVisible(axisAttributes.gridRow);
		chart.setAlternativeColumnFillVisible(axisAttributes.gridCol);
		final boolean gridsColor = axisAttributes.gridColorTick;
		// When gridColorTick is set, grids take the axis colours instead of the single grid
		// colour. Horizontal lines and row fills use the y colour; vertical lines and column fills
		// use the x colour.
		final Color3f gridX = gridsColor ? axisAttributes.axisColorX : axisAttributes.gridColor;
		final Color3f gridY = gridsColor ? axisAttributes.axisColorY : axisAttributes.gridColor;
		chart.lookup(".chart-horizontal-zero-line").setStyle("-fx-stroke: " + Util3D.toColorCss(axisAttributes.axisColorX.toColor()) + ";");
		chart.lookup(".chart-vertical-zero-line").setStyle("-fx-stroke: " + Util3D.toColorCss(axisAttributes.axisColorY.toColor()) + ";");
		chart.lookup(".chart-horizontal-grid-lines").setStyle("-fx-stroke: " + Util3D.toColorCss(gridY.toColor()) + ";");
		chart.lookup(".chart-vertical-grid-lines").setStyle("-fx-stroke: " + Util3D.toColorCss(gridX.toColor()) + ";");
		// suggested transparency for row and col
		float opacity;
		// The colour must equal black exactly. A black background gets 0.1 fill opacity with
		// axis-coloured grids or 0.2 otherwise; any other background gets 0.05.
		if (axisAttributes.backgroundColor.toColor().equals(Color.BLACK)) {
			opacity = gridsColor ? .1f : .2f;
		}
		else {
			opacity = .05f;
		}
		chart.lookup(".chart-alternative-row-fill").setStyle("-fx-fill: " + Util3D.toColorCss(gridY.toColor(opacity)) + ";");
		chart.lookup(".chart-alternative-column-fill").setStyle("-fx-fill: " + Util3D.toColorCss(gridX.toColor(opacity)) + ";");
	}

	private void updateAxisX(NumberAxis axis) {
		// surroundAxis controls the visibility of both the x and y axis.
		axis.setVisible(axisAttributes.surroundAxis);
		axis.setLabel(axisAttributes.getTitleX());
		// Index 0 of from, to and unit is the x axis; index 1 is used for y.
		axis.setLowerBound(axisAttributes.from[0].doubleValue());
		axis.setUpperBound(axisAttributes.to[0].doubleValue());
		axis.setTickUnit(axisAttributes.unit[0].doubleValue());
		updateAxis(axis, axisAttributes.axisColorX.toColor());
	}

	private void updateAxisY(NumberAxis axis) {
		axis.setVisible(axisAttributes.surroundAxis);
		axis.setLabel(axisAttributes.getTitleY());
		axis.setLowerBound(axisAttributes.from[1].doubleValue());
		axis.setUpperBound(axisAttributes.to[1].doubleValue());
		axis.setTickUnit(axisAttributes.unit[1].doubleValue());
		updateAxis(axis, axisAttributes.axisColorY.toColor());
	}

	private void updateAxis(NumberAxis axis, Color tickColor) {
		axis.setTickLabelFill(tickColor);
		axis.setTickLabelsVisible(axisAttributes.tick);
		axis.setTickMarkVisible(axisAttributes.major);
		axis.setMinorTickVisible(axisAttributes.minor);
		axis.setMinorTickCount(axisAttributes.minorCount);
		final String tickColorCss = Util3D.toColorCss(tickColor);
		// Defines a looked-up colour named AXIS_COLOR that stylesheet rules for this axis node can
		// reference.
		String style = "AXIS_COLOR: " + tickColorCss + ";";
		// fontSize scales a base of 10; for example, 1.5 gives 15.
		style += "-fx-font-size: " + (10 * axisAttributes.fontSize) + ";";
		style += "-fx-tick-label-font-size: " + (10 * axisAttributes.fontSize) + ";";
		axis.lookup(".axis").setStyle(style);
		axis.lookup(".axis-label").setStyle("-fx-text-fill: " + tickColorCss + ";");
		// Tick label Text nodes are styled one by one so their fill matches the axis colour.
		axis.lookupAll(".axis Text").forEach(n -> n.setStyle("-fx-fill: " + tickColorCss + ";"));
	}
}
