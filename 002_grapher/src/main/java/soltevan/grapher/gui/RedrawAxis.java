package soltevan.grapher.gui;

/**
 * What AxisSetup redraws after a change: nothing, the axis, the whole sheet, or only its own controls (Refresh).
 */
public enum RedrawAxis {
	None, Axis, All, Refresh
}
