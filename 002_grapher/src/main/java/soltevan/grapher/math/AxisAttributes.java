package soltevan.grapher.math;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.math.BigDecimal;

import javafx.scene.paint.Color;
import javafx.scene.paint.Material;
import javafx.scene.paint.PhongMaterial;

import soltevan.calculator.util.Config;
import soltevan.grapher.gui.MainPanelGC3;
import soltevan.grapher.util.Util3D;

/**
 * Axis settings for point(x,y) and spatial(x,y,z) graph.
 *
 */
public class AxisAttributes implements Cloneable, Serializable {
	private static final long serialVersionUID = 1L;
	
	
	public BigDecimal[] from = {new BigDecimal("-5"), new BigDecimal("-5"), new BigDecimal("-5")};
	public BigDecimal[] to = {new BigDecimal("5"), new BigDecimal("5"), new BigDecimal("5")};
	public BigDecimal[] unit = {BigDecimal.ONE, BigDecimal.ONE, BigDecimal.ONE};
	public BigDecimal[] axisLength = {BigDecimal.TEN, BigDecimal.TEN, BigDecimal.TEN};
	public BigDecimal[] div = {BigDecimal.TEN, BigDecimal.TEN, BigDecimal.TEN};
	
	@Deprecated// for deserializing
	private AxisAppearance surroundAxisAppearance;
	
	
	public Color3f backgroundColor;
	public Color3f gridColor;
	public Color3f axisColorX;
	public Color3f axisColorY;
	public Color3f axisColorZ;
	public Color3f plateColor = new Color3f(Color.WHITE);
	
	public String labelX;
	public String labelY;
	public String labelZ;
	
	public boolean surroundAxis = true;
	public boolean centerAxis;

	
	public boolean title = true;
	public boolean axisX = true;
	public boolean axisY = true;
	public boolean axisZ = true;
	
	public boolean gridX = true;
	
	public boolean gridY = true;
	public boolean gridZ  = true;
	
	public boolean gridRow = false;//Grids on top and right
	public boolean gridCol = false;
	public boolean gridColorTick;//grid colors shown as tick on axis instead of solid grid lines
	
	public boolean plateX = false;
	public boolean plateY = false;
	public boolean plateZ  = false;
	
	public boolean tick = true;
	public boolean major = true;
	public boolean minor = true;
	
	public float plateTransparency = 0.5f;
	
	public int minorCount = 5;
	public int fontSize  = 2;
	
	private int version = 1;
	
	
	
	/** is3D:true for 3D axis, false to display 2D axis as 3D overlay within 3D space*/
	public AxisAttributes(boolean is3D) {
		centerAxis = !is3D;
		// The constructor passes the dark-theme flag inverted as isWhite and always applies the
		// colourful, non-grey palette.
		applyTheme(is3D, !Config.instance.isThemeDark(), false);
	}
	
	
	/** Distance from point at 0 to point at 1 division on axis */
	public float getDivisionLength(int axis) {
		// e.g. if the div length == 1, then 1 div == 1 koordinat
		return axisLength[axis].floatValue() / div[axis].floatValue();
	}
	
	
	
	
	
	
	/** Axis values, start of window */
	public void setFrom(int axis, BigDecimal from) {
		this.from[axis] = from;
		this.updateDivOrUnit(axis, true);
	}
	
	public void setTotalDivisions(int axis, BigDecimal div) {
		this.div[axis] = div;
		// Unit is the window width over the division count, e.g. from -5 to 5 with 10 divisions
		// gives unit 1. A zero count throws ArithmeticException.
		unit[axis] = to[axis].subtract(from[axis]).divide(div, Config.instance.getMathContext());
	}
	
	/** Axis values, end of window */
	public void setTo(int axis, BigDecimal to) {
		this.to[axis] = to;
		this.updateDivOrUnit(axis, true);
	}
	
