package soltevan.grapher.math;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.NamedArg;
import javafx.collections.ObservableList;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.chart.AreaChart;
import javafx.scene.chart.Axis;
import javafx.scene.chart.XYChart;
import javafx.scene.paint.Color;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.StrokeLineJoin;

import soltevan.grapher.util.Util3D;

/**
 * Area chart that draws each series from its DrawAttributes: as points, as separate line segments,
 * or as an inequality boundary with a shaded region.
 */
public class MyAreaChart<X, Y> extends AreaChart<X, Y>
{
	/**
	 * Construct a new MyAreaChart with the given axis.
	 *
	 * @param xAxis The x axis to use
	 * @param yAxis The y axis to use
	 */
	public MyAreaChart(@NamedArg("xAxis") Axis<X> xAxis , @NamedArg("yAxis") Axis<Y> yAxis) {
		super(xAxis, yAxis);
		// The background is redrawn whenever the chart width changes.
		widthProperty().addListener((value, oldValue, newValue) -> {
			Axis2D.instance.drawBackground();
		});
	}
	
    /**
     * Called to update and layout the plot children. This should include
     * all work for updating the graph, applying CSS styling and positioning
     * all the nodes. The origin (that being 0,0) of the plot area is at the
     * top left of the plot canvas.
     */
	@SuppressWarnings("unchecked")
    @Override
    protected void layoutPlotChildren() {
    	for (final Series<X,Y> series : getData()) {
			final DrawAttributes drawAttributes = GraphManager.instance.seriesToGraphMap.get( series );
			final Group node = (Group) series.getNode();
			final ObservableList<Node> children = node.getChildren();
			// These indices rely on seriesAdded building the group as (fillPath, seriesLine).
			final Path linePath = (Path) children.get( 1 );
			final Path fillPath = (Path) children.get( 0 );
			final ObservableList<PathElement> lineElements = linePath.getElements();
			final ObservableList<PathElement> fillElements = fillPath.getElements();
			lineElements.clear();
			fillElements.clear();
			// A series with no attributes, or a disabled one, loses its data, so nothing is drawn
			// for it.
			if (drawAttributes == null || !drawAttributes.enabled)
			{
				series.getData().clear();
				continue;
			}
			final boolean inequality = drawAttributes.equalType != DrawAttributes.EqualType.EqualTo;
    		final Axis<X> axisX = getXAxis(); 
    		final Axis<Y> axisY = getYAxis();
    		// The capacity is only a hint; it is sized by the number of series, not by the number
    		// of points.
    		final List<PathElement> path = new ArrayList<>(getData().size());
    		double firstX = 0, firstY = 0;
    		if( drawAttributes.isDrawPoints() )
			{
				for (Data<X, Y> item : series.getData())
				{
					final double x = axisX.getDisplayPosition(item.getXValue());
					final double y = axisY.getDisplayPosition( axisY.toRealValue( axisY.toNumericValue( item.getYValue() ) ) );
					final double w = 2 + drawAttributes.thickness;
					final Node symbol = item.getNode();
					// Symbols exist only for items added while points mode was on, so the loop
					// stops at the first item without one.
					if( symbol == null )
						break;
					symbol.resizeRelocate(x-(w/2), y-(w/2), w, w);
					symbol.setVisible(drawAttributes.isDrawPoints());
				}
			}
			else
			{
				// An equation's data holds segment endpoint pairs, read two at a time; an
				// inequality's data is one continuous polyline. The loop bound reads every item
				// and keeps i + 1 in range.
				final int step = inequality ? 1 : 2;
				for(int i = 0; i < series.getData().size() - step + 1; i += step)
				{
					final Data<X, Y> p1 = series.getData().get(i);
					final double x1 = axisX.getDisplayPosition( p1.getXValue() );
					final double y1 = axisY.getDisplayPosition( axisY.toRealValue( axisY.toNumericValue( p1.getYValue() ) ) );
					if( i == 0 )
					{
						firstX = x1;
						firstY = y1;
					}
					if( inequality )
					{
						path.add( new LineTo( x1, y1 ) );
					}
					else
					{
						final Data<X, Y> p2 = series.getData().get(i + 1);
						final double x2 = axisX.getDisplayPosition( p2.getXValue() );
						final double y2 = axisY.getDisplayPosition( axisY.toRealValue( axisY.toNumericValue( p2.getYValue() ) ) );
						path.add( new MoveTo( x1, y1 ) );
						path.add( new LineTo( x2, y2 ) );
					}
				}
			}
    		// An empty path draws nothing. Points mode and series with too few items both end up
    		// here.
    		if( !path.isEmpty() )
    		{
				lineElements.add( new MoveTo( firstX, firstY ));
				lineElements.addAll( path );

				linePath.getStyleClass().clear();
				// A gradient of an earlier layout is cleared, as its inline style would override the stroke.
				linePath.setStyle( "" );
				final Color color = drawAttributes.getColorFrom( true );
				if( drawAttributes.isColorSingle() )
					linePath.setStroke( color );
				else
				{
					// With a gradient the color runs along the chosen axis: "to right" for X,
					// otherwise "to top".
					linePath.setStyle( "-fx-stroke: linear-gradient(to " + (drawAttributes.colorDirection == DrawAttributes.ColorDirection.X ? "right" : "top") + "," + Util3D.toColorCss( color ) + "," + Util3D.toColorCss( drawAttributes.getColorTo( true ) ) + ")" );
				}
				linePath.setStrokeWidth( drawAttributes.thickness );

				fillPath.getStyleClass().clear();
				// The fill uses the start color at 50% opacity.
				fillPath.setFill( new Color( color.getRed(), color.getGreen(), color.getBlue(), 0.5 ) );

				if( inequality )
				{
					final AxisAttributes axisAttributes = Axis2D.instance.axisAttributes;
					final boolean lessThan = drawAttributes.equalType == DrawAttributes.EqualType.LessThan;
					// LessThan shades toward the axis minimum and other inequalities toward the
					// maximum. For example, y < f(x) closes the area down to the bottom edge.
					final double axisEndX = lessThan ? axisAttributes.from[0].doubleValue() : axisAttributes.to[0].doubleValue();
					final double axisEndY = lessThan ? axisAttributes.from[1].doubleValue() : axisAttributes.to[1].doubleValue();

					final double xEnd = axisX.getDisplayPosition( axisX.toRealValue( axisEndX ) );
					final double yEnd = axisY.getDisplayPosition( axisY.toRealValue( axisEndY ) );
					// Index 0 closes the region horizontally to the x edge; any other index closes
					// it vertically to the y edge.
					final boolean isX = drawAttributes.equalVariableIndex == 0;
					double x1 = isX ? xEnd : firstX;
					double y1 = isX ? firstY : yEnd;
					// The cast holds because the inequality branch adds only LineTo elements.
					LineTo last = (LineTo) path.getLast();
					double x2 = isX ? xEnd : last.getX();
					double y2 = isX ? last.getY() : yEnd;
					fillElements.add( new MoveTo( x1, y1 ) );
					fillElements.addAll( path );
					fillElements.add( new LineTo( x2, y2 ) );
					fillElements.add( new ClosePath() );
				}
			}
    	}
    	// When the axes are not centered the built-in axes are hidden, and Axis2D draws them
    	// instead.
    	if( !Axis2D.instance.axisAttributes.centerAxis )
		{
			getXAxis().setVisible( false );
			getYAxis().setVisible( false );
		}
		Axis2D.instance.draw();
    }
    
