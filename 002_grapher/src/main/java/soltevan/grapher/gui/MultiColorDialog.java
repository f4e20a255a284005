/*
 * Edits a graph's multi-color gradient as a column of rows, each pairing a color picker with a
 * numeric value, listed from highest value to lowest. The container ends with a blank row, which
 * gets a new blank row below it as soon as it receives text, and okFx ignores that last row.
 * updateFx fills the rows from the draw attributes or with a red, green and blue default. okFx
 * validates the rows, stores the gradient in increasing value order on one graph or all graphs,
 * and redraws. Within each row the picker is the first child and the value field the second.
 */
package soltevan.grapher.gui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.gui.GUIException;
import soltevan.calculator.util.Util;
import soltevan.grapher.math.Color3f;
import soltevan.grapher.math.ColorGradient;
import soltevan.grapher.math.DrawAttributes;
import soltevan.grapher.math.GraphManager;
import soltevan.grapher.util.Util3D;

/**
 * Multi color chooser using javafx color picker.
 */
public class MultiColorDialog extends JavafxDialog {
    private static MultiColorDialog instance;

    @FXML
    private VBox container;

    public MultiColorDialog() {
        instance = this;
    }

    public static MultiColorDialog getInstance() {
        if (instance == null) {
            JavafxDialog.load("/MultiColorDialog.fxml", "Multi Color");
        }
        return instance;
    }

    @Override
    protected void updateFx() {
        container.getChildren().clear();
        // With no gradient yet, three sample rows 5, 0 and -5 are shown, and updateBlankRowFx then
        // appends the blank row because -5 is not empty.
        if (drawAttributes.colorGradients == null) {
            addColorRowFx(0, Color.RED, "5");
            addColorRowFx(1, Color.GREEN, "0");
            addColorRowFx(2, Color.BLUE, "-5");
            updateBlankRowFx();
        } else {
            // Stored gradients are in increasing order, so a reversed copy lists them top-down
            // from the highest value without changing the stored list.
            List<ColorGradient> colorGradients = new ArrayList<>(drawAttributes.colorGradients);
            Collections.reverse(colorGradients);
            int i = 0;
            for (ColorGradient gradient : colorGradients) {
                addColorRowFx(i++, gradient.color.toColor(1.0F), gradient.value.toString());
            }
            // The trailing blank row follows the gradient rows.
            addColorRowFx(i);
        }
    }

    private void addColorRowFx(int index) {
        addColorRowFx(index, Color.WHITE, "");
    }

    private void addColorRowFx(int index, Color color, String value) {
        HBox row = new HBox(5);
        ColorPicker colorPicker = new ColorPicker(color);
        colorPicker.setStyle("-fx-color-label-visible: false");
        row.getChildren().add(colorPicker);
        Util3D.addColorPickerToSyncListFx(colorPicker);
        TextField textField = new TextField(value);
        HBox.setHgrow(textField, Priority.ALWAYS);
        textField.setPrefColumnCount(10);
        // Every edit keeps a blank row at the end, so typing into the blank row appends a new one;
        // an invalid number is only marked with a tooltip, not a dialog.
        textField.textProperty().addListener((observable, oldValue, newValue) -> {
            updateBlankRowFx();
            try {
                checkCorrectValueFx(row);
            } catch (GUIException ignored) {
            }
        });
        // Pressing Enter runs the same check but shows the error in a dialog.
        textField.setOnAction(event -> {
            try {
                checkCorrectValueFx(row);
            } catch (Exception ex) {
                Util.showMessageDialogFx(ex);
            }
        });
        row.getChildren().add(textField);
        Button addButton = new Button("\ue109");
        addButton.getStyleClass().add("symbolButtonChoiceBox");
        // The index is looked up on click, since rows may have shifted, and the new blank row is
        // inserted there, above this row.
        addButton.setOnAction(event -> addColorRowFx(container.getChildren().indexOf(row)));
        row.getChildren().add(addButton);
        Button removeButton = new Button("\ue108");
        removeButton.getStyleClass().add("symbolButtonChoiceBox");
        removeButton.setOnAction(event -> removeColorRowFx(row));
        row.getChildren().add(removeButton);
        textField.requestFocus();
        container.getChildren().add(index, row);
    }

