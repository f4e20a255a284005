/*
 * FXML controller for the decimal-format and number-base settings. Each handler writes one setting
 * into Config.instance and then calls commit, which rebuilds the decimal formatter and asks
 * MainPanel to recompute. updateFx copies Config back into the controls and raises lock meanwhile,
 * so the math-library and precision listeners ignore those programmatic changes. When the input or
 * output base is not 10, updateFx disables the decimal-format controls. The static instance lets
 * MainApplication call fixSizeFx once the window is shown.
 */
package soltevan.calculator.gui;

import java.text.DecimalFormatSymbols;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;

import soltevan.calculator.util.Config;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Util;

public class DecimalPanel {

    /**
     * Set in the constructor, so it refers to the controller instance FXML created most recently.
     */
    public static DecimalPanel instance;

    public DecimalPanel() {
        instance = this;
    }

    /**
     * True while controls are being changed by code; only handleMathLibrary and handlePrecision
     * check it.
     */
    private boolean lock = false;

    @FXML
    private ChoiceBox<String> mathLibrary;
    @FXML
    private ChoiceBox<String> numberFormat;
    @FXML
    private Spinner<Integer> precision;
    @FXML
    private Spinner<Integer> limitSpinner,
            scientificSpinner,
            inputBase, outputBase;

    @FXML
    private RadioButton never, always, when;
    @FXML
    private CheckBox separator, limit, fix, multiInstance;

    @FXML
    private RadioButton inputHex, inputDec, inputOct, inputBin,
            outputHex, outputDec, outputOct, outputBin;

