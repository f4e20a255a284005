/*
 * Builds one row of the equation list as an FXML-loaded grid: a check box, up to three equation
 * fields (one equation, or x/y/z parametric parts), a result field, a color dot, and slider
 * controls with min/max bounds and an animation toggle. User edits, focus, Enter, check-box and
 * min/max commits are reported to MainPanel.instance.eqContainerChanged with a DialogEvent. The
 * panel mirrors field texts, tooltips, carets and bounds in plain fields, and the getters read
 * those fields. Most public setters post their control changes through Platform.runLater, and a
 * static lock flag mutes the text, caret, check box and slider handlers while the code changes
 * controls itself. All panels share the highlighted panel, the drag source and target used to
 * reorder both the parent pane and FunctionManager.instance.eqPanels, and one overlay text field,
 * supplied through setLongTextField, that shows the current field's text when it is too wide.
 */
package soltevan.calculator.gui;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseDragEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Paint;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Circle;
import javafx.scene.text.Text;

import soltevan.calculator.MainApplication;
import soltevan.calculator.gui.event.DialogEvent;
import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.math.MathExpression;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Log;
import soltevan.calculator.util.Util;

public class EquationPanel extends GridPane {

	// variable keys, e.g. a,b,c,d,...
	public String[] varKeys = new String[0];

	// graph variable names shown as labels of the parametric text fields
	public String[] graphVariables;

	// track the last focused eq panel for removal of its highlight; in other
	// words, make sure there is only one highlighted eq panel for user's
	// attention
	private static EquationPanel lastEquationPanel;

	// drag and drop reordering of eq panels
	private static EquationPanel dragSource;
	/**
	 * Set by handleDragEntered to the panel last rotated into, so repeated enter events on that
	 * same panel do not rotate the children again. It is cleared together with dragSource in
	 * handleDragReleased.
	 */
	private static EquationPanel dragTarget;

	// for view panel; used to enable user to view/type a long text
	private static TextField longTextField;

	// suppresses change handlers while values are set programmatically
	private static boolean lock = false;

	// keep the new values when the 3 text fields are replaced
	private final String[] text = { "", "", "" };
	/**
	 * Tooltip text for each field at index type - 1. setEqTooltip stores "" for null, so
	 * getEqTextTooltipCurrent never returns null.
	 */
	private final String[] textTooltip = { "", "", "" };
	/**
	 * Last recorded caret of each field, at index field number - 1. saveCaret writes it and
	 * loadCaretFx reads it back after focus moves.
	 */
	private final int[] caretPosition = { 0, 0, 0 };
	/**
	 * Slider scale: position 0 maps to minText and 100 maps to maxText in convertSliderToVariable
	 * and setSliderValue. animateSlider clamps sliderValue to 0..100.
	 */
	private final double SLIDER_MAX = 100;

	/**
	 * Assigned only by setColors and read by updateEqPanelColor. One color gives a solid fill, an
	 * empty list gives grey, and two or more give a gradient.
	 */
	private List<Color> colors;

	// Currently focused text field
	private TextField eqTextField;

	// latest result
	private String eqResultText;

	/**
	 * Shared by the min and max fields. It is filled when a field gains focus with parsable text,
	 * and restored into the field when a non-forced commit fails to parse.
	 */
	private String prevMinMaxText = "";// previous valid min/max text

	/**
	 * Committed range bounds, parsed with Util.createNumberBig by convertSliderToVariable and
	 * setSliderValue. They change only after the field text parses in commitMinMaxChangeFx.
	 * setMinText and setMaxText touch only the fields.
	 */
	private String minText;
	private String maxText;

	// slider animation fields
	private double sliderValue;
	/**
	 * System.nanoTime of the previous animateSlider step, used to count elapsed 20 ms periods. It
	 * is 0 before the first step.
	 */
	private long time;
	/**
	 * Animation direction, +1 or -1, chosen at the ends of the range in animateSlider.
	 */
	private int increment = 1;
	/**
	 * Caret position before the latest recorded move. UP and DOWN write it back as the field's
	 * saved caret before moving focus.
	 */
	private int oldCaretPosition;

	// if true the color gradient runs vertically, otherwise horizontally
	private boolean isColorAlongZAxis = false;

	/**
	 * Cached states of the check box and the animation toggle. The constructor and handleCheckBox
	 * set isEqCheck, and handleAnim sets isAnim.
	 */
	private boolean isEqCheck, isAnim;

	// when set, the next caret change also updates oldCaretPosition
	private boolean clearOldCaretPosition;

	@FXML
	private CheckBox eqCheckBox;

	@FXML
	private TextField eqTextField1, eqTextField2, eqTextField3, eqResultTextField;

	@FXML
	private Label xLabel, yLabel, zLabel, xEqual, yEqual, zEqual;

	@FXML
	private Circle eqColorPanel;

	@FXML
	private TextField minTextField, maxTextField;

	@FXML
	private Button left, right;

	@FXML
	private Slider slider;

	@FXML
	private ToggleButton animButton;

	@FXML
	private Button copyButton;

	/**
	 * Creates an enabled panel with only field 1 filled. The other texts and the min/max bounds
	 * start as null.
	 */
	public EquationPanel(String eqText) {
		this(true, eqText, null, null, null, null);
	}

