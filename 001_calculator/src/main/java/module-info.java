/**
 * Declares the calculator module, which needs JavaFX, preferences, logging, desktop, JMetro,
 * apfloat and Jakarta Mail, exports its packages and opens the GUI package to FXML.
 */
module SmartMathCalculator {
    requires javafx.fxml;
    requires transitive java.prefs;

    requires javafx.controls;
    requires java.logging;
    requires java.desktop;
    requires org.jfxtras.styles.jmetro;
    requires org.apfloat;
    requires jakarta.mail;

    exports soltevan.calculator;
    exports soltevan.calculator.util;
    exports soltevan.calculator.gui;
    exports soltevan.calculator.math;
    exports soltevan.calculator.gui.event;
    opens soltevan.calculator.gui to javafx.fxml;
}
