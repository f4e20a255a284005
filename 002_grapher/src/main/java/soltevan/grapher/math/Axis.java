/*
 * Base for the axis renderers holding their attributes; getCurrentAxis returns the 2D or 3D
 * singleton matching the main panel's mode.
 */
package soltevan.grapher.math;

import soltevan.grapher.gui.MainPanelGC3;

public abstract class Axis {

	public AxisAttributes axisAttributes;

	public static Axis getCurrentAxis() {
		return MainPanelGC3.instance.is3D() ? Axis3D.instance : Axis2D.instance;
	}

	public Axis(AxisAttributes axisAttributes) {
		this.axisAttributes = axisAttributes;
	}

	abstract public void drawBackground();

	abstract public void draw();
}
