/**
 * Declares the grapher module's dependencies and exports, opening the GUI package for FXML
 * controller injection.
 */
module GraphingCalculator3D {
    requires SmartMathCalculator;

    requires javafx.fxml;
    requires javafx.swing;
    requires org.fxyz3d.core;
    requires poly2tri.core;

    exports soltevan.grapher;
    exports soltevan.grapher.math;

    opens soltevan.grapher.gui to javafx.fxml;
}
