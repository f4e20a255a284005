/*
 * A side panel that edits the drawing attributes of the graph currently selected in GraphManager.
 * updateFx copies those attributes into the controls while the lock flag is set. Each handler
 * writes one control's value back into drawAtt and then usually calls fireValueChangeEventsFx,
 * which syncs the equation panel and sheet and redraws. The lock flag, the drawAtt reference and
 * the static instance are state shared by all of these methods. updateFx must run before any
 * handler that writes to drawAtt, because drawAtt is only assigned there.
 */
package soltevan.grapher.gui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.gui.Keyboard;
import soltevan.calculator.math.BigMath;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.Util;
import soltevan.grapher.gui.MainPanelGC3.GraphEvent;
import soltevan.grapher.math.Color3f;
import soltevan.grapher.math.ColorGradient;
import soltevan.grapher.math.DrawAttributes;
import soltevan.grapher.math.DrawAttributes.ColorDirection;
import soltevan.grapher.math.DrawAttributes.ColorType;
import soltevan.grapher.math.DrawAttributes.CoordinateType;
import soltevan.grapher.math.DrawAttributes.DataType;
import soltevan.grapher.math.DrawAttributes.DrawType;
import soltevan.grapher.math.DrawAttributes.GraphType;
import soltevan.grapher.math.Graph;
import soltevan.grapher.math.GraphManager;
import soltevan.grapher.util.Util3D;

public class DrawSetup extends VBox {
	/**
	 * Set by the constructor, so it always holds the most recently built panel; other panels reach
	 * this one through it.
	 */
	public static DrawSetup instance;
	
	/**
	 * True while updateFx, fireValueChangeEventsFx or handleResolution are changing controls.
	 * Handlers that check it return at once, so control changes made by code neither write back
	 * into drawAtt nor fire a second redraw.
	 */
	private boolean							lock				 = false;
	/**
	 * The current graph's attributes, or null when there is no graph or its attributes are not
	 * enabled; it is assigned only in updateFx.
	 */
	private DrawAttributes 			drawAtt;	
	/**
	 * The item order matches the DataType ordinals: updateFx selects by ordinal and
	 * handleGraphComboBox3 maps the index back to a DataType.
	 */
	@FXML ChoiceBox<String>			graphComboBox3;
	@FXML private Spinner<Double> rangeX1UpDownText;
	@FXML private Spinner<Double> rangeX2UpDownText;
	@FXML private Spinner<Double> rangeY1UpDownText;
	@FXML private Spinner<Double> rangeY2UpDownText;
	@FXML private Spinner<Double> rangeZ1UpDownText;
	@FXML private Spinner<Double> rangeZ2UpDownText;
	@FXML private ChoiceBox<DrawType>		drawComboBox;
	@FXML private ChoiceBox<String>		colorComboBox;
	@FXML private ChoiceBox<String>   graphComboBox1;
	@FXML private ChoiceBox<String>   graphComboBox2;
	@FXML private ChoiceBox<String>   steps;
	@FXML private ChoiceBox<String>   delay;
	@FXML private RadioButton       	xAxisRadioButton;
	@FXML private RadioButton       	yAxisRadioButton;
	@FXML private RadioButton       	zAxisRadioButton;
	@FXML private RadioButton       	degreeRadioButton;
	@FXML private RadioButton       	radianRadioButton;

	@FXML private CheckBox					clipCheckBox;
	@FXML private CheckBox					overrideRangeCheckBox;
	@FXML private CheckBox					shadeCheckBox;
	@FXML private CheckBox					transparentCheckBox;
	@FXML private CheckBox					autoReverse;
	
	@FXML private ColorPicker				fromColorPanel;
	@FXML private ColorPicker				toColorPanel;
	@FXML private ColorPicker				lineColorPanel;
	
	@FXML private TitledPane				graph;
	@FXML private TitledPane				range;
	@FXML private TitledPane				appearance;	
	@FXML private TitledPane        animation;
	
	@FXML private Pane							qualitySliderText;
	@FXML private Label							xLabel;
	@FXML private Label							yLabel;
	@FXML private Label							zLabel;
	@FXML private Slider						resolutionSlider;
	@FXML private Slider						transparencySlider;
	@FXML private Slider						shininessSlider;
	@FXML private Slider						thicknessSlider;
	@FXML private TextField					resolutionTextField;

	@FXML private Button 	         colorSwitchButton;
	@FXML private Button 	         multiButton;
	@FXML private Button 	         contourButton;
	@FXML private Region 	         multiRegion;
	
	public DrawSetup() {
		instance = this;
	}
	