	/**
	 * Keeps div and unit consistent with from and to.
	 * 
	 * If fixDiv, the division count is kept and the unit is recomputed;
	 * otherwise the unit is kept and the division count is recomputed.
	 */
	private void updateDivOrUnit(int axis, boolean fixDiv) {
		if(fixDiv) {
			this.setTotalDivisions(axis, this.div[axis]);
		} else {
			// Division count is the window width over the unit, e.g. -5 to 5 with unit 0.5 gives
			// 20. The result may be fractional, and a zero unit throws.
			this.div[axis] = to[axis].subtract(from[axis]).divide(unit[axis], Config.instance.getMathContext());
		}
	}
	
	
	/** Axis value per division. Default 1. Change to adjust zoom */
	public void setUnit(int axis, BigDecimal unit) {
		this.unit[axis] = unit;
		updateDivOrUnit(axis, false);
	}
	
	
	public float toAxisCoordinate(int axis, float c) {
		final float max = to[axis].floatValue();
		final float min = from[axis].floatValue();
		// Maps the window centre to 0, so -5..5 is centred at the origin. It scales by
		// axisLength/div per unit, e.g. c=3 gives (3-0)*1/1 = 3.
		final float middle = (max + min) / 2f;
		float axisCoordinate = c;
		axisCoordinate = axisCoordinate - middle;
		axisCoordinate = axisCoordinate * getDivisionLength(axis);
		axisCoordinate = axisCoordinate / unit[axis].floatValue();
		return axisCoordinate;
	}
	
	public double toMathCoordinate(int i, double c) {
		final double max = to[i].doubleValue();
		final double min = from[i].doubleValue();
		final double middle = (max + min) / 2.0;
		double axisCoordinate = c;
		// Exact inverse of toAxisCoordinate: divide by the division length, multiply by the unit,
		// then add back the window centre.
		axisCoordinate /= getDivisionLength(i);
		axisCoordinate *= unit[i].doubleValue();
		axisCoordinate += middle;
		return axisCoordinate;
	}
	
	
	
	
	
	@Override
	public AxisAttributes clone() {
		try {
			// The arrays are copied, so setFrom, setTo and setUnit on either one leave the other
			// as it is; the Color3f objects are shared, as they are never changed in place.
			AxisAttributes clone = (AxisAttributes)super.clone();
			clone.from = from.clone();
			clone.to = to.clone();
			clone.unit = unit.clone();
			clone.axisLength = axisLength.clone();
			clone.div = div.clone();
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}
	
	
	
	public String getTitleX() {
		if(!title)
			return "";
		if(labelX != null && !labelX.isEmpty())
			return labelX;
		return "X";
	}
	public String getTitleY() {
		if(!title)
			return "";
		if(labelY != null && !labelY.isEmpty())
			return labelY;
		return "Y";
	}
	public String getTitleZ() {
		if(!title)
			return "";
		if(labelZ != null && !labelZ.isEmpty())
			return labelZ;
		return "Z";
	}
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	//Appearance
	
	public boolean isAxis() {
		return axisX || axisY || axisZ;
	}
	public void setShowAxis(boolean show) {
		axisZ = show;
		axisY = show;
		axisX = show;
	}
	
	public boolean isGrid() {
		return gridX || gridY || gridZ;
	}
	public void setGrid(boolean grid) {
		gridX = grid;
		gridY = grid;
		gridZ = grid;

		gridRow = false;
		gridCol = false;
		// Turning the grid on selects tick-style grid colours on the axis, and the top/right grid
		// rows and columns are always cleared.
		gridColorTick = grid;
	}
	
	
	
	
	public PhongMaterial getGridAppearance() {
		return new PhongMaterial(gridColor.toColor());
	}
	public PhongMaterial getAxisAppearanceX() {
		return new PhongMaterial(axisColorX.toColor());
	}
	public PhongMaterial getAxisAppearanceY() {
		return new PhongMaterial(axisColorY.toColor());
	}
	public PhongMaterial getAxisAppearanceZ() {
		return new PhongMaterial(axisColorZ.toColor());
	}
	public Material getPlatesAppearance() {
		return Util3D.createMaterial(0f, plateColor.toColor(this.plateTransparency));
	}




	/**
	 * Apply theme for current graph dimension mode (3D/2D).
	 */
	public void applyTheme(boolean isWhite, boolean isGrey) {
		// Reads the dimension mode from the MainPanelGC3 singleton, so that singleton must be set
		// up before this overload is called.
		applyTheme(MainPanelGC3.instance.is3D(), isWhite, isGrey);
	}
	/**
	 * Apply attributes for axis.
	 * If is 3D, also set grid to color ticks on axis.
	 * If is 2D, set solid grid lines.
	 */
	public void applyTheme(boolean is3D, boolean isWhite, boolean isGrey) {
		backgroundColor = new Color3f(isWhite?Color.WHITE:Color.BLACK);
		
		Color3f x;
		Color3f y;
		Color3f z;
		if(isGrey) {
			// All three axes share one Color3f instance.
			final Color3f grey = getAxisGrey(isWhite);
			x = grey;
			y = grey;
			z = grey;
		} else {
			x = new Color3f(Color.RED);
			y = new Color3f(Color.GREEN);
			z = new Color3f(Color.BLUE);
		}
		
		this.gridColor = new Color3f(Color.web(isWhite?"#b3b3b3":"#4d4d4d"));
		
		this.axisColorX = x;
		this.axisColorY = y;
		this.axisColorZ = z;
		
		// Colour ticks are used only for colourful 3D axes. A grey or 2D theme falls back to solid
		// grid lines.
		if(is3D && !isGrey) {
			this.gridColorTick = true;
		} else {
			this.gridColorTick = false;
		}
		
	}




	/** Grey axis color depending on background */
	private static Color3f getAxisGrey(boolean isWhite) {
		return new Color3f(Color.web(isWhite?"#333333":"#999999"));
	}
	
	
	/** Current theme appears to be a 3D rgb axis. */
	public boolean isThemeColorful() {
		// Detects the theme from the current axis colours, so colours set by hand that match red,
		// green and blue also count as colourful.
		return this.axisColorX.toColor().equals(Color.RED) && this.axisColorY.toColor().equals(Color.GREEN) && this.axisColorZ.toColor().equals(Color.BLUE);
	}
	/** Current theme appears to be a grey axis. */
	public boolean isThemeGrey(boolean isWhite) {
		final Color grey = getAxisGrey(isWhite).toColor();
		return this.axisColorX.toColor().equals(grey) && this.axisColorY.toColor().equals(grey) && this.axisColorZ.toColor().equals(grey);
	}
	
	
	
	
	
	
	
	
	
	//deserialize
	
	/**Upgrade and populate old axis variables.*/
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// defaultReadObject must run first so that version and surroundAxisAppearance hold the
		// stream's values before upgradeVersion reads them.
		in.defaultReadObject();
		upgradeVersion();
	}
	
