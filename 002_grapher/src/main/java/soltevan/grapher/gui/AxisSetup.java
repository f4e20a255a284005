/*
 * A JavaFX controller that keeps the axis settings panel in step with the `AxisAttributes` of the
 * current axis. In one direction, `updateFx` reads the attributes into every spinner, picker,
 * radio button and checkbox, and then redraws. In the other direction, the handlers and value
 * listeners write user edits into the same attributes object. Each handler then either calls
 * `updateFx` again, which also refreshes enable and disable states, or only redraws. The shared
 * `lock` flag stops the listeners from writing back while `updateFx` sets control values.
 * `axisAtt` is assigned only by `updateFx`, so that method must run before any handler fires.
 */
package soltevan.grapher.gui;

import java.math.BigDecimal;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.paint.Color;

import soltevan.calculator.util.Util;
import soltevan.grapher.math.Axis;
import soltevan.grapher.math.AxisAttributes;
import soltevan.grapher.math.Color3f;
import soltevan.grapher.util.Util3D;

/**
 * FXML controller for the axis setup.
 */
public class AxisSetup {

	/**
	 * Assigned by the constructor, so it refers to the controller most recently created by the
	 * FXML loader.
	 */
	public static AxisSetup instance;

	/**
	 * The attributes object of the current axis, re-read on every `updateFx`. Handlers write into
	 * it directly, so an edit changes the axis itself, not a copy.
	 */
	private AxisAttributes axisAtt;
	// Set while the controls are refreshed so that their listeners do nothing
	private boolean lock;
	@FXML
	private Spinner<Double> fromX;
	@FXML
	private Spinner<Double> fromY;
	@FXML
	private Spinner<Double> fromZ;
	@FXML
	private Spinner<Double> toX;
	@FXML
	private Spinner<Double> toY;
	@FXML
	private Spinner<Double> toZ;
	@FXML
	private Spinner<Double> lengthX;
	@FXML
	private Spinner<Double> lengthY;
	@FXML
	private Spinner<Double> lengthZ;
	@FXML
	private Spinner<Double> divisionTotalX;
	@FXML
	private Spinner<Double> divisionTotalY;
	@FXML
	private Spinner<Double> divisionTotalZ;

	@FXML
	private Spinner<Double> divisionEachX;
	@FXML
	private Spinner<Double> divisionEachY;
	@FXML
	private Spinner<Double> divisionEachZ;

	@FXML
	private ColorPicker background;
	@FXML
	private ColorPicker axisColor;
	@FXML
	private ColorPicker axisColorX;
	@FXML
	private ColorPicker axisColorY;
	@FXML
	private ColorPicker axisColorZ;
	@FXML
	private ColorPicker gridsColor;
	@FXML
	private ColorPicker platesColor;

	@FXML
	private RadioButton small;
	@FXML
	private RadioButton medium;
	@FXML
	private RadioButton large;

	@FXML
	private RadioButton divisionTotal;
	@FXML
	private RadioButton divisionEach;

	@FXML
	private RadioButton surround;
	@FXML
	private RadioButton center;
	@FXML
	private RadioButton both;
	@FXML
	private RadioButton none;
	@FXML
	private RadioButton minor2;
	@FXML
	private RadioButton minor5;
	@FXML
	private RadioButton minor10;

	@FXML
	private CheckBox axis;
	@FXML
	private CheckBox axisX;
	@FXML
	private CheckBox axisY;
	@FXML
	private CheckBox axisZ;
	@FXML
	private CheckBox title;
	@FXML
	private CheckBox ticks;
	@FXML
	private CheckBox grids;
	@FXML
	private CheckBox gridsTicks;
	@FXML
	private CheckBox gridsX;
	@FXML
	private CheckBox gridsY;
	@FXML
	private CheckBox gridsZ;
	@FXML
	private CheckBox row;
	@FXML
	private CheckBox col;
	@FXML
	private CheckBox plates;
	@FXML
	private CheckBox platesX;
	@FXML
	private CheckBox platesY;
	@FXML
	private CheckBox platesZ;
	@FXML
	private CheckBox major;
	@FXML
	private CheckBox minor;

	@FXML
	private TextField titleX;
	@FXML
	private TextField titleY;
	@FXML
	private TextField titleZ;

	@FXML
	private TitledPane platesTitledPane;

	@FXML
	private TitledPane ticksTitledPane;

	@FXML
	private Slider transparency;