	/**
	 * Called after the FXML fields are injected. It fills the fixed choice lists and wires the
	 * listeners, then ends with updateFx(false) so the controls show the current graph without
	 * deselecting the preset.
	 */
	@FXML
  private void initialize() {
		graphComboBox1.setItems(FXCollections.observableArrayList("2D", "3D", "Variable", "Function"));
		graphComboBox3.setItems(FXCollections.observableArrayList("Equation", "Parametric", "Table", "Table+Label", "Table+Color", "Table+Radius"));
		colorComboBox .setItems(FXCollections.observableArrayList("Single", "Double", "Multi", "Red-Blue", "Green-Red", "Magenta-Pink", "Blue-Green", "Orange-Magenta", "White-Black"));
		steps         .setItems(FXCollections.observableArrayList("Auto", "2", "5", "10", "20", "50", "100", "200", "500", "1000"));
		delay         .setItems(FXCollections.observableArrayList("0s", "0.1s", "0.2s", "0.5s", "1s", "2s", "3s", "4s", "5s"));
		drawComboBox  .setItems(FXCollections.observableList(Arrays.asList(DrawType.values())));

		graphComboBox1.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> handleGraphComboBox1(newValue));
		graphComboBox2.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> handleGraphComboBox2(newValue));
		graphComboBox3.getSelectionModel().selectedIndexProperty().addListener((observable, oldValue, newValue) -> handleGraphComboBox3());

		// Each range spinner accepts any finite double and starts at 0; its listener converts the
		// value with BigDecimal.valueOf before it reaches setRangeFx.
		rangeX1UpDownText.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(-Double.MAX_VALUE, Double.MAX_VALUE, 0));
		rangeX2UpDownText.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(-Double.MAX_VALUE, Double.MAX_VALUE, 0));
		rangeY1UpDownText.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(-Double.MAX_VALUE, Double.MAX_VALUE, 0));
		rangeY2UpDownText.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(-Double.MAX_VALUE, Double.MAX_VALUE, 0));
		rangeZ1UpDownText.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(-Double.MAX_VALUE, Double.MAX_VALUE, 0));
		rangeZ2UpDownText.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(-Double.MAX_VALUE, Double.MAX_VALUE, 0));
		Util.applyConverterAndSelectAll(rangeX1UpDownText);
		Util.applyConverterAndSelectAll(rangeX2UpDownText);
		Util.applyConverterAndSelectAll(rangeY1UpDownText);
		Util.applyConverterAndSelectAll(rangeY2UpDownText);
		Util.applyConverterAndSelectAll(rangeZ1UpDownText);
		Util.applyConverterAndSelectAll(rangeZ2UpDownText);
		// The first argument is the axis index (0, 1 or 2), and true selects the lower bound.
		rangeX1UpDownText.valueProperty().addListener((observable, oldValue, newValue) -> setRangeFx(0, true, BigDecimal.valueOf(newValue)));
		rangeX2UpDownText.valueProperty().addListener((observable, oldValue, newValue) -> setRangeFx(0, false, BigDecimal.valueOf(newValue)));
		rangeY1UpDownText.valueProperty().addListener((observable, oldValue, newValue) -> setRangeFx(1, true, BigDecimal.valueOf(newValue)));
		rangeY2UpDownText.valueProperty().addListener((observable, oldValue, newValue) -> setRangeFx(1, false, BigDecimal.valueOf(newValue)));
		rangeZ1UpDownText.valueProperty().addListener((observable, oldValue, newValue) -> setRangeFx(2, true, BigDecimal.valueOf(newValue)));
		rangeZ2UpDownText.valueProperty().addListener((observable, oldValue, newValue) -> setRangeFx(2, false, BigDecimal.valueOf(newValue)));
		
		// Typed resolution is committed only when the text field loses focus, not on each
		// keystroke.
		resolutionTextField.focusedProperty().addListener((observable, oldValue, newValue) -> {
			if(!newValue) handleResolution();
		});
		// The handler returns while the slider is still being dragged, so drawAtt is updated once
		// the drag has finished rather than on every step.
		resolutionSlider.valueChangingProperty().addListener(observable -> handleResolutionFx());
		colorComboBox.getSelectionModel().selectedIndexProperty().addListener((observable, oldValue, newValue) -> handleColorComboBox());
		colorSwitchButton.setText("\u2194");
		Util3D.addColorPickerToSyncListFx(fromColorPanel);
		Util3D.addColorPickerToSyncListFx(toColorPanel);
		drawComboBox    .valueProperty().addListener((observable, oldValue, newValue) -> handleDrawComboBox());
		contourButton.prefHeightProperty().bind(drawComboBox.heightProperty());
		
		thicknessSlider .valueChangingProperty().addListener(observable -> handleThicknessSlider());
		
		shadeCheckBox.setTooltip(new Tooltip("Enable lighting and shadow effects for better visualization"));
		shininessSlider .valueChangingProperty().addListener(observable -> handleShininessSlider());		
		transparencySlider .valueChangingProperty().addListener(observable -> handleTransparencySlider());

		clipCheckBox.setTooltip(new Tooltip("Clip portions of graph that extend beyond the axis range."));

		// The steps and delay choices reuse the coordinate and data handlers; for slider
		// attributes those handlers store the selected index instead.
		steps.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> handleGraphComboBox2(newValue));
		delay.getSelectionModel().selectedIndexProperty().addListener((observable, oldValue, newValue) -> handleGraphComboBox3());

		updateFx(false);
  }
	
	@FXML private void handleFromColorPanel() {
		drawAtt.colorFrom = new Color3f(fromColorPanel.getValue());
		fireValueChangeEventsFx();
	}
	
	@FXML private void handleToColorPanel() {
		drawAtt.colorTo = new Color3f(toColorPanel.getValue());
		fireValueChangeEventsFx();
	}

	/**
	 * Indices 3 to 8 are fixed two-colour presets: for example "Green-Red" (index 4) stores GREEN
	 * as colorFrom and RED as colorTo, then falls through to the Double branch. Any index above 8
	 * returns without a change.
	 */
	private void handleColorComboBox() {
		if(lock)return;
		int selectedIndex = colorComboBox.getSelectionModel().getSelectedIndex();
		if(selectedIndex >= 3) {
			Color from, to;
			if(selectedIndex == 3) {
				from = Color.RED;           to = Color.BLUE;
			} else if(selectedIndex == 4) {
				from = Color.GREEN;         to = Color.RED;
			} else if(selectedIndex == 5) {
				from = Color.MAGENTA;       to = Color.PINK;
			} else if(selectedIndex == 6) {
				from = Color.BLUE;          to = Color.GREEN;
			} else if(selectedIndex == 7) {
				from = Color.ORANGE;        to = Color.MAGENTA;
			} else if(selectedIndex == 8) {
				from = Color.WHITE;         to = Color.BLACK;
			} else return;
			drawAtt.colorFrom = new Color3f(from);
			drawAtt.colorTo = new Color3f(to);
		}
		// Multi is not stored here; the dialog receives drawAtt and the combo box and handles the
		// choice itself.
		if(selectedIndex == 2) {
			showMultiColorDialogFx();
		} else {
			// Only index 0 gives Single, so index 1 and every preset become Double.
			drawAtt.colorType = selectedIndex==0 ? ColorType.Single : ColorType.Double;
			updateFx();
			fireValueChangeEventsFx();
		}
	}

	private void showMultiColorDialogFx() {
		if(lock)return;
		MultiColorDialog.getInstance().showFx(drawAtt, colorComboBox);
	}
	
	/**
	 * When the draw type really changes, the normal redraw is suppressed and the whole sheet is
	 * drawn instead. Choosing the same type again just fires a normal redraw.
	 */
	@FXML private void handleDrawComboBox() {
		if(lock)return;
		DrawType newDrawStyle = drawComboBox.getValue();
		boolean isDrawModeChanged = drawAtt.drawType != newDrawStyle;
		drawAtt.drawType = newDrawStyle;
		updateFx();
		fireValueChangeEventsFx(!isDrawModeChanged);
		if(isDrawModeChanged) {
			MainPanelGC3.instance.draw(GraphEvent.Sheet);
		}
	}

	/**
	 * Parses the text as an integer, copies it to the slider under the lock so the slider listener
	 * does not echo it back, and fires only if the value differs from the stored one. Text such as
	 * "12.5" raises NumberFormatException, which shows a warning and leaves drawAtt unchanged;
	 * finally clears the lock on every path.
	 */
	@FXML private void handleResolution() {
		if(lock)return;
		try {
			BigDecimal val = BigDecimal.valueOf(Integer.parseInt(resolutionTextField.getText()));		
			lock = true;
			resolutionSlider.setValue(val.intValue());	
			lock = false;
			if(!drawAtt.resolution.equals(val)) {
				drawAtt.resolution = val;
				fireValueChangeEventsFx();
			}
		} catch(NumberFormatException e) {
			Util.showMessageDialogFx(AlertType.WARNING, "Invalid integer: " + resolutionTextField.getText());
		} catch(Exception e1) {
			Util.showMessageDialogFx(e1);
		} finally {
			lock = false;
		}
	}
	
	/**
	 * Rounds the slider to a whole number: for example 37.6 becomes 38, which is written to the
	 * text field and snapped back onto the slider before being compared with the stored
	 * resolution.
	 */
	private void handleResolutionFx() {
		if(lock || resolutionSlider.isValueChanging())return;
		BigDecimal val = BigDecimal.valueOf(Math.round(resolutionSlider.getValue()));
		resolutionTextField.setText(val.toString());
		resolutionSlider.setValue(val.intValue());	
		if(!drawAtt.resolution.equals(val)) {
			drawAtt.resolution = val;
			fireValueChangeEventsFx();
		}
	}
	
	@FXML private void handleXAxisRadioButton() {
		drawAtt.colorDirection = ColorDirection.X;
		fireValueChangeEventsFx();		
	}
	
	@FXML private void handleYAxisRadioButton() {
		drawAtt.colorDirection = ColorDirection.Y;
		fireValueChangeEventsFx();		
	}
	
	@FXML private void handleZAxisRadioButton() {
		drawAtt.colorDirection = ColorDirection.Z;
		fireValueChangeEventsFx();		
	}

	private void fireValueChangeEventsFx() {
		fireValueChangeEventsFx(true);
	}

	/**
	 * The lock stops handlers triggered by the control changes below from re-entering. The
	 * equation text is read before the defaults are seeded, so a line that was empty gets "t=0"
	 * for slider types or "f(x)=x+1" for none types. In that same call such a line skips the final
	 * blank-equation sync. A draw happens only when draw is true and the equation is checked.
	 */
	private void fireValueChangeEventsFx(boolean draw) {
		if(lock)return;
		lock = true;
		PresetDraw.instance.deselectFx();
		EquationPanel eqPanel = GraphManager.instance.getCurrentEqPanel();
		MainPanelGC3.instance.updateEqPanel(eqPanel);
		MainPanelGC3.instance.syncSheet(eqPanel);
		Graph graph = GraphManager.instance.getCurrentGraph();
		// The keyboard's variable keys follow the current graph's parameter variables, so they are
		// refreshed on every change.
		Keyboard.instance.setVariablesKeysFx(graph.drawAttributes.getParamVariables());
		String eqText = eqPanel.getEqText(1).trim();
		if(eqText.trim().isEmpty()) {
			if(graph.drawAttributes.isSlider()) {
				eqPanel.setEqText(1, "t=0");
			} else if(graph.drawAttributes.isNone()) {
				eqPanel.setEqText(1, "f(x)=x+1");
			}
		}
		if(draw && eqPanel.isEqCheck()) {
			MainPanelGC3.instance.draw(GraphEvent.KeyPress);
		}
		if(!eqText.isEmpty()) {
  		MainPanelGC3.instance.syncBlankEquationWithCurrentSheet();
		}
		lock = false;
	}

	public void updateFx() {
		updateFx(true);
	}

	/**
	 * Holds the lock for the whole refresh, so setting control values here does not trigger the
	 * handlers. resetPreset false keeps the preset selection, which initialize relies on.
	 */
	public void updateFx(boolean resetPreset) {
		lock = true;
		Graph currentGraph = GraphManager.instance.getCurrentGraph();
		MainPanelGC3.instance.remove.setDisable(currentGraph == null);
		// A graph whose attributes are disabled is treated as having no attributes, and the panels
		// are disabled.
		drawAtt = currentGraph  == null || !currentGraph.drawAttributes.enabled ? null : currentGraph.drawAttributes;
		graph.setDisable(drawAtt == null);
		graphComboBox2.setDisable(drawAtt == null || drawAtt.isNone());
		graphComboBox3.setDisable(drawAtt == null || drawAtt.isNone());
		// Range spinners and quality controls apply only to graph types whose data is not a table.
		boolean isNonTableGraph = drawAtt != null && drawAtt.isGraph() && !drawAtt.isTable();
		range.setDisable(!isNonTableGraph);
		Util.setVisible(drawAtt == null || !drawAtt.isSlider(), range);
		Util.setVisible(drawAtt == null || drawAtt.isGraph(), appearance);
		Util.setVisible(drawAtt != null && drawAtt.isSlider(), animation);
		appearance.setDisable(drawAtt == null || !drawAtt.isGraph());
		Util.enableFx(qualitySliderText, isNonTableGraph);
		PresetDraw.instance.setDisableFx(drawAtt == null);
		if(drawAtt == null) {
			Util.setVisible(false, multiButton);
			return;
		}
		try {
			switch(drawAtt.type) {
				case Graph2D:  graphComboBox1.getSelectionModel().select("2D"); break;
				case Graph3D:  graphComboBox1.getSelectionModel().select("3D"); break;
				case Variable: graphComboBox1.getSelectionModel().select("Variable"); break;
				case Function: graphComboBox1.getSelectionModel().select("Function"); break;
				default: break;
			}

			// Coordinate choices depend on dimension: 2D offers Cartesian and Polar, and 3D offers
			// Cartesian, Cylindrical and Spherical. A 3D polar graph that is not cylindrical is
			// shown as Spherical.
			graphComboBox2.getItems().clear();
			if(drawAtt.is2D()) {
				graphComboBox2.setItems(FXCollections.observableArrayList("Cartesian", 
						                                                          "Polar"));
				graphComboBox2.getSelectionModel().select(drawAtt.isPolar() ? 1 : 0);
			} else if(drawAtt.is3D()) {
				graphComboBox2.setItems(FXCollections.observableArrayList("Cartesian",
						                                                          "Cylindrical", 
						                                                          "Spherical"));
				if(!drawAtt.isPolar()) {
					graphComboBox2.getSelectionModel().select(0);
				} else if(drawAtt.isCylindrical()) {
					graphComboBox2.getSelectionModel().select(1);
				} else {
					graphComboBox2.getSelectionModel().select(2);
				}
			} else {
				if(drawAtt.isSlider()) {
					// For slider attributes, sliderSteps is an index into the steps list, not a
					// step count.
					steps.getSelectionModel().select(drawAtt.sliderSteps);
				}
			}
			if(drawAtt.isGraph()) {
				graphComboBox3.getSelectionModel().select(drawAtt.getDataType().ordinal());
			} else if(drawAtt.isSlider()) {
				delay.getSelectionModel().select(DrawAttributes.sliderDelay);
			}
			
			// The coordinate and data choices are usable only for graph attributes, not for none
			// or slider types.
			Util.setEnable(drawAtt != null && !drawAtt.isNone() && !drawAtt.isSlider(), graphComboBox2, graphComboBox3);
			
			overrideRangeCheckBox.setSelected(!drawAtt.useAxis);
			// Range values are editable only when the override box is checked and the data is not
			// a table. The degree and radian buttons appear only for polar graphs that are not
			// parametric.
			boolean isRangeEnabled = !drawAtt.useAxis && !drawAtt.isTable();
			boolean showAngleChoice = isRangeEnabled && drawAtt.isPolar() && !drawAtt.isParametric();
			degreeRadioButton.setVisible(showAngleChoice);
			radianRadioButton.setVisible(showAngleChoice);
			if(showAngleChoice) {
				degreeRadioButton.setSelected(drawAtt.degree);
				radianRadioButton.setSelected(!drawAtt.degree);
			}
			// These names label the range rows, and their count decides which of the three rows is
			// visible. Non-graph types get none, parametric graphs get the U or UV parameters, and
			// the rest get their graph variables.
			String []params;
			if(!drawAtt.isGraph()) {
				params = new String[]{};
			} else if(drawAtt.isParametric()) {
				if(drawAtt.type == GraphType.Graph2D) {
					params = DrawAttributes.U;
				} else {
					params = DrawAttributes.UV;
				}
			} else {
				params = drawAtt.getGraphVariables();
			}
			updateRangeFx(isRangeEnabled, params, 0, rangeX1UpDownText, rangeX2UpDownText, xLabel);
			updateRangeFx(isRangeEnabled, params, 1, rangeY1UpDownText, rangeY2UpDownText, yLabel);
			updateRangeFx(isRangeEnabled, params, 2, rangeZ1UpDownText, rangeZ2UpDownText, zLabel);
	
			resolutionTextField.setText(drawAtt.resolution.toString());
			resolutionSlider.setValue(drawAtt.resolution.intValue());
			
			fromColorPanel.setValue(drawAtt.getColorFrom());
			toColorPanel.setValue(drawAtt.getColorTo());
			
			// Only indices 0 to 2 are ever selected here, so a graph coloured by one of the
			// presets shows as "Double" once it is refreshed.
			if(drawAtt.isColorSingle()) {
				colorComboBox.getSelectionModel().select(0);
			} else if(drawAtt.isColorDouble()) {
				colorComboBox.getSelectionModel().select(1);
			} else {
				colorComboBox.getSelectionModel().select(2);
			}
			
			// Single colour needs no gradient axis, so all three axis buttons are cleared.
			switch(drawAtt.colorType) {
			case Single:
				xAxisRadioButton.setSelected(false);
				yAxisRadioButton.setSelected(false);
				zAxisRadioButton.setSelected(false);
				break;
			default:
				switch(drawAtt.colorDirection) {
					case X: xAxisRadioButton.setSelected(true); break;
					case Y: yAxisRadioButton.setSelected(true); break;
					case Z: zAxisRadioButton.setSelected(true); break;
					default: break;
				}
				break;
			}

			// The line colour is used only by the wireframe, intersection and contour styles, so
			// its picker is hidden otherwise.
			Util.setVisible(drawAtt.isDrawWireframe() || drawAtt.isDrawIntersection() || drawAtt.isDrawContour(), lineColorPanel);
			Util.setVisible(drawAtt.isDrawContour(), contourButton);
			lineColorPanel.setValue(drawAtt.colorLine.toColor());

			updateColorGradualFx();
			thicknessSlider.setValue(drawAtt.thickness);
			clipCheckBox.setSelected(drawAtt.clip);
	
			// Only styles that suit the data are offered. Point and Line always appear and Vector
			// is added for tables; 3D adds Plane for tables, then Surface, Wireframe, Contour and
			// Intersection. A 3D table therefore lists eight styles and a 2D equation lists two.
			ObservableList<DrawType> drawList = FXCollections.observableArrayList();
			drawList.add(DrawType.Point);
			drawList.add(DrawType.Line);
			if(drawAtt.isTable()) {
				drawList.add(DrawType.Vector);
			}
			if(drawAtt.is3D()) {
				if(drawAtt.isTable()) {
					drawList.add(DrawType.Plane);
				}
				drawList.add(DrawType.Surface);
				drawList.add(DrawType.Wireframe);
				drawList.add(DrawType.Contour);
				drawList.add(DrawType.Intersection);
			}
			drawComboBox.setItems(drawList);
			drawComboBox.setValue(drawAtt.drawType);
			
			shadeCheckBox.setDisable(!drawAtt.is3D());
			shadeCheckBox.setSelected(drawAtt.isShade);
			transparentCheckBox.setSelected(drawAtt.isTransparent);
			// Shininess and transparency are stored as fractions but shown on a 0 to 100 scale:
			// for example 0.35 appears as 35.
			shininessSlider.setValue(Math.round(drawAtt.getShininess() * 100f));
			shininessSlider.setDisable(!drawAtt.is3D() || !drawAtt.isShade);
			transparencySlider.setValue(Math.round(drawAtt.getTransparency() * 100f));
			transparencySlider.setDisable(!drawAtt.isTransparent);
			autoReverse.setSelected(!drawAtt.notAutoReverse);
	
			if(resetPreset) {
				PresetDraw.instance.deselectFx();
			}
		} catch(Exception e) {
			Util.reportError(e);
		} finally {
			lock = false;
		}
	}
	
	/**
	 * A row is shown only when params has an entry at paramIndex; with two names, the z row is
	 * hidden. Spinners show 0 when the row has no variable or the range is not being overridden.
	 */
	private void updateRangeFx(boolean isRangeEnabled, String[] params, int paramIndex, Spinner<Double> spinnerFrom, Spinner<Double> spinnerTo, Label label) {
		boolean hasVar = params.length > paramIndex;
		label.setText(hasVar ? params[paramIndex] : "");
		spinnerFrom.getValueFactory().setValue((hasVar && isRangeEnabled) ? getRange(paramIndex, 0).doubleValue() : 0.0);
		spinnerTo.getValueFactory().setValue((hasVar && isRangeEnabled) ? getRange(paramIndex, 1).doubleValue() : 0.0);
		Util.setEnable(isRangeEnabled, spinnerFrom, spinnerTo, label);
		Util.setVisible(params.length > paramIndex, spinnerFrom, spinnerTo, label);
	}

	/**
	 * j selects the bound, 0 for from and 1 for to, and i selects the axis.
	 */
	private BigDecimal getRange(int i, int j) {
		BigDecimal value;
		if(j == 0) {
			value = drawAtt.getFrom(i);
		} else {
			value = drawAtt.getTo(i);
		}
		// angular ranges are stored in radians and shown in the selected angle unit
		if( i==0 && !drawAtt.isParametric() && drawAtt.isPolar() ||
				i==1 && !drawAtt.isParametric() && drawAtt.type == GraphType.Graph3D && drawAtt.isSpherical()) {
			return toDisplayAngle(value);
		} else {
			return value;
		}
	}
	
	/**
	 * Converts a displayed angle back to radians, then keeps from below to by moving the other
	 * bound one unit past the new value. For example, with to at 5, entering 7 as from stores from
	 * 7 and to 8. The shift is applied after conversion, so in degree mode it is one radian.
	 */
	private void setRangeFx(int i, boolean from, BigDecimal value) {
		if(lock)return;
		if( i==0 && !drawAtt.isParametric() && drawAtt.isPolar() ||
				i==1 && !drawAtt.isParametric() && drawAtt.type == GraphType.Graph3D && drawAtt.isSpherical()) {
			value = toRadian(value);
		}
		if(from) {
			if(value.compareTo(drawAtt.getTo(i)) >= 0) {
				drawAtt.to[i] = value.add(BigDecimal.ONE);
			}
			drawAtt.from[i] = value;
		} else {
			if(value.compareTo(drawAtt.getFrom(i)) <= 0) {
				drawAtt.from[i] = value.subtract(BigDecimal.ONE);
			}
			drawAtt.to[i] = value;
		}
		// updateFx rewrites the spinners under the lock, so their listeners return instead of
		// calling back into this method.
		updateFx();
		fireValueChangeEventsFx();
	}
	
	/**
	 * Radians to degrees when the degree flag is set, using the configured MathContext: PI gives
	 * 180.
	 */
	private BigDecimal toDisplayAngle(BigDecimal value) {
		if(drawAtt.degree) {
			return value.multiply(new BigDecimal("180"), Config.instance.getMathContext()).divide(BigMath.PI, Config.instance.getMathContext());
		} else {
			return value;
		}
	}

	/**
	 * Degrees to radians when the degree flag is set: 90 gives PI/2, rounded to the configured
	 * MathContext.
	 */
	private BigDecimal toRadian(BigDecimal value) {
		if(drawAtt.degree) {
			return value.multiply(BigMath.PI, Config.instance.getMathContext()).divide(new BigDecimal("180"), Config.instance.getMathContext());
		} else {
			return value;
		}
	}

	@FXML private void handleClipCheckBox() {
		drawAtt.clip = clipCheckBox.isSelected();
		fireValueChangeEventsFx();
	}

	/**
	 * Only the display unit changes; the stored radian ranges stay as they are, and updateFx shows
	 * them again in the new unit.
	 */
	@FXML private void handleDegreeRadioButton() {
		if(lock)return;
			drawAtt.degree = degreeRadioButton.isSelected();
			updateFx();
	}
	
	@FXML private void handleUseAxisCheckBox() {
		if(lock)return;
		// The checkbox means override, so it is stored inverted: checked means the graph's own
		// range is used instead of the axis range.
		drawAtt.useAxis = !overrideRangeCheckBox.isSelected();
		updateFx();
		fireValueChangeEventsFx();
	}

	/**
	 * Shininess only matters with shading, so its slider is disabled whenever shading is off.
	 */
	@FXML private void handleShadeCheckBox() {
		boolean selected = shadeCheckBox.isSelected();
		shininessSlider.setDisable(!selected);
		drawAtt.isShade = selected;
		fireValueChangeEventsFx();
	}

	@FXML private void handleShininessSlider() {
		if(lock || shininessSlider.isValueChanging())return;
		drawAtt.shininess  = (float)shininessSlider.getValue() / 100f;
		fireValueChangeEventsFx();
	}

	@FXML private void handleTransparentCheckBox() {
		boolean selected = transparentCheckBox.isSelected();
		transparencySlider.setDisable(!selected);
		drawAtt.isTransparent = selected;
		fireValueChangeEventsFx();
	}

	@FXML private void handleTransparencySlider() {
		if(lock || transparencySlider.isValueChanging())return;
		drawAtt.transparency  = (float)transparencySlider.getValue() / 100f;
		fireValueChangeEventsFx();
	}

	/**
	 * thickness is assigned on every call, even while locked or dragging. Listeners are notified
	 * only after the drag has ended and only when the panel is not locked.
	 */
	@FXML private void handleThicknessSlider() {
		drawAtt.thickness = (int)thicknessSlider.getValue();
		if(lock) return;
		if(!thicknessSlider.isValueChanging()) {
			fireValueChangeEventsFx();
		}
	}
	
	@FXML private void handleLineColorPanel() {
		drawAtt.colorLine = new Color3f(lineColorPanel.getValue());
		fireValueChangeEventsFx();
	}

	/**
	 * Swaps the two gradient colours through a temporary copy of the from colour.
	 */
	@FXML private void handleColorSwitchButton() {
		Color c1 = drawAtt.getColorFrom();
		drawAtt.colorFrom = new Color3f(drawAtt.getColorTo());
		drawAtt.colorTo   = new Color3f(c1);
		fireValueChangeEventsFx();
	}
	
	@FXML private void handleColorMultiButton() {
		showMultiColorDialogFx();
	}
	
	/**
	 * Reads the attributes from GraphManager rather than drawAtt, and passes drawComboBox so the
	 * dialog can work on the draw style.
	 */
	@FXML private void handleContourButton() {
		DrawAttributes drawAttributes = GraphManager.instance.getCurrentGraph().drawAttributes;
		ContourDialog.getInstance().showFx(drawAttributes, drawComboBox);
	}
	
	/**
	 * Stored inverted, and no redraw is fired, so the change takes effect the next time the
	 * animation runs.
	 */
	@FXML private void handleAutoReverse() {
		drawAtt.notAutoReverse = !autoReverse.isSelected();
	}

	/**
	 * Choosing a type by hand clears isAuto. 2D and 3D also reset the graph defaults, while
	 * Variable and Function only change the type. The table panel is refreshed after updateFx so
	 * it sees the new attributes.
	 */
	@FXML private void handleGraphComboBox1(String selectedItem) {
		if(lock)return;
		drawAtt.isAuto = false;
		switch(selectedItem) {
		case "2D":       drawAtt.setType(GraphType.Graph2D); drawAtt.applyGraphDefaults(); break;
		case "3D":       drawAtt.setType(GraphType.Graph3D); drawAtt.applyGraphDefaults(); break;
		case "Variable": drawAtt.setType(GraphType.Variable); break;
		case "Function": drawAtt.setType(GraphType.Function); break;
		}
		updateFx();
		if(drawAtt.isTable())
			TablePanel.getInstance().refresh();			
		fireValueChangeEventsFx();
	}
	
	/**
	 * Also called by the steps list, whose strings such as "10" match no case here. For slider
	 * attributes the steps index is stored instead: choosing "10" stores 3.
	 */
	@FXML private void handleGraphComboBox2(String selectedItem) {
		if(lock)return;		
		if(drawAtt.isGraph()) {
			switch(selectedItem) {
			case "Cartesian": drawAtt.setCoordinates( CoordinateType.Cartesian); break;
			case "Polar":     drawAtt.setCoordinates( CoordinateType.Polar); break;
			case "Cylindrical": drawAtt.setCoordinates( CoordinateType.Cylindrical); break;
			case "Spherical": drawAtt.setCoordinates( CoordinateType.Spherical); break;
			}
			updateFx();
			if(drawAtt.isTable())
				TablePanel.getInstance().refresh();			
			fireValueChangeEventsFx();
		} else if(drawAtt.isSlider()) {
			drawAtt.sliderSteps = steps.getSelectionModel().getSelectedIndex();
		}
	}

	/**
	 * Indices 2 and up are the table kinds. Table attributes are switched before the data type is
	 * set from the same index. For slider attributes the delay index is stored in a static field
	 * of DrawAttributes, so it is shared by every graph: "0.5s" stores 3.
	 */
	@FXML private void handleGraphComboBox3() {
		if(lock)return;
		if(drawAtt.isGraph()) {
			boolean isTable = graphComboBox3.getSelectionModel().getSelectedIndex() >= 2;
			drawAtt.switchTableAttributes(isTable, true);
			drawAtt.setDataType(DataType.values()[graphComboBox3.getSelectionModel().getSelectedIndex()]);
			updateFx();
			if(drawAtt.isTable())
				TablePanel.getInstance().refresh();			
			fireValueChangeEventsFx();
		} else if(drawAtt.isSlider()) {
			DrawAttributes.sliderDelay = delay.getSelectionModel().getSelectedIndex();
		}
	}
	
	void updateColorGradualFx() {
		// A gradient axis applies only to graph types with more than one colour whose colours do
		// not come from a table column.
		boolean axisGradientEnabled = (!drawAtt.isColorSingle() && drawAtt.isGraph() && !drawAtt.isTableColorIndex());
		xAxisRadioButton.setDisable(!axisGradientEnabled);
		yAxisRadioButton.setDisable(!axisGradientEnabled);
		zAxisRadioButton.setDisable(!axisGradientEnabled);
		
		// The button labels come from the axis name arrays, and 2D graphs hide the third button.
		String[] variables = drawAtt.is2D() ? DrawAttributes.XY : DrawAttributes.XYZ;
    xAxisRadioButton.setText(variables[0]);
    yAxisRadioButton.setText(variables[1]);
    if(variables.length > 2) {
      zAxisRadioButton.setText(variables[2]);
      zAxisRadioButton.setVisible(true);
    } else {
      zAxisRadioButton.setVisible(false);
    }
		
		Util.setVisible(drawAtt.colorType != ColorType.Multi, fromColorPanel);
		Util.setVisible(drawAtt.colorType == ColorType.Double, toColorPanel, colorSwitchButton);
		Util.setVisible(drawAtt.colorType == ColorType.Multi, multiButton);
		if(drawAtt.colorType == ColorType.Multi) {
			List<Stop> stops = new ArrayList<>();
			// Scales gradient stop values to 0 to 1: values 2, 4 and 10 give stops 0, 0.25 and 1.
			// A single value, or all equal, gives every stop 0.
			double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
			for(ColorGradient color : drawAtt.colorGradients) {
				double v = color.value.doubleValue();
				min = Math.min(min, v);
				max = Math.max(max, v);
			}
			for(ColorGradient color : drawAtt.colorGradients) {
				stops.add(new Stop(max > min ? (color.value.doubleValue() - min) / (max - min) : 0, 
						               color.color.toColor( 1.f )));
			}
			// A horizontal gradient, proportional across the region, previews the multi-colour
			// stops.
			LinearGradient fill = new LinearGradient(0.f, 0.f, 1.f, 0.f, true, CycleMethod.NO_CYCLE, stops);
			multiRegion.setBackground(new Background(new BackgroundFill(fill, CornerRadii.EMPTY, Insets.EMPTY)));
			multiButton.setPadding(new Insets(2));
		} else {
			// Non-graph types clear the colour pickers by setting them to null.
			fromColorPanel.setValue(drawAtt.isGraph() ? drawAtt.getColorFrom() : null);
			if(drawAtt.isColorDouble()) {
				toColorPanel.setValue(drawAtt.isGraph() ? drawAtt.getColorTo() : null);				
			}
		}
	}

	/**
	 * Fixes the combo boxes at their current preferred width so later changes to their items do
	 * not resize the panel, and sizes the colour pickers to the combo box height.
	 */
	public void fixSizeFx() {
		drawComboBox .setPrefWidth(drawComboBox.prefWidth(-1));
		colorComboBox.setPrefWidth(colorComboBox.prefWidth(-1));
		fromColorPanel.setPrefHeight(colorComboBox.prefHeight(-1));
		toColorPanel.setPrefHeight(colorComboBox.prefHeight(-1));
		lineColorPanel.setPrefHeight(colorComboBox.prefHeight(-1));
	}
}