	/**
	 * Regular constructor used when user adds a new equation
	 */
	public EquationPanel(boolean eqCheck, String eqText1, String eqText2, String eqText3, String minText,
			String maxText) {

		// The @FXML fields used below are available only after the FXML load, so it has to come
		// first.
		Util.loadFXML(this, "/EquationPanel.fxml");

		// Field 1 starts as the current field, so getCurrentIndex returns 1 until another field
		// gains focus.
		eqTextField = eqTextField1;
		eqCheckBox.setSelected(eqCheck);

		// These texts are set before the text listeners are added further down, so handleTextField
		// does not run for them; text[] is filled directly instead.
		eqTextField1.setText(eqText1);
		eqTextField2.setText(eqText2);
		eqTextField3.setText(eqText3);

		this.minTextField.setText(minText);
		this.maxTextField.setText(maxText);

		this.isEqCheck = eqCheck;
		this.text[0] = eqText1;
		this.text[1] = eqText2;
		this.text[2] = eqText3;
		this.minText = minText;
		this.maxText = maxText;

		// do not show a parametric object just yet
		Util.setVisible(false, eqColorPanel, minTextField, maxTextField, left, right, slider, animButton, eqTextField2,
				eqTextField3, xLabel, yLabel, zLabel, xEqual, yEqual, zEqual);

		// hidden nodes take no layout space
		bindManagedVisibilityFx(eqColorPanel);
		bindManagedVisibilityFx(xLabel);
		bindManagedVisibilityFx(yLabel);
		bindManagedVisibilityFx(zLabel);
		bindManagedVisibilityFx(xEqual);
		bindManagedVisibilityFx(yEqual);
		bindManagedVisibilityFx(zEqual);
		bindManagedVisibilityFx(eqTextField2);
		bindManagedVisibilityFx(eqTextField3);
		bindManagedVisibilityFx(eqResultTextField);
		bindManagedVisibilityFx(copyButton);
		bindManagedVisibilityFx(minTextField);
		bindManagedVisibilityFx(maxTextField);
		bindManagedVisibilityFx(left);
		bindManagedVisibilityFx(right);
		bindManagedVisibilityFx(slider);
		bindManagedVisibilityFx(animButton);

		// Every change of the check box, from the user or from setEqCheckBoxFx, goes to
		// handleCheckBox. setEqEnabledFx holds lock around its own change, so that change is
		// ignored.
		this.eqCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> handleCheckBox());

		// add top spacing for the parametric text fields
		Insets margin = GridPane.getMargin(this.eqTextField2);
		final int top = 5;
		// Keeps the right, bottom and left margins that field 2 already has and replaces only the
		// top. Field 3 reuses field 2's margins.
		GridPane.setMargin(this.eqTextField2,
				new Insets(top, margin.getRight(), margin.getBottom(), margin.getLeft()));
		GridPane.setMargin(this.eqTextField3,
				new Insets(top, margin.getRight(), margin.getBottom(), margin.getLeft()));

		//
		// Add handlers for text change, caret movement and mouse click
		//
		this.eqTextField1.textProperty().addListener(((observable, oldValue, newValue) -> handleTextField(newValue)));
		// All three fields share one handler. It stores the new text at getCurrentIndex, so it
		// depends on eqTextField pointing at the field being edited.
		this.eqTextField2.textProperty().addListener(((observable, oldValue, newValue) -> handleTextField(newValue)));
		this.eqTextField3.textProperty().addListener(((observable, oldValue, newValue) -> handleTextField(newValue)));
		this.eqTextField1.caretPositionProperty().addListener(this::handleCaretPosition);
		this.eqTextField2.caretPositionProperty().addListener(this::handleCaretPosition);
		this.eqTextField3.caretPositionProperty().addListener(this::handleCaretPosition);
		this.eqTextField1.setOnMouseClicked(e -> handleMouseClick(e));
		this.eqTextField2.setOnMouseClicked(e -> handleMouseClick(e));
		this.eqTextField3.setOnMouseClicked(e -> handleMouseClick(e));

		// Focus changes on any field go to handleFocus, which ignores focus loss.
		this.eqTextField1.focusedProperty().addListener((observable, oldValue, newValue) -> handleFocus(newValue));
		this.eqTextField2.focusedProperty().addListener((observable, oldValue, newValue) -> handleFocus(newValue));
		this.eqTextField3.focusedProperty().addListener((observable, oldValue, newValue) -> handleFocus(newValue));

		// When min or max gains focus, handleFocus treats field 1 as the focused field, because
		// neither field 2 nor field 3 has focus.
		this.minTextField.focusedProperty().addListener((observable, oldValue, newValue) -> handleFocus(newValue));
		this.maxTextField.focusedProperty().addListener((observable, oldValue, newValue) -> handleFocus(newValue));

		// Every value change, including those from the left and right buttons, rewrites field 1
		// through handleSlider unless lock is set.
		this.slider.valueProperty().addListener(observable -> handleSlider());

		//
		// add change event for min/max equation
		//
		this.minTextField.focusedProperty()
				.addListener((observable, oldValue, newValue) -> commitMinMaxLostFocusFx(minTextField, newValue));
		// The min and max fields each get this second focus listener. Gaining focus remembers
		// valid text, and losing focus commits the text or reverts it.
		this.maxTextField.focusedProperty()
				.addListener((observable, oldValue, newValue) -> commitMinMaxLostFocusFx(maxTextField, newValue));

		//
		// Add context menu for "Copy Text" and "Duplicate"
		//
		MenuItem copyItem = new MenuItem("Copy Text");
		MenuItem duplicateItem = new MenuItem("Duplicate");
		// One menu serves all three fields. Copy Text copies the text of eqTextField, the current
		// field.
		copyItem.setOnAction(e -> {
			ClipboardContent content = new ClipboardContent();
			content.putString(eqTextField.getText());
			Clipboard.getSystemClipboard().setContent(content);
		});
		duplicateItem.setOnAction(e -> MainPanel.instance.handleEquationDuplicate());
		ContextMenu contextMenu = new ContextMenu(copyItem, duplicateItem);
		// Install context menu on the 3 text fields
		eqTextField1.setContextMenu(contextMenu);
		eqTextField2.setContextMenu(contextMenu);
		eqTextField3.setContextMenu(contextMenu);

