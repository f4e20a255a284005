/*
 * Sets up the log format, runs Mac.init, then launches MainApplication with the command-line
 * arguments.
 */
package soltevan.calculator;

import javafx.application.Application;

import soltevan.calculator.util.Log;
import soltevan.calculator.util.Mac;

public class SmartMathCalculator {
    public static void main(String[] args) {
        Log.initFormat();
        Mac.init();
        Application.launch(MainApplication.class, args);
    }
}