	private void upgradeVersion() {
		// Streams written before version existed leave it at 0, because field initializers do not
		// run on deserialization; only those streams copy from the legacy surroundAxisAppearance,
		// which must then be non-null.
		if(version < 1) {
			title = true;
			//copy old values (renamed variables)
			this.gridColor = surroundAxisAppearance.getGridColor();
			this.axisColorX = surroundAxisAppearance.getAxisColorX();
			this.axisColorY = surroundAxisAppearance.getAxisColorY();
			this.axisColorZ = surroundAxisAppearance.getAxisColorZ();
			this.plateColor = surroundAxisAppearance.getPlatesColor();
			this.plateTransparency = surroundAxisAppearance.getPlatesTransparency();

			this.axisX = surroundAxisAppearance.isShowAxis(0);
			this.axisY = surroundAxisAppearance.isShowAxis(1);
			this.axisZ = surroundAxisAppearance.isShowAxis(2);
			
			//tick/grid
			this.tick = surroundAxisAppearance.isShowAxis();

			this.gridX = surroundAxisAppearance.isShowGridsX();
			this.gridY = surroundAxisAppearance.isShowGridsY();
			this.gridZ = surroundAxisAppearance.isShowGridsZ();
		
			this.plateX = surroundAxisAppearance.isShowPlateX();
			this.plateY = surroundAxisAppearance.isShowPlateY();
			this.plateZ = surroundAxisAppearance.isShowPlateZ();
		
			this.gridColorTick = surroundAxisAppearance.isShowTickGrids();
			
			this.major = true;
			this.minor = true;
			this.minorCount = 5;
		}
		// A stream without fontSize leaves it at 0, so it gets the same default of 2 as a new
		// instance.
		if(fontSize == 0)
			fontSize = 2;
		
		
		
		// Set last so that a later serialization of this object skips the legacy copy.
		version = 1;
	}
	
	
	
	
	
}