    private void removeColorRowFx(Pane row) {
        // The last remaining row cannot be removed. Removing the trailing blank row brings a new
        // one, so okFx still skips a blank row and not the last valued one.
        if (container.getChildren().size() > 1)
            container.getChildren().remove(row);
        updateBlankRowFx();
    }

    /**
     * Only the last row is inspected; blank rows elsewhere are kept, and okFx skips them.
     */
    private void updateBlankRowFx() {
        int n = container.getChildren().size();
        Pane lastRow = (Pane) container.getChildren().get(n - 1);
        if (!((TextField) lastRow.getChildren().get(1)).getText().trim().isEmpty()) {
            addColorRowFx(n);
        }
    }

    private void checkCorrectValueFx(Pane colorRowPanel) throws GUIException {
        TextField textField = (TextField) colorRowPanel.getChildren().get(1);
        // The trailing blank row is never validated.
        if (colorRowPanel == container.getChildren().getLast()) {
            return;
        }
        try {
            String text = textField.getText().trim();
            if (!text.isEmpty()) {
                // Empty text counts as valid; any other text must parse as a BigDecimal, and
                // success clears an earlier error tooltip.
                new BigDecimal(text);
            }
            textField.setTooltip(null);
        } catch (Exception e) {
            String errorMsg = "Invalid number: " + textField.getText();
            textField.setTooltip(new Tooltip(errorMsg));
            throw new GUIException(errorMsg);
        }
    }

    /**
     * Returns null for blank text; okFx runs checkCorrectValueFx first, so the parse here
     * succeeds.
     */
    private BigDecimal getRowValueFx(Pane colorRowPanel) {
        TextField textField = (TextField) colorRowPanel.getChildren().get(1);
        if (textField.getText().trim().isEmpty()) {
            return null;
        }
        return new BigDecimal(textField.getText().trim());
    }

    private Color getRowColorFx(Pane colorRowPanel) {
        return ((ColorPicker) colorRowPanel.getChildren().getFirst()).getValue();
    }

    @Override
    protected void okFx(boolean all) throws GUIException {
        List<ColorGradient> gradientColors = new ArrayList<>();
        BigDecimal prev = null;
        // The loop stops before the last row, which is the blank trailing row.
        for (int index = 0; index < container.getChildren().size() - 1; index++) {
            ColorGradient gradient = new ColorGradient();
            Pane row = (Pane) container.getChildren().get(index);
            // The first invalid number aborts with its message; blank rows give a null value and
            // are skipped.
            checkCorrectValueFx(row);
            gradient.value = getRowValueFx(row);
            if (gradient.value != null) {
                gradient.color = new Color3f(getRowColorFx(row));
                // Each value must be strictly below the previous valued row: 5, 0, -5 passes,
                // while 5, 5 or 0, 5 fails.
                if (prev != null && prev.compareTo(gradient.value) <= 0) {
                    throw new GUIException("Values must be unique and sorted in the decreasing order.");
                }
                gradientColors.add(gradient);
                prev = gradient.value;
            }
        }

        // With no values at all the missing-value message is shown; a single value gets the
        // not-enough-colors message.
        if (gradientColors.isEmpty()) {
            throw new GUIException("Missing value!\nEach color must be associated with a numerical value.");
        }

        if (gradientColors.size() < 2) {
            throw new GUIException("Not enough colors!\nAt least 2 colors and values are required.");
        }
        // Stored in increasing order: rows 5, 0, -5 become the list -5, 0, 5.
        Collections.reverse(gradientColors);

        if (!all) {
            drawAttributes.colorType = DrawAttributes.ColorType.Multi;
            drawAttributes.colorGradients = gradientColors;
            MainPanelGC3.instance.draw(MainPanelGC3.GraphEvent.KeyPress);
        } else {
            // Every graph receives the same list object, and each equation panel is refreshed
            // before one sheet redraw.
            for (EquationPanel eqPanel : GraphManager.instance.eqPanels) {
                DrawAttributes drawAtt = GraphManager.instance.get(eqPanel).drawAttributes;
                drawAtt.colorType = DrawAttributes.ColorType.Multi;
                drawAtt.colorGradients = gradientColors;
                MainPanelGC3.instance.updateEqPanel(eqPanel);
            }
            MainPanelGC3.instance.draw(MainPanelGC3.GraphEvent.Sheet);
        }

        DrawSetup.instance.updateColorGradualFx();
        PresetDraw.instance.deselectFx();
    }
}
