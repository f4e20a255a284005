/*
 * Edits whether a graph uses default contour levels or a custom list of z values typed as text.
 * The dialog is created from FXML, and its constructor stores itself as the shared instance
 * returned by getInstance. updateFx copies the graph's draw attributes into the controls. okFx
 * validates the custom list, writes it back to one graph or to every graph, and redraws.
 */
package soltevan.grapher.gui;

import javafx.fxml.FXML;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.gui.GUIException;
import soltevan.calculator.math.Evaluator;
import soltevan.grapher.math.DrawAttributes;
import soltevan.grapher.math.GraphManager;

/**
 * Panel to configure the Contour settings.
 */
public class ContourDialog extends JavafxDialog {
    private static ContourDialog instance;

    @FXML
    private RadioButton contourDefault,
            contourCustom;
    @FXML
    private TextArea contourText;

    public ContourDialog() {
        instance = this;
    }

    /**
     * The first call loads the FXML, whose loading constructs the controller, and that constructor
     * sets instance.
     */
    public static ContourDialog getInstance() {
        if (instance == null) {
            JavafxDialog.load("/Contour.fxml", "Contour");
        }
        return instance;
    }

    @FXML
    private void handleRadio() {
        // The text area is editable only when Custom is chosen.
        contourText.setDisable(contourDefault.isSelected());
    }

    @Override
    protected void updateFx() {
        boolean isCustom = drawAttributes.contoursCustom;
        contourDefault.setSelected(!isCustom);
        contourCustom.setSelected(isCustom);
        contourText.setDisable(!isCustom);
        // A null contour string is shown as empty text.
        contourText.setText(drawAttributes.contours == null ? "" : drawAttributes.contours);
    }

    @Override
    protected void okFx(boolean all) throws GUIException {
        if (contourCustom.isSelected()) {
            // Example: "1, 2\n\n3" becomes "1, 2,,3" and splits into 1, 2, an empty entry and 3;
            // the empty entry is skipped, so three values count.
            String[] contours = getContoursAsList(contourText.getText());
            int totalValid = 0;
            for (String contour : contours) {
                try {
                    if (!contour.isEmpty()) {
                        // Only parsing is checked here; the parsed number is discarded and the raw
                        // text is what gets stored.
                        Evaluator.instance.math.createNumber(contour);
                        totalValid++;
                    }
                } catch (Exception e) {
                    throw new GUIException("Invalid number: " + contour);
                }
            }
            // Text made only of commas, spaces or newlines yields no valid entries and is
            // rejected.
            if (totalValid < 1) {
                throw new GUIException("Empty contours!\nAt least 1 contour z value is required.");
            }
        }

        // OK applies to the dialog's own graph and redraws as a key press; All applies to every
        // equation panel and redraws the whole sheet.
        if (!all) {
            applyFx(drawAttributes);
            MainPanelGC3.instance.draw(MainPanelGC3.GraphEvent.KeyPress);
        } else {
            for (EquationPanel eqPanel : GraphManager.instance.eqPanels) {
                applyFx(GraphManager.instance.get(eqPanel).drawAttributes);
            }
            MainPanelGC3.instance.draw(MainPanelGC3.GraphEvent.Sheet);
        }
    }

    private void applyFx(DrawAttributes drawAtt) {
        // In default mode the stored custom text is left as it was, so it reappears if Custom is
        // chosen again.
        drawAtt.contoursCustom = contourCustom.isSelected();
        if (contourCustom.isSelected()) {
            drawAtt.contours = contourText.getText();
        }
    }

    public static String[] getContoursAsList(String contoursStr) {
        // Newlines act as commas and spaces around each comma are dropped; String.split removes
        // trailing empty entries but keeps inner ones.
        return contoursStr.replaceAll("\n", ",").split("\\s*,\\s*");
    }
}