		// Applies the enabled state to all inputs. Its lock stops the check box listener from
		// running handleCheckBox during construction.
		setEqEnabledFx(eqCheck);
	}

	/**
	 * Once bound, the managed property can no longer be set directly, so only visibility decides
	 * whether the node takes grid space.
	 */
	private void bindManagedVisibilityFx(Node node) {
		node.managedProperty().bind(node.visibleProperty());
	}

	private void handleTextField(String v) {
		// Set by setEqText, setEqTextFx and the slider updates, so text written by the code is not
		// treated as a user edit.
		if (lock) {
			return;
		}
		text[this.getCurrentIndex() - 1] = v;
		showLongTextField();
		// Reports KEY_PRESSED from a new thread, so eqContainerChanged runs off the FX thread. One
		// thread is started for each text change.
		new Thread(() -> MainPanel.instance.eqContainerChanged(this, DialogEvent.KEY_PRESSED)).start();
	}

	/**
	 * Records caret moves only while lock is clear and either this panel's current field or the
	 * shared overlay has focus. The overlay forwards its caret changes here for the current panel.
	 * saveCaret(false, …) moves the previously stored caret into oldCaretPosition.
	 */
	private void handleCaretPosition(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
		//
		// Record the caret position of the focused text field or of the long
		// text field
		//
		if (!lock && (this.getEqTextField(-1).isFocused() || longTextField != null && longTextField.isFocused())) {
			this.saveCaret(false, newValue.intValue());
			if (clearOldCaretPosition) {
				oldCaretPosition = newValue.intValue();
			}
		}

		// Reset on every call, so the flag can affect at most the next caret change.
		clearOldCaretPosition = false;

	}

	
	private void handleFocus(boolean newValue) {
		// Ignored while a file loads and on focus loss; only focus gain is handled.
		if (MainPanel.instance.isFileLoading() || !newValue) {
			return;
		}
		//
		// Identify the focus textField
		//
		TextField focusTextField;
		if (eqTextField2.focusedProperty().get()) {
			focusTextField = eqTextField2;
		} else if (eqTextField3.focusedProperty().get()) {
			focusTextField = eqTextField3;
		} else {
			focusTextField = eqTextField1;
		}

		//
		// update highlight
		//
		updateHighlightedTextFieldsFx();

		//
		// a drag may not have ended properly, in which case the cursor shall
		// return to normal
		//
		handleDragReleased();

		//
		// tell the world
		//
		final EquationPanel currentEqPanel = FunctionManager.instance.getCurrentEqPanel();
		// True when focus returns to the field that is already current on the current panel. In
		// that case the overlay is not reopened.
		final boolean shouldNotShowLongTextField = currentEqPanel != null
				&& currentEqPanel.getEqTextField(-1) == focusTextField;
		// Set before eqContainerChanged runs, so listeners see the newly focused field as current.
		this.eqTextField = focusTextField;
		MainPanel.instance.eqContainerChanged(this, DialogEvent.GAINED_FOCUS);
		if (!shouldNotShowLongTextField) {
			showLongTextField();
		}

		// restore the caret unless the long text field is visible
		if (longTextField == null || !longTextField.isVisible()) {
			// Deferred so the caret is placed after the focus change completes. When the overlay
			// is visible, showLongTextField has already queued its own caret restore.
			Platform.runLater(this::loadCaretFx);
		}

	}

	@FXML
	private void handleTextFieldAction() {
		MainPanel.instance.eqContainerChanged(this, DialogEvent.ENTER_PRESSED);
	}

	@FXML
	private void handleCheckBox() {
		if (lock) {
			return;
		}
		// The state is cached, then the controls are enabled or disabled, then listeners are
		// notified, so they read the new isEqCheck.
		this.isEqCheck = eqCheckBox.isSelected();
		setEqEnabledFx(isEqCheck);
		Util.clearFocusFx();
		MainPanel.instance.eqContainerChanged(this, DialogEvent.CHECK_MARK);
	}

	public boolean isEqCheck() {
		return isEqCheck;
	}

	public void setEqCheckBoxFx(boolean check) {
		this.eqCheckBox.setSelected(check);
	}

	/**
	 * For type 1..3, compares eqTextField with that field. Any other type resolves to eqTextField
	 * itself and yields true.
	 */
	public boolean isEqTextFieldCurrent(int type) {
		return eqTextField == getEqTextField(type);
	}

	/**
	 * type must be 1..3. Reads the mirrored text instead of the control and returns "" in place of
	 * null.
	 */
	public String getEqText(int type) {
		String txt = text[type - 1];
		return txt == null ? "" : txt;
	}

	public String getEqTextCurrent() {
		return getEqText(getCurrentIndex());
	}

	public String getEqTextTooltipCurrent() {
		// Returns "" until setEqTooltip has set this index.
		return this.textTooltip[this.getCurrentIndex() - 1];
		
	}

	/**
	 * 
	 * @return current text field index, starting from 1
	 */
	private int getCurrentIndex() {
		// Compares references against eqTextField, which only the constructor and handleFocus
		// assign.
		if (eqTextField == eqTextField3) {
			return 3;
		} else if (eqTextField == eqTextField2) {
			return 2;
		} else {
			return 1;
		}

	}

	/**
	 * Removes the highlight from the previously focused panel, which may be this one. The
	 * highlight is reapplied only if this panel's check box is ticked, while lastEquationPanel
	 * always moves to this panel.
	 */
	private void updateHighlightedTextFieldsFx() {
		if (lastEquationPanel != null) {
			lastEquationPanel.setTextBackgroundFx(false);
		}
		if (this.eqCheckBox.isSelected()) {
			setTextBackgroundFx(true);
		}
		lastEquationPanel = this;
	}

	public static void clearHighlightedTextFields() {
		// Callable from any thread; the reset itself runs on the FX thread.
		Platform.runLater(() -> {
			if (lastEquationPanel != null) {
				lastEquationPanel.setTextBackgroundFx(false);
				lastEquationPanel = null;
			}
		});
	}

	void insertTextFx(String txt) {
		if (MainApplication.stage.getScene().getFocusOwner() != eqTextField) {
			// definitely deselected by clicking a button; we just discard
			// previous caret position and use end of line as the last caret
			// position.
			eqTextField.positionCaret(eqTextField.getText().length());
		}

		// "←" acts as backspace. Any other string, even several characters long, is inserted at
		// the caret. Because lock is clear, handleTextField then sees the edit.
		if (txt.equals("←")) {
			this.eqTextField.deletePreviousChar();
		} else {
			eqTextField.insertText(eqTextField.getCaretPosition(), txt);
		}
	}

	//
	// calculation result
	//

	public String getEqResultText() {
		return eqResultText;
	}

	public void setEqResult(String txt) {
		// The cached result is stored at once, so getEqResultText returns it before the field
		// shows it.
		this.eqResultText = txt;
		Platform.runLater(() -> {
			eqResultTextField.setText(txt);
			// Caret 0 shows the start of a result that is wider than the field.
			eqResultTextField.positionCaret(0);
			eqResultTextField.setTooltip(new Tooltip(txt));
		});
	}

	public void setResultVisible(boolean b) {
		Platform.runLater(() -> {
			eqResultTextField.setVisible(b);
			copyButton.setVisible(b);
		});
	}

	//
	// eq panel color
	//

	public void setColorVisible(boolean b) {
		Platform.runLater(() -> {
			eqColorPanel.setVisible(b);
			// Forcing layout first means the overlay position computed next already accounts for
			// the circle showing or hiding. updateLongTextFieldLayoutFx needs setLongTextField to
			// have run.
			layout();
			updateLongTextFieldLayoutFx();
		});
	}

	private void updateEqPanelColor() {
		final Paint color;
		if (colors.size() == 1) {
			color = colors.getFirst();
		} else {
			double startX = 0;
			double startY = 0;
			double endX = 0;
			double endY = 0;
			// Coordinates are proportional to the circle's bounds. Along Z the gradient runs from
			// (0,1) to (0,0), bottom to top; otherwise it runs from (0,0) to (1,0), left to right.
			if (isColorAlongZAxis) {
				startY = 1;
			} else {
				endX = 1;
			}
			if (colors.isEmpty()) {
				color = Color.GREY;
			} else {
				final Stop[] dist = new Stop[colors.size()];
				if (colors.size() == 2) {
					// 2 colors is not a very nice gradient at 0, 0.5, 1, so we
					// make it look nicer by putting boundary points at 0.3,
					// 0.7
					dist[0] = new Stop(0.3f, colors.get(0));
					dist[1] = new Stop(0.7f, colors.get(1));
				} else {
					// For three or more colors the outer stops sit at 0.2 and 0.8, and the inner
					// stops bunch toward 0.5.
					dist[0] = new Stop(0.2f, colors.getFirst());
					final int n = dist.length - 1;
					for (int i = 1; i < n; i++) {
						// d runs from about -0.5 to 0.5, and each stop is 0.5 ± d². Example: 4
						// colors gives n = 3, so i = 1 has d = -1/6 and a stop at 0.472, and i = 2
						// has a stop at 0.528. The stops are 0.2, 0.472, 0.528, 0.8. With 3 colors
						// the middle stop is exactly 0.5.
						double d = (i - n / 2.0) / n;
						dist[i] = new Stop((float) (0.5 + Math.signum(d) * d * d), colors.get(i));
					}
					dist[n] = new Stop(0.8f, colors.get(n));
				}
				color = new LinearGradient(startX, startY, endX, endY, true, CycleMethod.NO_CYCLE, dist);
			}
		}
		// The paint is built on the caller's thread, and only the fill is posted to the FX thread.
		Platform.runLater(() -> eqColorPanel.setFill(color));

	}

	public void setColors(List<Color> colors, boolean isZAxis) {
		this.colors = colors;
		isColorAlongZAxis = isZAxis;
		updateEqPanelColor();
	}

	//
	// parametric display
	//
	public void setParametric(boolean isParametric, boolean is3D) {
		// When graphVariables is set it needs at least two entries, and a third entry only sets
		// the z label. Field 2 shows for parametric mode, and field 3 only in 3D parametric mode.
		Platform.runLater(() -> {
			if (graphVariables != null) {
				xLabel.setText(graphVariables[0]);
				yLabel.setText(graphVariables[1]);
			}
			if (graphVariables != null && graphVariables.length > 2) {
				zLabel.setText(graphVariables[2]);
			}

			xLabel.setVisible(isParametric);
			yLabel.setVisible(isParametric);
			zLabel.setVisible(isParametric && is3D);

			xEqual.setVisible(isParametric);
			yEqual.setVisible(isParametric);
			zEqual.setVisible(isParametric && is3D);

			eqTextField2.setVisible(isParametric);
			eqTextField3.setVisible(isParametric && is3D);
		});
	}

	public void setSliderMode(boolean isSliderMode) {
		Platform.runLater(() -> {
			this.minTextField.setVisible(isSliderMode);
			this.maxTextField.setVisible(isSliderMode);
			this.left.setVisible(isSliderMode);
			this.right.setVisible(isSliderMode);
			this.slider.setVisible(isSliderMode);
			// Turning slider mode off leaves the color dot, x label and result field hidden as
			// they are. They reappear only through their own setters.
			this.animButton.setVisible(isSliderMode);

			// turn off color when slider shows
			this.eqColorPanel.setVisible(this.eqColorPanel.isVisible() && !isSliderMode);

			// turn off xLabel when slider shows
			this.xLabel.setVisible(this.xLabel.isVisible() && !isSliderMode);

			// turn off eqResultTextField when slider shows
			this.eqResultTextField.setVisible(this.eqResultTextField.isVisible() && !isSliderMode);
		});
	}

	/**
	 * Field 1 always changes. The parametric fields and min/max change only when License.isGC3()
	 * is true.
	 */
	public void setTextBackgroundFx(boolean yellow) {
		this.addRemoveTextFieldStyleFx(yellow, eqTextField1);
		if (License.isGC3()) {
			this.addRemoveTextFieldStyleFx(yellow, eqTextField2);
			this.addRemoveTextFieldStyleFx(yellow, eqTextField3);
			this.addRemoveTextFieldStyleFx(yellow, minTextField);
			this.addRemoveTextFieldStyleFx(yellow, maxTextField);
		}
	}

	private void addRemoveTextFieldStyleFx(boolean yellow, TextField eqText) {
		Util.addRemoveStyleClass(yellow, eqText, "equationPanelYellow");

	}

	/**
	 * lock is static, so while it is set it mutes the handlers of every panel, not only this one.
	 */
	public void setEqEnabledFx(boolean enabled) {
		// suppress the check box change handler
		lock = true;
		this.eqCheckBox.setSelected(enabled);
		this.eqTextField1.setDisable(!enabled);
		this.eqTextField2.setDisable(!enabled);
		this.eqTextField3.setDisable(!enabled);
		this.eqResultTextField.setDisable(!enabled);
		this.minTextField.setDisable(!enabled);
		this.maxTextField.setDisable(!enabled);
		this.left.setDisable(!enabled);
		this.right.setDisable(!enabled);
		this.slider.setDisable(!enabled);
		this.animButton.setDisable(!enabled);
		lock = false;
	}

	@FXML
	private void handleLeft() {
		this.slider.decrement();
	}

	@FXML
	private void handleRight() {
		this.slider.increment();
	}

	private void handleSlider() {
		if (lock) {
			return;
		}

		// Writing field 1 fires its text listener. The equality check avoids a write, and so a
		// report, when the rounded text is unchanged.
		String eqText = this.convertSliderToVariable(this.slider.getValue());
		if (!this.eqTextField1.getText().equals(eqText)) {
			this.eqTextField1.setText(eqText);
		}
	}

	//
	// min
	//

	@FXML
	private void handleMinMax() {
		// Forced commit of whichever min/max field has focus: invalid text shows a warning instead
		// of being silently reverted.
		commitMinMaxChangeFx(true);
	}

	public String getMinText() {
		return minText;
	}

	public void setMinText(String text) {
		// Changes only the field. minText itself changes when the field is committed.
		Platform.runLater(() -> minTextField.setText(text));
	}

	//
	// max
	//

	public String getMaxText() {
		return maxText;
	}

	public void setMaxText(String text) {
		Platform.runLater(() -> maxTextField.setText(text));
	}

	//
	// animation
	//

	public boolean isAnimButton() {
		return isAnim;
	}

	public void setAnimButton(boolean selected) {
		// Sets only the toggle; isAnim is not changed here.
		Platform.runLater(() -> animButton.setSelected(selected));
	}

	@FXML
	private void handleAnim() {
		// Starting the animation first commits the focused min/max field, then takes the slider's
		// position as the start value and reports KEY_PRESSED. Stopping only clears isAnim.
		isAnim = animButton.isSelected();
		if (isAnim) {
			commitMinMaxChangeFx(false);
			sliderValue = slider.getValue();
			MainPanel.instance.eqContainerChanged(this, DialogEvent.KEY_PRESSED);
		}
	}

	@FXML
	private void handleCopy() {
		// Selects the whole result before copying, so the full text reaches the clipboard.
		eqResultTextField.selectAll();
		eqResultTextField.copy();
	}

	//
	// DnD
	//

	@FXML
	private void handleDragDetected() {
		// A full drag lets other panels receive MouseDragEvents, so their handleDragEntered runs
		// while the pointer passes over them.
		startFullDrag();
		setStyle("-fx-background-color: #ffffa0;");
		MainApplication.stage.getScene().setCursor(Cursor.CLOSED_HAND);
		EquationPanel.dragSource = this;
	}

	@FXML
	private void handleDragEntered(MouseDragEvent event) {
		if (this == EquationPanel.dragTarget) {
			return;
		}

		// The parent pane's children must be in the same order as
		// FunctionManager.instance.eqPanels, because rotateNodes moves both by the same indices.
		Pane root = (Pane) getParent();

		// Find node that was dragged and the drop target
		Node dragSource = (Node) event.getGestureSource();
		int indexOfDraggingNode = root.getChildren().indexOf(dragSource);
		int indexOfDropTarget = root.getChildren().indexOf(this);

		// Rotate nodes
		rotateNodes(indexOfDraggingNode, indexOfDropTarget);

		EquationPanel.dragTarget = this;
	}

	@FXML
	private void handleDragReleased() {
		// Also called from handleFocus, to reset a drag that never received its release.
		if (EquationPanel.dragSource != null) {
			EquationPanel.dragSource.setStyle("");
			MainApplication.stage.getScene().setCursor(Cursor.DEFAULT);

			// Clear the drag state after a DnD operation
			EquationPanel.dragSource = null;
			EquationPanel.dragTarget = null;
		}
	}

	private void rotateNodes(int indexOfDraggingNode, int indexOfDropTarget) {
		// An index of -1 means a node was not found among the children, and nothing moves.
		if (indexOfDraggingNode < 0 || indexOfDropTarget < 0) {
			return;
		}
		Pane root = (Pane) getParent();

		// Rotate nodes
		final List<Node> children = root.getChildren();
		final Node node = children.remove(indexOfDraggingNode);
		// The dragged node takes the target's old index. Example: children [A,B,C], with A dragged
		// onto C: removing index 0 gives [B,C], and adding at 2 gives [B,C,A].
		children.add(indexOfDropTarget, node);

		// Also move the equation panel accordingly. They shall
		// have an one-to-one relationship
		final List<EquationPanel> eqPanels = FunctionManager.instance.eqPanels;
		final EquationPanel panel = eqPanels.remove(indexOfDraggingNode);
		eqPanels.add(indexOfDropTarget, panel);
	}

	public void setSliderValue(double eqValue) {
		// suppress the slider handler while the value changes
		lock = true;

		// Maps the value back to a slider position. Example: min 0, max 10, eqValue 2.5 gives 100
		// × 2.5 / 10 = 25. The cast truncates, so 2.57 also gives 25. Parse failures are logged
		// and leave the slider unchanged.
		try {
			double min = Util.createNumberBig(minText).doubleValue();
			double max = Util.createNumberBig(maxText).doubleValue();
			final int newValue = (int) (SLIDER_MAX * (eqValue - min) / (max - min));
			if (newValue != slider.getValue()) {
				Platform.runLater(() -> {
					// lock is set again inside the posted task, because the outer lock has already
					// been cleared by the time the task runs.
					lock = true;
					slider.setValue(newValue);
					lock = false;
				});
			}
		} catch (Exception e) {
			Log.exception(e);
		}

		lock = false;
	}

	//
	// slider animation step; returns the new equation text
	//
	public String animateSlider(int animationLoopCount, boolean isDirectionChange) {
		final double SLIDER_MIN = 0;
		// The ends are detected by exact equality, which works because the clamp below stores
		// exactly 0 or 100. At 0 the slider always moves up. At 100 it bounces back when
		// isDirectionChange is true, and otherwise restarts from 0.
		if (sliderValue == SLIDER_MIN) {
			increment = 1;
		} else if (sliderValue == SLIDER_MAX) {
			if (isDirectionChange) {
				increment = -1;
			} else {
				increment = 1;
				sliderValue = SLIDER_MIN;
			}
		}
		double inc;
		long newTime = System.nanoTime();

		if (animationLoopCount == 0) {
			// advance by the number of elapsed 20 ms periods, at least one
			inc = (int) (this.increment * Math.max(1, (newTime - time) / 20000000));
		} else {
			// With a loop count, each step is 100 / count, so a full sweep takes count calls.
			// Example: 50 calls of 2. Without a count, 45 ms elapsed gives 45000000 / 20000000 = 2
			// steps in whole numbers.
			inc = this.increment * SLIDER_MAX / animationLoopCount;
		}
		time = newTime;
		this.sliderValue += inc;
		if (sliderValue < SLIDER_MIN) {
			this.sliderValue = SLIDER_MIN;
		} else if (sliderValue > SLIDER_MAX) {
			this.sliderValue = SLIDER_MAX;
		}

		final String eqText = convertSliderToVariable(this.sliderValue);

		// update the GUI only when the equation text changes
		if (!getEqText(1).equals(eqText)) {
			// text[0] is updated immediately so getEqText and the return value agree before the FX
			// update runs.
			text[0] = eqText;
			Platform.runLater(() -> {
				lock = true;
				this.slider.setValue(sliderValue);
				this.eqTextField1.setText(eqText);
				lock = false;
			});
		}

		return eqText;
	}

	protected String convertSliderToVariable(double sliderValue) {
		BigDecimal min = Util.createNumberBig(minText);
		BigDecimal max = Util.createNumberBig(maxText);
		MathContext mc = Config.instance.getMathContext();

		BigDecimal diff = max.subtract(min, mc);
		// value = min + slider / 100 × (max − min), computed in BigDecimal with the configured
		// MathContext. Example: min -1, max 3, slider 25 gives 0.25 × 4 − 1 = 0.
		BigDecimal value = BigDecimal.valueOf(sliderValue).divide(BigDecimal.valueOf(SLIDER_MAX), mc).multiply(diff, mc)
				.add(min, mc);
		String text = getEqText(1);

		StringBuilder result = new StringBuilder();
		final int indexOfEq = text.indexOf('=');
		if (indexOfEq != -1) {
			result.append(text.substring(0, indexOfEq).trim());
		}
		// The name is the trimmed text before the first '=' in field 1, and it is empty when there
		// is no '='. If isValidVarName rejects the collected name, "a" is appended to it.
		if (!MathExpression.isValidVarName(result.toString())) {
			// if variable is not defined then define it as a
			result.append("a");
		}

		result.append('=').append(Util.roundCalResult(Evaluator.instance.math.createNumber(value)));
		return result.toString();
	}

	public void commitMinMaxChangeFx(TextField tf, boolean isForce) {
		String newMinMaxText = tf.getText();
		// A non-forced commit skips unchanged text and any field other than min/max. A forced
		// commit always parses the text.
		if (!isForce && (newMinMaxText.equals(prevMinMaxText) || (tf != minTextField && tf != maxTextField))) {
			return;
		}
		try {
			Evaluator.instance.math.createNumber(newMinMaxText);
			// Parsing succeeded, so the text becomes the new fallback and the matching bound is
			// committed before KEY_PRESSED is reported.
			prevMinMaxText = newMinMaxText;

			if (tf == minTextField) {
				this.minText = minTextField.getText();
			} else {
				this.maxText = maxTextField.getText();
			}

			MainPanel.instance.eqContainerChanged(this, DialogEvent.KEY_PRESSED);

		} catch (Exception e) {
			if (isForce) {
				// Notify the user with a readable message
				lock = true;
				Util.reportWarningAndWaitFx("Invalid number: " + newMinMaxText);
				lock = false;
			} else {
				// Example: the min field held "0", the user types "abc" and tabs away, and the
				// field shows "0" again. minText is unchanged.
				tf.setText(prevMinMaxText);
			}
		}

	}

	public void commitMinMaxLostFocusFx(TextField tf, boolean gainFocus) {
		if (lock) {
			return;
		}

		if (gainFocus) {
			// On focus gain, parsable text becomes prevMinMaxText and is selected. Unparsable text
			// leaves the previous fallback in place.
			try {
				String minMaxText = tf.getText();
				Evaluator.instance.math.createNumber(minMaxText);
				prevMinMaxText = minMaxText;
				tf.selectAll();
			} catch (Exception e) {
				// do nothing
			}
		} else {
			commitMinMaxChangeFx(tf, false);
		}
	}

	/**
	 * Commits whichever of min or max has focus, and does nothing when neither does.
	 */
	public void commitMinMaxChangeFx(boolean isForce) {
		if (minTextField.focusedProperty().get()) {
			commitMinMaxChangeFx(minTextField, isForce);
		} else if (maxTextField.focusedProperty().get()) {
			commitMinMaxChangeFx(maxTextField, isForce);
		}
	}

	public void setEqText(int type, String txt) {
		// A type outside 1..3 uses the current index, and getEqTextField(type) then returns
		// eqTextField, so both the slot and the field refer to the current field.
		final int index = type >= 1 && type <= 3 ? type : this.getCurrentIndex();
		text[index - 1] = txt;
		Platform.runLater(() -> {
			// suppress the text change handlers while setting the text
			lock = true;

			final TextField eqT = getEqTextField(type);
			eqT.setText(txt);
			// Moves the caret to the end of the new text.
			eqT.positionCaret(Integer.MAX_VALUE);

			lock = false;
		});
	}

	/**
	 * Runs synchronously on the FX thread for the current field: it updates the control and text[]
	 * under lock. The overlay's text listener uses it.
	 */
	private void setEqTextFx(String txt) {
		// suppress the text change handlers while setting the text
		lock = true;

		final TextField eqText = getEqTextField(this.getCurrentIndex());
		eqText.setText(txt);
		eqText.positionCaret(Integer.MAX_VALUE);
		text[this.getCurrentIndex() - 1] = txt;

		lock = false;
	}

	public void requestFocusEqText(int type) {
		Platform.runLater(() -> this.getEqTextField(type).requestFocus());
	}

	public void requestFocusEqTextCurrent() {
		Platform.runLater(() -> this.eqTextField.requestFocus());
	}

	private TextField getEqTextField(int type) {
		final TextField eqText;
		switch (type) {
		case 1:
			eqText = eqTextField1;
			break;
		case 2:
			eqText = eqTextField2;
			break;
		case 3:
			eqText = eqTextField3;
			break;
		default:
			eqText = eqTextField;
			break;
		}
		return eqText;
	}

	public void setEqTooltip(int type, String txt, boolean red) {
		// null clears the tooltip but is stored as "".
		this.textTooltip[type - 1] = txt == null? "" : txt;
		Platform.runLater(() -> {
			final TextField eqText = getEqTextField(type);
			if (txt == null) {
				eqText.setTooltip(null);
			} else {
				eqText.setTooltip(new Tooltip(txt));
			}
			eqText.setStyle(red ? "-fx-text-fill: red;" : "");
		});
	}

	//
	// viewing long text field
	//

	public static void setLongTextField(TextField tf) {
		// null is ignored, and any previous overlay is kept.
		if (tf == null) {
			return;
		}
		EquationPanel.longTextField = tf;
		EquationPanel.longTextField.focusedProperty().addListener((observable, oldValue, focus) -> {
			if (focus) {
				return;
			}

			// When the overlay loses focus, its caret is copied into the current panel's current
			// field and the overlay is hidden.
			final EquationPanel eqPanel = FunctionManager.instance.getCurrentEqPanel();
			if (eqPanel != null) {
				eqPanel.getEqTextField(-1).positionCaret(EquationPanel.longTextField.getCaretPosition());
			}

			EquationPanel.longTextField.setVisible(false);
		});

		EquationPanel.longTextField.textProperty().addListener((observable, oldValue, newValue) -> {
			// The flag is set while showLongTextField copies text in. Without it, that copy would be
			// written back and would trigger another change event.
			if (lockLongTextField) {
				return;
			}
			EquationPanel eqPanel = FunctionManager.instance.getCurrentEqPanel();
			// Text typed in the overlay is copied into the current panel's current field under
			// lock. KEY_PRESSED is then reported on a new thread, as in handleTextField.
			eqPanel.setEqTextFx(newValue);
			new Thread(() -> MainPanel.instance.eqContainerChanged(eqPanel, DialogEvent.KEY_PRESSED)).start();
		});

		// Keys, caret moves and clicks in the overlay are forwarded to the current panel, so Ctrl
		// shortcuts and caret bookkeeping act on the field it covers.
		EquationPanel.longTextField
				.setOnKeyPressed(event -> FunctionManager.instance.getCurrentEqPanel().handleKeyPressed(event));

		EquationPanel.longTextField.caretPositionProperty().addListener(
				(observable, oldValue, newValue) -> FunctionManager.instance.getCurrentEqPanel()
						.handleCaretPosition(observable, oldValue, newValue));

		EquationPanel.longTextField
				.setOnMouseClicked(event -> FunctionManager.instance.getCurrentEqPanel().handleMouseClick(event));
	}

	@FXML
	private void handleKeyPressed(KeyEvent e) {
		// Ctrl+R inserts "√", and Ctrl+1 to Ctrl+3 insert the first three varKeys when they exist.
		// Processing then continues to the arrow checks below.
		if (e.isControlDown()) {
			switch (e.getCode()) {
			case R -> insertTextFx("√");
			case DIGIT1 -> {
				if (varKeys.length > 0) {
					insertTextFx(varKeys[0]);
				}
			}
			case DIGIT2 -> {
				if (varKeys.length > 1) {
					insertTextFx(varKeys[1]);
				}
			}
			case DIGIT3 -> {
				if (varKeys.length > 2) {
					insertTextFx(varKeys[2]);
				}
			}
			default -> {
				// do nothing
			}
			}
		}
		// While lock is set, the caret, text and min/max focus-loss handlers of every panel ignore
		// changes caused by the focus moves below; handleFocus does not check lock.
		lock = true;
		if (e.getCode() == KeyCode.UP) {
			this.saveCaret(false, this.oldCaretPosition);
			if (eqTextField == eqTextField3) {
				eqTextField2.requestFocus();
			} else if (eqTextField == eqTextField2) {
				eqTextField1.requestFocus();
			} else {
				// UP from field 1 goes to the lowest visible field of the previous panel. On the
				// first panel the caret is restored and focus stays.
				final ArrayList<EquationPanel> eqPanels = FunctionManager.instance.eqPanels;
				int index = eqPanels.indexOf(this);
				if (index > 0) {
					EquationPanel prevEqPanel = eqPanels.get(index - 1);
					if (prevEqPanel.getEqTextField(3).isVisible()) {
						prevEqPanel.getEqTextField(3).requestFocus();
					} else if (prevEqPanel.getEqTextField(2).isVisible()) {
						prevEqPanel.getEqTextField(2).requestFocus();
					} else {
						prevEqPanel.getEqTextField(1).requestFocus();
					}
				} else {
					loadCaretFx();
				}
			}
			// Consumed so no later handler processes the arrow key.
			e.consume();
		} else if (e.getCode() == KeyCode.DOWN) {
			this.saveCaret(false, this.oldCaretPosition);
			if (eqTextField == eqTextField1 && eqTextField2.isVisible()) {
				eqTextField2.requestFocus();
			} else if (eqTextField == eqTextField2 && eqTextField3.isVisible()) {
				eqTextField3.requestFocus();
			} else {
				final ArrayList<EquationPanel> eqPanels = FunctionManager.instance.eqPanels;
				int index = eqPanels.indexOf(this);
				// DOWN from the last visible field goes to field 1 of the next panel. On the last
				// panel the caret is restored instead.
				if (index < eqPanels.size() - 1) {
					EquationPanel nextEqPanel = eqPanels.get(index + 1);
					nextEqPanel.getEqTextField(1).requestFocus();
				} else {
					loadCaretFx();
				}
			}
			e.consume();
		} else {
			// Any other key records the source field's caret as both the stored and the old
			// position.
			this.saveCaret(true, ((TextField) e.getSource()).getCaretPosition());
		}
		lock = false;
	}

	/** Saves the caret position after a mouse click. */
	@FXML
	private void handleMouseClick(MouseEvent e) {
		this.saveCaret(true, ((TextField) e.getSource()).getCaretPosition());
	}

	private static boolean lockLongTextField;

	/**
	 * Shows the shared overlay when the current field's text, measured in the field's font, is
	 * wider than 90% of the field, and hides it otherwise. Example: a 200 px field with 185 px of
	 * text exceeds 180 and opens the overlay. Nothing happens in slider mode or before
	 * setLongTextField.
	 */
	private void showLongTextField() {
		if (longTextField == null || this.slider.isVisible()) {
			return;
		}

		String text = eqTextField.getText();
		Text textFx = new Text(text);
		textFx.setFont(eqTextField.getFont());
		if (textFx.getLayoutBounds().getWidth() > eqTextField.getWidth() * 0.90) {
			longTextField.setVisible(true);
			updateLongTextFieldLayoutFx();
			lockLongTextField = true;
			longTextField.setText(text);
			lockLongTextField = false;

			// restore the caret in the long text field
			Platform.runLater(this::loadCaretFx);
		} else {
			longTextField.setVisible(false);
		}
	}

	public void updateLongTextFieldLayoutFx() {
		// Places the overlay at the field's screen offset from the overlay's grandparent, and
		// sizes it to 90% of the window width minus the field's scene x. Example: a 1000 px window
		// with the field at x 150 gives 900 − 150 = 750.
		if (longTextField.isVisible() && FunctionManager.instance.getCurrentEqPanel() == this) {
			Node stackPane = longTextField.getParent().getParent();
			Point2D pointStackPane = stackPane.localToScreen(0, 0);
			Point2D pointTextField = eqTextField.localToScreen(0, 0);
			Point2D d = pointTextField.subtract(pointStackPane);
			longTextField.setLayoutX(d.getX());
			longTextField.setLayoutY(d.getY());

			double dw = eqTextField.localToScene(eqTextField.getBoundsInLocal()).getMinX();
			longTextField.setPrefWidth(MainApplication.stage.getWidth() * 0.90 - dw);
		}
	}

	/**
	 * With newFlag, the new position also becomes oldCaretPosition. Without it, the slot's
	 * previous value moves into oldCaretPosition. Example: the slot holds 4 and the caret moves to
	 * 7, so old = 4 and slot = 7.
	 */
	private void saveCaret(boolean newFlag, int newCaret) {
		final int type = this.getCurrentIndex() - 1;
		if (newFlag) {
			oldCaretPosition = newCaret;
		} else {
			oldCaretPosition = caretPosition[type];
		}
		caretPosition[type] = newCaret;
	}

	private void loadCaretFx() {

		lock = true;

		// The caret is restored into the overlay when it is visible, and into the current field
		// otherwise.
		final TextField eqText = (longTextField == null || !longTextField.isVisible())
				? getEqTextField(-1)
				: longTextField;

		// request focus
		// avoid stealing focus from the min/max text fields
		if (!minTextField.isFocused() && !maxTextField.isFocused()) {
			eqText.requestFocus();
		}

		// set caret
		final int caret = caretPosition[this.getCurrentIndex() - 1];
		eqText.positionCaret(caret);
		// The restored position also becomes the baseline for the next arrow-key restore.
		oldCaretPosition = caret;

		lock = false;
	}
}