    /**
     * Called when a series has been added to the data model, this will be called after any axis have been setup to include
     * the range of data in this series.
     * <p>
     * It is upto the chart implementation to create all the required Nodes and add them to the "plot" for this series, but
     * remember its the chart that manages the bounds of the series and its also the chart that should have transition
     * animations etc for series add and remove.
     * <p>
     * This should be implemented by sub class charts to create all their nodes etc for the new series given
     * 
     * @param series The series that has been added to this chart
     * @param seriesIndex The index of the new series
     */
	@Override
    protected void seriesAdded(Series<X, Y> series, int seriesIndex) {
    	// Children are added in this order on purpose: layoutPlotChildren reads fill at index 0
    	// and line at index 1, and the line draws above the fill.
    	final Path seriesLine = new Path();
        final Path fillPath = new Path();
        seriesLine.setStrokeLineJoin(StrokeLineJoin.BEVEL);
		final Group areaGroup = new Group( fillPath, seriesLine );
        series.setNode( areaGroup );
        getPlotChildren().add( areaGroup );

		final DrawAttributes drawAttributes = GraphManager.instance.seriesToGraphMap.get( series );
		if( drawAttributes != null && drawAttributes.isDrawPoints() )
		{
			// Point symbols are created only in points mode. This calls super directly because the
			// override below repeats the same check.
			for( int j = 0; j < series.getData().size(); j++ )
			{
				final Data<X, Y> item = series.getData().get(j);
				super.dataItemAdded(series, j, item);
			}
		}
	}
	
	@Override
	protected void dataItemAdded(Series<X, Y> series, int itemIndex, Data<X, Y> item)
	{
		// In line mode no symbol nodes are created for new items.
		final DrawAttributes drawAttributes = GraphManager.instance.seriesToGraphMap.get( series );
		if( drawAttributes != null && drawAttributes.isDrawPoints() )
			super.dataItemAdded( series, itemIndex, item );
	}
}
