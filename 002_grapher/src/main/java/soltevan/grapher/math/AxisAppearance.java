/*
 * Serializable holder of axis appearance: grid, axis and plate colours, plate transparency and
 * visibility flags. Each grid, plate and tick-grid getter combines a master switch with a per-axis
 * flag. A grid, for example, shows only when showGrids and its own flag are both true. Axis
 * visibility comes from an optional per-axis array.
 */
package soltevan.grapher.math;

import java.io.Serializable;

public class AxisAppearance implements Serializable {

	/**
	 * Fixed so that serialized forms stay readable as long as the class stays compatible.
	 */
	private static final long serialVersionUID = 1L;

	private Color3f gridColor;
	private Color3f axisColorX;
	private Color3f axisColorY;
	private Color3f axisColorZ;

	private Color3f platesColor;
	private float platesTransparency;

	/**
	 * Indexed 0 to 2 for x, y and z; may be null.
	 */
	private boolean[] showAxisArray;
	private boolean showGrids;
	private boolean showGridsX;
	private boolean showGridsY;
	private boolean showGridsZ;
	private boolean showPlates;
	private boolean showPlateX;
	private boolean showPlateY;
	private boolean showPlateZ;
	private boolean showTickGrids;

	/**
	 * True if any one of the three axes is shown.
	 */
	public boolean isShowAxis() {
		return isShowAxis(0) || isShowAxis(1) || isShowAxis(2);
	}

	public boolean isShowAxis(int i) {
		// A null array means every axis is shown. Otherwise i must be a valid index of the array,
		// or the lookup throws.
		if (showAxisArray == null) {
			return true;
		}
		return showAxisArray[i];
	}

	public boolean isShowTickGrids() {
		return showGrids && showTickGrids;
	}

	public boolean isShowPlateX() {
		return showPlates && showPlateX;
	}

	public boolean isShowPlateY() {
		return showPlates && showPlateY;
	}

	public boolean isShowPlateZ() {
		return showPlates && showPlateZ;
	}

	public boolean isShowGridsX() {
		return showGrids && showGridsX;
	}

	public boolean isShowGridsY() {
		return showGrids && showGridsY;
	}

	public boolean isShowGridsZ() {
		return showGrids && showGridsZ;
	}

	public float getPlatesTransparency() {
		return platesTransparency;
	}

	public Color3f getGridColor() {
		return gridColor;
	}

	public Color3f getAxisColorX() {
		return axisColorX;
	}

	public Color3f getAxisColorY() {
		return axisColorY;
	}

	public Color3f getAxisColorZ() {
		return axisColorZ;
	}

	public Color3f getPlatesColor() {
		return platesColor;
	}

}