	/**
	 * The FXML loader calls this before field injection and `initialize`, so `instance` is usable
	 * as soon as loading finishes.
	 */
	public AxisSetup() {
		instance = this;
	}

	/**
	 * The FXML loader calls this after injecting the fields. Value factories are created here
	 * because the listeners below attach to each spinner's value property. Range spinners are
	 * unbounded. Length and total-division spinners start at 1. Per-division spinners start at 0,
	 * a value that `setDivisionsEach` later maps to 1.
	 */
	@FXML
	private void initialize() {

		fromX.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(-Double.MAX_VALUE, Double.MAX_VALUE));
		fromY.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(-Double.MAX_VALUE, Double.MAX_VALUE));
		fromZ.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(-Double.MAX_VALUE, Double.MAX_VALUE));
		toX.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(-Double.MAX_VALUE, Double.MAX_VALUE));
		toY.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(-Double.MAX_VALUE, Double.MAX_VALUE));
		toZ.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(-Double.MAX_VALUE, Double.MAX_VALUE));
		lengthX.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(1, Double.MAX_VALUE));
		lengthY.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(1, Double.MAX_VALUE));
		lengthZ.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(1, Double.MAX_VALUE));
		divisionTotalX.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(1, Double.MAX_VALUE));
		divisionTotalY.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(1, Double.MAX_VALUE));
		divisionTotalZ.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(1, Double.MAX_VALUE));
		divisionEachX.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(0, Double.MAX_VALUE));
		divisionEachY.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(0, Double.MAX_VALUE));
		divisionEachZ.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(0, Double.MAX_VALUE));

		// The first argument is the axis index used throughout: 0 for X, 1 for Y, 2 for Z.
		fromX.valueProperty().addListener((observable, oldValue, newValue) -> setRangeFrom(0, newValue));
		fromY.valueProperty().addListener((observable, oldValue, newValue) -> setRangeFrom(1, newValue));
		fromZ.valueProperty().addListener((observable, oldValue, newValue) -> setRangeFrom(2, newValue));
		toX.valueProperty().addListener((observable, oldValue, newValue) -> setRangeTo(0, newValue));
		toY.valueProperty().addListener((observable, oldValue, newValue) -> setRangeTo(1, newValue));
		toZ.valueProperty().addListener((observable, oldValue, newValue) -> setRangeTo(2, newValue));
		lengthX.valueProperty().addListener((observable, oldValue, newValue) -> setLength(0, newValue));
		lengthY.valueProperty().addListener((observable, oldValue, newValue) -> setLength(1, newValue));
		lengthZ.valueProperty().addListener((observable, oldValue, newValue) -> setLength(2, newValue));
		titleX.textProperty().addListener((observable, oldValue, newValue) -> handleTitleX());
		titleY.textProperty().addListener((observable, oldValue, newValue) -> handleTitleY());
		titleZ.textProperty().addListener((observable, oldValue, newValue) -> handleTitleZ());
		divisionTotalX.valueProperty().addListener((observable, oldValue, newValue) -> setDivisionsTotal(0, newValue));
		divisionTotalY.valueProperty().addListener((observable, oldValue, newValue) -> setDivisionsTotal(1, newValue));
		divisionTotalZ.valueProperty().addListener((observable, oldValue, newValue) -> setDivisionsTotal(2, newValue));
		divisionEachX.valueProperty().addListener((observable, oldValue, newValue) -> setDivisionsEach(0, newValue));
		divisionEachY.valueProperty().addListener((observable, oldValue, newValue) -> setDivisionsEach(1, newValue));
		divisionEachZ.valueProperty().addListener((observable, oldValue, newValue) -> setDivisionsEach(2, newValue));

		Util.applyConverterAndSelectAll(fromX);
		Util.applyConverterAndSelectAll(fromY);
		Util.applyConverterAndSelectAll(fromZ);
		Util.applyConverterAndSelectAll(toX);
		Util.applyConverterAndSelectAll(toY);
		Util.applyConverterAndSelectAll(toZ);
		Util.applyConverterAndSelectAll(lengthX);
		Util.applyConverterAndSelectAll(lengthY);
		Util.applyConverterAndSelectAll(lengthZ);
		Util.applyConverterAndSelectAll(divisionTotalX);
		Util.applyConverterAndSelectAll(divisionTotalY);
		Util.applyConverterAndSelectAll(divisionTotalZ);
		Util.applyConverterAndSelectAll(divisionEachX);
		Util.applyConverterAndSelectAll(divisionEachY);
		Util.applyConverterAndSelectAll(divisionEachZ);

		Util3D.addColorPickerToSyncListFx(background);
		Util3D.addColorPickerToSyncListFx(axisColor);
		Util3D.addColorPickerToSyncListFx(axisColorX);
		Util3D.addColorPickerToSyncListFx(axisColorY);
		Util3D.addColorPickerToSyncListFx(axisColorZ);
		Util3D.addColorPickerToSyncListFx(gridsColor);
		Util3D.addColorPickerToSyncListFx(platesColor);

		// The invalidation listener fires when a drag starts and when it ends. Because
		// `handleTransparency` ignores calls while the value is changing, the new transparency is
		// applied once, on release.
		transparency.valueChangingProperty().addListener(observable -> handleTransparency());

	}

	/**
	 * Keeps `from` below `to` on the given axis by pushing `to` past the new start. Example: with
	 * `to` = 5, setting `from` to 7 stores `to` = 8 and then `from` = 7. `updateFx` then shows 8
	 * in the `to` spinner. It does this under `lock`, so `setRangeTo` is not re-entered, and it
	 * redraws the whole sheet.
	 */
	private void setRangeFrom(int axis, double value) {
		if (lock)
			return;
		// `BigDecimal.valueOf(double)` goes through the double's shortest decimal string, so 0.1
		// is stored as 0.1 rather than its long binary expansion.
		BigDecimal _value = BigDecimal.valueOf(value);
		if (_value.compareTo(axisAtt.to[axis]) >= 0) {
			axisAtt.setTo(axis, _value.add(BigDecimal.ONE));
		}
		axisAtt.setFrom(axis, _value);
		updateFx(RedrawAxis.All);
	}

	/**
	 * Mirrors `setRangeFrom`: a new end at or below `from` moves `from` one unit lower. Example:
	 * with `from` = 0, setting `to` to -2 stores `from` = -3 and `to` = -2.
	 */
	private void setRangeTo(int axis, double value) {
		if (lock)
			return;
		BigDecimal _value = BigDecimal.valueOf(value);
		if (_value.compareTo(axisAtt.from[axis]) <= 0) {
			axisAtt.setFrom(axis, _value.subtract(BigDecimal.ONE));
		}
		axisAtt.setTo(axis, _value);
		updateFx(RedrawAxis.All);
	}

	/**
	 * Three levels of redraw: `None` draws nothing, `Axis` redraws only the current axis, and
	 * `All` has the main panel redraw the sheet.
	 */
	public static void redraw(RedrawAxis redraw) {
		switch (redraw) {
		case None:
			break;
		case Axis:
			Axis.getCurrentAxis().draw();
			break;
		case All:
			(MainPanelGC3.instance).draw(MainPanelGC3.GraphEvent.Sheet);
			break;
		}
	}

	/**
	 * Sets `lock` at once and keeps it set until the deferred `updateFx` finishes. Calls made
	 * before then return early, and spinner listeners ignore changes in the meantime. The refresh
	 * itself runs on the JavaFX application thread through `Platform.runLater`.
	 */
	public void update() {
		if (lock)
			return;
		lock = true;
		Platform.runLater(() -> updateFx(RedrawAxis.None));
	}

	public void updateFx(RedrawAxis redraw) {
		updateFx(redraw, true);
	}

	/**
	 * Re-reads the current axis each time, so a switch to another axis is picked up here. Every
	 * control is written while `lock` is true, so their listeners return without touching the
	 * attributes. The redraw happens before `lock` is cleared.
	 */
	public void updateFx(RedrawAxis redraw, boolean resetPreset) {
		lock = true;

		axisAtt = Axis.getCurrentAxis().axisAttributes;

		if (resetPreset)
			PresetAxis.instance.deselectFx();

		// Controls visibility below: Z-axis controls and plates only in 3D; row and column grids
		// and the ticks pane only in 2D.
		boolean is3D = MainPanelGC3.instance.is3D();

		// `both` is tested first because it is the case where both flags are true. The other
		// branches would otherwise catch it.
		if (axisAtt.surroundAxis && axisAtt.centerAxis)
			both.setSelected(true);
		else if (axisAtt.surroundAxis)
			surround.setSelected(true);
		else if (axisAtt.centerAxis)
			center.setSelected(true);
		else
			none.setSelected(true);
		// The attributes hold `BigDecimal` values, while the spinners hold doubles, so each value
		// is converted here.
		fromX.getValueFactory().setValue(axisAtt.from[0].doubleValue());
		fromY.getValueFactory().setValue(axisAtt.from[1].doubleValue());
		fromZ.getValueFactory().setValue(axisAtt.from[2].doubleValue());
		toX.getValueFactory().setValue(axisAtt.to[0].doubleValue());
		toY.getValueFactory().setValue(axisAtt.to[1].doubleValue());
		toZ.getValueFactory().setValue(axisAtt.to[2].doubleValue());
		lengthX.getValueFactory().setValue(axisAtt.axisLength[0].doubleValue());
		lengthY.getValueFactory().setValue(axisAtt.axisLength[1].doubleValue());
		lengthZ.getValueFactory().setValue(axisAtt.axisLength[2].doubleValue());
		divisionTotalX.getValueFactory().setValue(axisAtt.div[0].doubleValue());
		divisionTotalY.getValueFactory().setValue(axisAtt.div[1].doubleValue());
		divisionTotalZ.getValueFactory().setValue(axisAtt.div[2].doubleValue());
		divisionEachX.getValueFactory().setValue(axisAtt.unit[0].doubleValue());
		divisionEachY.getValueFactory().setValue(axisAtt.unit[1].doubleValue());
		divisionEachZ.getValueFactory().setValue(axisAtt.unit[2].doubleValue());

		Util.setVisibleOnly(is3D, axisZ, titleZ, axisColorZ, fromZ, toZ, lengthZ, divisionTotalZ, divisionEachZ);

		background.setValue(axisAtt.backgroundColor.toColor());

		titleX.setText(axisAtt.getTitleX());
		titleY.setText(axisAtt.getTitleY());
		titleZ.setText(axisAtt.getTitleZ());

		// Font sizes 1 to 3 map to small, medium and large. Any other value leaves the radio
		// buttons as they were.
		switch (axisAtt.fontSize) {
		case 1:
			small.setSelected(true);
			break;
		case 2:
			medium.setSelected(true);
			break;
		case 3:
			large.setSelected(true);
			break;
		}

		// No combined axis colour is stored, so the shared picker shows the X-axis colour.
		axisColor.setValue(axisAtt.axisColorX.toColor());
		axisColorX.setValue(axisAtt.axisColorX.toColor());
		axisColorY.setValue(axisAtt.axisColorY.toColor());
		axisColorZ.setValue(axisAtt.axisColorZ.toColor());

		gridsColor.setValue(axisAtt.gridColor.toColor());

		platesColor.setValue(axisAtt.plateColor.toColor());

		axis.setSelected(axisAtt.isAxis());
		axisX.setSelected(axisAtt.axisX);
		axisY.setSelected(axisAtt.axisY);
		axisZ.setSelected(axisAtt.axisZ);
		title.setSelected(axisAtt.title);

		ticks.setSelected(axisAtt.tick);

		// When the grid is off, its sub-controls keep showing their stored states but are
		// disabled.
		boolean disableGrids = !axisAtt.isGrid();
		Util.setVisible(is3D, gridsZ);
		Util.setVisible(!is3D, row, col);
		grids.setSelected(axisAtt.isGrid());
		gridsColor.setDisable(disableGrids);
		gridsTicks.setSelected(axisAtt.gridColorTick);
		gridsTicks.setDisable(disableGrids);
		gridsX.setSelected(axisAtt.gridX);
		gridsX.setDisable(disableGrids);
		gridsY.setSelected(axisAtt.gridY);
		gridsY.setDisable(disableGrids);
		gridsZ.setSelected(axisAtt.gridZ);
		gridsZ.setDisable(disableGrids);
		row.setSelected(axisAtt.gridRow);
		row.setDisable(disableGrids);
		col.setSelected(axisAtt.gridCol);
		col.setDisable(disableGrids);

		Util.setVisible(is3D, platesTitledPane);
		// The master plates checkbox is derived from the three flags. Example: only `plateX` on
		// gives a checked master, and all plate controls are enabled.
		boolean isPlates = axisAtt.plateX || axisAtt.plateY || axisAtt.plateZ;
		plates.setSelected(isPlates);
		platesX.setSelected(axisAtt.plateX);
		platesX.setDisable(!isPlates);
		platesY.setSelected(axisAtt.plateY);
		platesY.setDisable(!isPlates);
		platesZ.setSelected(axisAtt.plateZ);
		platesZ.setDisable(!isPlates);
		platesColor.setDisable(!isPlates);
		// Stored as a fraction and shown as a percentage: 0.25 appears as 25 on the slider.
		transparency.setValue(axisAtt.plateTransparency * 100);
		transparency.setDisable(!isPlates);

		// The tick settings apply only in 2D and are editable only when the surrounding axis is
		// shown.
		Util.setVisible(!is3D, ticksTitledPane);
		ticksTitledPane.setDisable(!axisAtt.surroundAxis);
		major.setSelected(axisAtt.major);
		boolean isMinor = axisAtt.minor;
		minor.setSelected(isMinor);
		// A `minorCount` other than 2, 5 or 10 leaves none of the three radio buttons selected.
		minor2.setSelected(axisAtt.minorCount == 2);
		minor2.setDisable(!isMinor);
		minor5.setSelected(axisAtt.minorCount == 5);
		minor5.setDisable(!isMinor);
		minor10.setSelected(axisAtt.minorCount == 10);
		minor10.setDisable(!isMinor);

		redraw(redraw);
		lock = false;
	}

	/**
	 * Redraws only the background and does not call `updateFx`, so no other control is refreshed.
	 */
	@FXML
	private void handleBackground() {
		axisAtt.backgroundColor = new Color3f(background.getValue());
		Axis.getCurrentAxis().drawBackground();
	}

	@FXML
	private void handleSurroundCenterBothNone() {
		// Both flags are cleared first so that the selected radio button alone decides them. If
		// `none` is selected, both stay false.
		axisAtt.surroundAxis = axisAtt.centerAxis = false;
		if (both.isSelected()) 
			axisAtt.surroundAxis = axisAtt.centerAxis = true;
		else if (surround.isSelected()) {
			axisAtt.surroundAxis = true;
			if (!MainPanelGC3.instance.is3D()) {
				axisAtt.setGrid(true);
				axisAtt.tick = true;
			}
		}
		else if (center.isSelected()) {
			axisAtt.centerAxis = true;
			if (!MainPanelGC3.instance.is3D()) {
				axisAtt.setGrid(false);
				axisAtt.tick = false;
			}
		}
		// In 2D, grid and ticks always end up equal to `surroundAxis`. Example: choosing `both` or
		// `surround` turns them on; choosing `center` or `none` turns them off.
		if (!MainPanelGC3.instance.is3D()) {
			axisAtt.setGrid(axisAtt.surroundAxis);
			axisAtt.tick = axisAtt.surroundAxis;
		}
		updateFx(RedrawAxis.Axis);
	}

	/**
	 * Writes the array slot directly and redraws the sheet without calling `updateFx`, so other
	 * controls are not refreshed.
	 */
	private void setLength(int axis, double value) {
		if (lock)
			return;
		axisAtt.axisLength[axis] = BigDecimal.valueOf(value);
		redraw(RedrawAxis.All);
	}

	@FXML
	private void handleDivisionTotal() {
		enableDivisionSpinnersFx(true);
	}

	@FXML
	private void handleDivisionEach() {
		enableDivisionSpinnersFx(false);
	}

	/**
	 * Only one spinner triple is editable at a time. Total mode enables the total-division
	 * spinners and disables the per-division ones; per-division mode does the reverse.
	 */
	private void enableDivisionSpinnersFx(boolean isDivisionTotal) {
		divisionTotalX.setDisable(!isDivisionTotal);
		divisionTotalY.setDisable(!isDivisionTotal);
		divisionTotalZ.setDisable(!isDivisionTotal);
		divisionEachX.setDisable(isDivisionTotal);
		divisionEachY.setDisable(isDivisionTotal);
		divisionEachZ.setDisable(isDivisionTotal);
	}

	/**
	 * Values below 1 become 1. `setTotalDivisions` derives the per-division unit, which is copied
	 * into the matching per-division spinner. `lock` is not set around that write, so if the shown
	 * value changes, that spinner's listener runs `setDivisionsEach` as well.
	 */
	private void setDivisionsTotal(int axis, double value) {
		if (lock)
			return;
		BigDecimal _value = BigDecimal.valueOf(value);
		if (_value.compareTo(BigDecimal.ONE) < 0)
			_value = BigDecimal.ONE;
		axisAtt.setTotalDivisions(axis, _value);
		switch (axis) {
		case 0:
			divisionEachX.getValueFactory().setValue(axisAtt.unit[axis].doubleValue());
			break;
		case 1:
			divisionEachY.getValueFactory().setValue(axisAtt.unit[axis].doubleValue());
			break;
		case 2:
			divisionEachZ.getValueFactory().setValue(axisAtt.unit[axis].doubleValue());
			break;
		}
		redraw(RedrawAxis.All);
	}

	private void setDivisionsEach(int axis, double value) {
		if (lock)
			return;
		BigDecimal _value = BigDecimal.valueOf(value);
		// Zero or a negative value becomes 1, not a small positive step. Since the spinner minimum
		// is 0, entering 0 stores a unit of 1.
		if (_value.compareTo(BigDecimal.ZERO) <= 0)
			_value = BigDecimal.ONE;
		// `setUnit` determines `div`, which is then copied back into the matching total-division
		// spinner.
		axisAtt.setUnit(axis, _value);
		switch (axis) {
		case 0:
			divisionTotalX.getValueFactory().setValue(axisAtt.div[axis].doubleValue());
			break;
		case 1:
			divisionTotalY.getValueFactory().setValue(axisAtt.div[axis].doubleValue());
			break;
		case 2:
			divisionTotalZ.getValueFactory().setValue(axisAtt.div[axis].doubleValue());
			break;
		}
		redraw(RedrawAxis.All);
	}

	/**
	 * Goes through `updateFx` rather than `redraw` alone, so the panel is re-synced after the flag
	 * changes.
	 */
	@FXML
	private void handleTitle() {
		axisAtt.title = title.isSelected();
		updateFx(RedrawAxis.Axis);
	}

	/**
	 * The text listener calls this on every edit, including edits made by `updateFx`, which is why
	 * it checks `lock`. The label is trimmed, but the field keeps whatever spaces were typed.
	 */
	@FXML
	private void handleTitleX() {
		if (lock)
			return;
		axisAtt.labelX = titleX.getText().trim();
		redraw(RedrawAxis.Axis);
	}

	@FXML
	private void handleTitleY() {
		if (lock)
			return;
		axisAtt.labelY = titleY.getText().trim();
		redraw(RedrawAxis.Axis);
	}

	@FXML
	private void handleTitleZ() {
		if (lock)
			return;
		axisAtt.labelZ = titleZ.getText().trim();
		redraw(RedrawAxis.Axis);
	}

	/**
	 * Any state other than small or medium selected is stored as size 3.
	 */
	@FXML
	private void handleFont() {
		if (small.isSelected())
			axisAtt.fontSize = 1;
		else if (medium.isSelected())
			axisAtt.fontSize = 2;
		else
			axisAtt.fontSize = 3;
		redraw(RedrawAxis.Axis);
	}

	/**
	 * Applies one colour to all three axes and their pickers. The three attributes share a single
	 * `Color3f` instance.
	 */
	@FXML
	private void handleAxisColor() {
		Color color = axisColor.getValue();
		axisColorX.setValue(color);
		axisColorY.setValue(color);
		axisColorZ.setValue(color);
		Color3f c = new Color3f(color);
		axisAtt.axisColorX = c;
		axisAtt.axisColorY = c;
		axisAtt.axisColorZ = c;
		updateFx(RedrawAxis.Axis);
	}

	@FXML
	private void handleAxisColorX() {
		axisAtt.axisColorX = new Color3f(axisColorX.getValue());
		updateFx(RedrawAxis.Axis);
	}

	@FXML
	private void handleAxisColorY() {
		axisAtt.axisColorY = new Color3f(axisColorY.getValue());
		updateFx(RedrawAxis.Axis);
	}

	@FXML
	private void handleAxisColorZ() {
		axisAtt.axisColorZ = new Color3f(axisColorZ.getValue());
		updateFx(RedrawAxis.Axis);
	}

	@FXML
	private void handleGrids() {
		axisAtt.setGrid(grids.isSelected());
		updateFx(RedrawAxis.Axis);
	}

	@FXML
	private void handleTicks() {
		axisAtt.tick = ticks.isSelected();
		updateFx(RedrawAxis.Axis);
	}

	/**
	 * Picking an explicit grid colour switches off `gridColorTick`, so the grid-ticks checkbox
	 * appears unchecked after the refresh.
	 */
	@FXML
	private void handleGridsColor() {
		 axisAtt.gridColor = new Color3f(gridsColor.getValue());
		 axisAtt.gridColorTick = false;
		updateFx(RedrawAxis.Axis);
	}

	@FXML
	private void handleAxis() {
		axisAtt.setShowAxis(axis.isSelected());
		updateFx(RedrawAxis.Axis);
	}

	@FXML
	private void handleGridsTicks() {
		axisAtt.gridColorTick = gridsTicks.isSelected();
		updateFx(RedrawAxis.Axis);
	}

	/**
	 * The master checkbox sets all three plate flags together. Clearing it hides every plate;
	 * checking it shows all of them.
	 */
	@FXML
	private void handlePlates() {
		axisAtt.plateX = axisAtt.plateY = axisAtt.plateZ = plates.isSelected();
		updateFx(RedrawAxis.Axis);
	}

	@FXML
	private void handlePlatesColor() {
		axisAtt.plateColor = new Color3f(platesColor.getValue());
		updateFx(RedrawAxis.Axis);
	}

	/**
	 * Ignores changes made while `lock` is set or while the slider is being dragged. Slider
	 * percent becomes a fraction: 40 is stored as 0.4f.
	 */
	@FXML
	private void handleTransparency() {
		if (lock || transparency.isValueChanging())
			return;
		axisAtt.plateTransparency = (float) (transparency.getValue() / 100);
		updateFx(RedrawAxis.Axis);
	}

	/**
	 * Each per-plate handler copies one flag and calls `updateFx`, so the master checkbox and
	 * enable states are recomputed. Clearing the last plate disables the plate controls.
	 */
	@FXML
	private void handlePlatesX() {
		axisAtt.plateX = platesX.isSelected();
		updateFx(RedrawAxis.Axis);
	}

	@FXML
	private void handlePlatesY() {
		axisAtt.plateY = platesY.isSelected();
		updateFx(RedrawAxis.Axis);
	}

	@FXML
	private void handlePlatesZ() {
		axisAtt.plateZ = platesZ.isSelected();
		updateFx(RedrawAxis.Axis);
	}

	/**
	 * The per-axis visibility handlers follow the same pattern: set one flag, then re-sync and
	 * redraw the axis.
	 */
	@FXML
	private void handleAxisX() {
		axisAtt.axisX = axisX.isSelected();
		updateFx(RedrawAxis.Axis);
	}

	@FXML
	private void handleAxisY() {
		axisAtt.axisY = axisY.isSelected();
		updateFx(RedrawAxis.Axis);
	}

	@FXML
	private void handleAxisZ() {
		axisAtt.axisZ = axisZ.isSelected();
		updateFx(RedrawAxis.Axis);
	}

	/**
	 * The grid direction handlers work the same way. Their checkboxes are enabled only while the
	 * grid is on, as set in `updateFx`.
	 */
	@FXML
	private void handleGridsX() {
		axisAtt.gridX = gridsX.isSelected();
		updateFx(RedrawAxis.Axis);
	}

	@FXML
	private void handleGridsY() {
		axisAtt.gridY = gridsY.isSelected();
		updateFx(RedrawAxis.Axis);
	}

	@FXML
	private void handleGridsZ() {
		axisAtt.gridZ = gridsZ.isSelected();
		updateFx(RedrawAxis.Axis);
	}

	@FXML
	private void handleRow() {
		axisAtt.gridRow = row.isSelected();
		updateFx(RedrawAxis.Axis);
	}

	@FXML
	private void handleCol() {
		axisAtt.gridCol = col.isSelected();
		updateFx(RedrawAxis.Axis);
	}

	/**
	 * Major and minor tick toggles re-sync the panel, so the minor-count radio buttons are enabled
	 * or disabled along with `minor`.
	 */
	@FXML
	private void handleMajor() {
		axisAtt.major = major.isSelected();
		updateFx(RedrawAxis.Axis);
	}

	@FXML
	private void handleMinor() {
		axisAtt.minor = minor.isSelected();
		updateFx(RedrawAxis.Axis);
	}

	/**
	 * The radio buttons map to counts 2, 5 and 10. When neither 2 nor 5 is selected, the count
	 * falls back to 10.
	 */
	@FXML
	private void handleMinorCount() {
		int count;
		if (minor2.isSelected()) {
			count = 2;
		} else if (minor5.isSelected()) {
			count = 5;
		} else {
			count = 10;
		}
		axisAtt.minorCount = count;
		updateFx(RedrawAxis.Axis);
	}
	

}