    //==========================================
    //=================initialize===============
    //==========================================
    @FXML
    private void initialize() {
        // Item order matters: applyMathLibraryChangeFx stores index plus one, and updateFx selects
        // the stored library minus one, so index 0 is library 1.
        mathLibrary.getItems().addAll("Double (Fast)",
                "ApFloat (High Precision)"
        );

        // The selected index 0 to 3 is stored as the number format, and updateLanguageFx picks it
        // again from the formatter's separators.
        numberFormat.getItems().addAll(
                "5,000,000.01",
                "5 000 000.01",
                "5 000 000,01",
                "5.000.000,01"
        );

        // Precision must be at least 1, while the decimal-places and exponent spinners below allow
        // 0.
        SpinnerValueFactory.IntegerSpinnerValueFactory precisionValueFactory
                = new SpinnerValueFactory.IntegerSpinnerValueFactory(1, Integer.MAX_VALUE);

        precision.setValueFactory(precisionValueFactory);
        limitSpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, Integer.MAX_VALUE));
        scientificSpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, Integer.MAX_VALUE));

        // The base spinners are null when the loaded FXML does not define them, and then no base
        // setup or listeners are installed.
        if (inputBase != null) {
            // Range 2 to 26 with a starting value of 3, which the Config base set below replaces.
            inputBase.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(2, 26, 3));
            outputBase.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(2, 26, 3));
        }

        // The controls are filled before any listener is attached, so loading them does not write
        // back to Config.
        updateFx();

        //listeners
        mathLibrary.getSelectionModel().selectedIndexProperty()
                .addListener((a, b, c) -> handleMathLibrary());
        numberFormat.getSelectionModel().selectedIndexProperty()
                .addListener((a, b, c) -> handleNumberFormat());

        precision.valueProperty().addListener((a, b, newValue) -> handlePrecision(newValue));
        limitSpinner.valueProperty().addListener((a, b, newValue) -> handleLimitSpinner(newValue));
        scientificSpinner.valueProperty().addListener((a, b, newValue) -> handleScientific(newValue));

        if (inputBase != null) {
            inputBase.valueProperty().addListener((a, b, newValue) -> handleInputBase(newValue));
            outputBase.valueProperty().addListener((a, b, newValue) -> handleOutputBase(newValue));

            // These values are set after the listeners exist, so a Config base other than the
            // starting 3 fires handleInputBase, which syncs the radio buttons; base 16, for
            // example, selects inputHex.
            inputBase.getValueFactory().setValue(Config.instance.getInputBase());
            outputBase.getValueFactory().setValue(Config.instance.getOutputBase());
        }
    }

    // Loads the controls from the current Config
    public void updateFx() {
        lock = true;
        final Config config = Config.instance;
        // For example, input 16 with output 10 gives true, which disables every decimal-format
        // control below.
        final boolean disableDecimal = config.getInputBase() != 10 || config.getOutputBase() != 10;

        // Config counts libraries from 1 and the choice box counts from 0.
        mathLibrary.getSelectionModel().select(Config.instance.getMathLibrary() - 1);
        mathLibrary.setDisable(disableDecimal);
        final boolean isDoubleLib = Config.instance.getMathLibrary() == 1;

        // With the Double library (1) the spinner shows a fixed 14 and is disabled; otherwise it
        // shows the stored precision.
        precision.getValueFactory().setValue(isDoubleLib ? 14 : config.getPrecision());
        precision.setDisable(isDoubleLib || disableDecimal);

        limitSpinner.getValueFactory().setValue(config.getDecimalPlaces());
        limitSpinner.setDisable(!config.isLimitDecimalPlaces());
        limitSpinner.setDisable(!config.isLimitDecimalPlaces() || disableDecimal);

        scientificSpinner.getValueFactory().setValue(Config.instance.getScientificMaxE());
        scientificSpinner.setDisable(disableDecimal);

        separator.setSelected(config.isComma());
        separator.setDisable(disableDecimal);

        limit.setSelected(config.isLimitDecimalPlaces());
        limit.setDisable(disableDecimal);

        fix.setSelected(config.isFixDecimalPlaces());
        fix.setDisable(disableDecimal);

        never.setSelected(config.getShowScientific() == Util.SCIENTIFIC_NEVER);
        never.setDisable(disableDecimal);

        always.setSelected(config.getShowScientific() == Util.SCIENTIFIC_ALWAYS);
        always.setDisable(disableDecimal);

        when.setSelected(config.getShowScientific() == Util.SCIENTIFIC_WHEN);
        when.setDisable(disableDecimal);

        numberFormat.getSelectionModel().select(Config.instance.getNumberFormat());
        numberFormat.setDisable(disableDecimal);

        // The multi-instance box is loaded from Config only when License.isGC3 returns true.
        if (License.isGC3()) {
            multiInstance.setSelected(config.isMultipleInstance());
        }

        lock = false;
    }

    @FXML
    private void handleScientificNever() {
        int showScientific = Util.SCIENTIFIC_NEVER;
        // Comparing first skips the recompute when this mode is already stored; the two handlers
        // below follow the same pattern.
        if (Config.instance.getShowScientific() != showScientific) {
            Config.instance.setShowScientific(showScientific);
            commit();
        }
    }

    @FXML
    private void handleScientificAlways() {
        int showScientific = Util.SCIENTIFIC_ALWAYS;
        if (Config.instance.getShowScientific() != showScientific) {
            Config.instance.setShowScientific(showScientific);
            commit();
        }
    }

    @FXML
    private void handleScientificWhen() {
        // The exponent spinner is enabled only while the when option is selected.
        scientificSpinner.setDisable(!when.isSelected());
        int showScientific = Util.SCIENTIFIC_WHEN;
        if (Config.instance.getShowScientific() != showScientific) {
            Config.instance.setShowScientific(showScientific);
            commit();
        }
    }

    @FXML
    private void handleSeparator() {
        final boolean selected = separator.isSelected();
        if (Config.instance.isComma() != selected) {
            Config.instance.setComma(selected);
            commit();
        }
    }

    @FXML
    private void handleLimitCheckBox() {
        final boolean selected = limit.isSelected();
        // The decimal-places spinner and the fix box can be used only while limiting is on.
        limitSpinner.setDisable(!selected);
        fix.setDisable(!selected);
        if (Config.instance.isLimitDecimalPlaces() != selected) {
            Config.instance.setLimitDecimalPlaces(selected);
            commit();
        }
    }

    @FXML
    private void handleFix() {
        final boolean selected = fix.isSelected();
        if (Config.instance.isFixDecimalPlaces() != selected) {
            Config.instance.setFixDecimalPlaces(selected);
            commit();
        }
    }

    @FXML
    private void handleMathLibrary() {
        // updateFx selects a library while lock is raised; without this return, loading the
        // controls would rerun the library change and recompute.
        if (lock) {
            return;
        }
        applyMathLibraryChangeFx();
        commit();
    }

    @FXML
    private void handlePrecision(int newValue) {
        if (lock) {
            return;
        }

        // Only a real change is stored; applyMathLibraryChangeFx then resets the spinner under
        // lock, so that reset does not come back here.
        if (newValue != Config.instance.getPrecision()) {
            Config.instance.setPrecision(newValue);
            applyMathLibraryChangeFx();
            commit();
        }
    }

    @FXML
    private void handleLimitSpinner(int newValue) {
        // No comparison is made here, so every spinner change recomputes, including values set by
        // updateFx.
        Config.instance.setDecimalPlaces(newValue);
        commit();
    }

    @FXML
    private void handleScientific(int newValue) {
        Config.instance.setScientificMaxE(newValue);
        commit();
    }

    @FXML
    private void handleResetAll() {
        Util.resetAllSettingsFx();
    }

    @FXML
    private void handleNumberFormat() {
        // No commit is needed here, because updateLanguageFx rebuilds the formatter and recomputes
        // by itself.
        Config.instance.setNumberFormat(numberFormat.getSelectionModel().getSelectedIndex());
        updateLanguageFx();
    }

    @FXML
    private void handleMultiInstance() {
        // This only stores the flag in Config; nothing is recomputed.
        Config.instance.setMultipleInstance(multiInstance.isSelected());
    }

    @FXML
    private void handleInputHex() {
        // Setting the spinner fires handleInputBase through its value listener; choosing the base
        // already shown changes nothing and fires nothing; the other base buttons below work the
        // same way.
        inputBase.getValueFactory().setValue(16);
    }

    @FXML
    private void handleInputDec() {
        inputBase.getValueFactory().setValue(10);
    }

    @FXML
    private void handleInputOct() {
        inputBase.getValueFactory().setValue(8);
    }

    @FXML
    private void handleInputBin() {
        inputBase.getValueFactory().setValue(2);
    }

    @FXML
    private void handleIOutputHex() {
        outputBase.getValueFactory().setValue(16);
    }

    @FXML
    private void handleIOutputDec() {
        outputBase.getValueFactory().setValue(10);
    }

    @FXML
    private void handleIOutputOct() {
        outputBase.getValueFactory().setValue(8);
    }

    @FXML
    private void handleIOutputBin() {
        outputBase.getValueFactory().setValue(2);
    }

    /**
     * The radio buttons cover only bases 2, 8, 10 and 16, so a base such as 5 clears all four;
     * updateFx then enables or disables the decimal controls for the new base.
     */
    private void handleInputBase(int newValue) {
        Config.instance.setInputBase(newValue);
        inputBin.setSelected(newValue == 2);
        inputOct.setSelected(newValue == 8);
        inputDec.setSelected(newValue == 10);
        inputHex.setSelected(newValue == 16);
        updateFx();
        commit();
    }

    private void handleOutputBase(int newValue) {
        Config.instance.setOutputBase(newValue);
        outputBin.setSelected(newValue == 2);
        outputOct.setSelected(newValue == 8);
        outputDec.setSelected(newValue == 10);
        outputHex.setSelected(newValue == 16);
        updateFx();
        commit();
    }

    //==========================================
    //==================utils===================
    //==========================================
    private void updateLanguageFx() {
        Util.updateDecimalFormatter();
        DecimalFormatSymbols dfs = Util.getFormatter().getDecimalFormatSymbols();
        int index;
        // The separators read back from the rebuilt formatter choose the item shown: '.' with
        // grouping code 160 gives 1, ',' with 160 gives 2, ',' with '.' gives 3, and anything else
        // gives 0.
        if (dfs.getDecimalSeparator() == '.' && dfs.getGroupingSeparator() == 160) {
            index = 1;
        } else if (dfs.getDecimalSeparator() == ',' && dfs.getGroupingSeparator() == 160) {
            index = 2;
        } else if (dfs.getDecimalSeparator() == ',' && dfs.getGroupingSeparator() == '.') {
            index = 3;
        } else {
            index = 0;
        }
        numberFormat.getSelectionModel().select(index);
        MainPanel.instance.recompute();
    }

    private void applyMathLibraryChangeFx() {
        // Index 0 is the Double library; the stored library number is the index plus one, so index
        // 1 stores 2.
        final boolean isDoubleLibrary = mathLibrary.getSelectionModel()
                .getSelectedIndex() == 0;
        precision.setDisable(isDoubleLibrary);

        lock = true; //so that precision is not modified
        // When switching to Double the spinner shows 14, and because lock is up, handlePrecision
        // returns early instead of storing 14 as the precision.
        if (isDoubleLibrary) {
            precision.getValueFactory().setValue(14);
        } else {
            precision.getValueFactory().setValue(Config.instance.getPrecision());
        }
        lock = false;

        // The library is stored after the spinner update, and updateMathLibrary then applies it.
        Config.instance.setMathLibrary(mathLibrary.getSelectionModel().getSelectedIndex() + 1);
        Config.instance.updateMathLibrary();
    }

    private void commit() { //called after setting Config
        // The formatter is rebuilt before the recompute, so the results use the settings just
        // stored.
        Util.updateDecimalFormatter();
        MainPanel.instance.recompute();
    }

    public void fixSizeFx() {
        // Sets the preferred width to the width computed for the current items; -1 means no height
        // constraint.
        numberFormat.setPrefWidth(numberFormat.prefWidth(-1));
    }

}
