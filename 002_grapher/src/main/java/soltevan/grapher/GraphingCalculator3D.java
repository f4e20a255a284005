/*
 * Starts the program: calls the calculator library's Log.initFormat and Mac.init, then hands
 * control to JavaFX, which runs MainApplicationGC3.
 */
package soltevan.grapher;

import javafx.application.Application;

import soltevan.calculator.util.Log;
import soltevan.calculator.util.Mac;

/**
 * Main entry point for the program.
 */
public class GraphingCalculator3D {
    public static void main(String[] args) {
        Log.initFormat();
        Mac.init();
        Application.launch(MainApplicationGC3.class, args);
    }
}
