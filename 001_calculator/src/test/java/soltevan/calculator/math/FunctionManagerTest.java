package soltevan.calculator.math;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import soltevan.calculator.MainApplication;
import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.gui.MainPanel;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.LicenseSMC;
import soltevan.calculator.util.Util;

/** Computes equation rows of a loaded main window as the compute thread does. */
class FunctionManagerTest {

    @BeforeAll
    static void startApp() throws Exception {
        try {
            Platform.startup(() -> {});
        } catch (IllegalStateException ignore) {
        }
        Platform.setImplicitExit(false);  // as MainApplication.start: closing a window must not end JavaFX
        Preferences.userNodeForPackage(MainApplication.class).clear();  // default settings
        // MainApplication.start's order
        Config.init();
        LicenseSMC.init();
        FunctionManager.init();
        Locale.setDefault(Locale.ENGLISH);
        Util.updateDecimalFormatter();
        Config.instance.updateMathLibrary();
        fx(() -> new FXMLLoader(MainPanel.class.getResource("/MainPanel.fxml")).load());
    }

    static <V> V fx(Callable<V> task) throws Exception {
        FutureTask<V> future = new FutureTask<>(task);
        Platform.runLater(future);
        return future.get(30, TimeUnit.SECONDS);
    }

    /** Replaces the rows with the given texts and computes them all; returns the results. */
    static List<String> compute(String... texts) throws Exception {
        FunctionManager fm = FunctionManager.instance;
        fx(() -> {
            MainPanel.instance.removeAllEquations();
            fm.clear();
            fm.setCurrentEqPanel(null);
            for (String text : texts) {
                MainPanel.instance.insertEquation(text, fm.eqPanels.isEmpty() ? null : fm.eqPanels.getLast(), false);
            }
            return null;
        });
        fm.calculateAll(false);
        return results();
    }

    static List<String> results() {
        List<String> results = new ArrayList<>();
        for (EquationPanel p : FunctionManager.instance.eqPanels) {
            results.add(FunctionManager.instance.get(p).getResultStr());
        }
        return results;
    }

    @Test
    void arithmeticFunctionsPercentAndFactorial() throws Exception {
        assertEquals(List.of("7", "-4", "5", "10", "0.5", "120"),
                compute("1+2*3", "-2^2", "sin(pi/2)+√16", "rootn(3,8)*max(2,5)", "50%", "5!"));
    }

    @Test
    void variablesAndUserFunctionsAcrossRows() throws Exception {
        assertEquals(List.of("2", "", "", "10", "", "", "120"), compute("a=2", "f(x)=x; x<10", "f(x)=f(x-10)",
                "f(25)*a", "g(n)=n*g(n-1); n>1", "g(n)=1", "g(5)"));
        // each pass defines them afresh: without their rows they are unknown
        assertEquals(List.of("", "Error: Missing value for 'a' variable!"), compute("f(25)", "a"));
    }

    @Test
    void previousResultAlsoWhenOnlyItsRowIsRecomputed() throws Exception {
        assertEquals(List.of("4", "5", "10"), compute("4", "~+1", "~*2"));
        // the compute thread recomputes just the edited row: ~ must still be the row above's result
        FunctionManager fm = FunctionManager.instance;
        fm.setCurrentEqPanel(fm.eqPanels.get(1));
        fm.calculate(fm.eqPanels.get(1), false);
        assertEquals(List.of("4", "5", "10"), results());
    }

    @Test
    void equationSolvedAndNewNameOfferedAsRow() throws Exception {
        List<String> results = compute("2x+1=7", "x^2=4", "2+b", "h(2)");
        assertEquals("x = 3", results.get(0).trim());
        assertEquals("x = -2\n x = 2", results.get(1).trim());
        assertEquals("Error: Missing value for 'b' variable!", results.get(2));
        // as after Enter: the unknowns b and h get rows, the solved x does not
        MainPanel.instance.addEquationVariables();
        List<String> texts = FunctionManager.instance.eqPanels.stream().map(EquationPanel::getEqTextCurrent).toList();
        assertEquals(List.of("2x+1=7", "x^2=4", "b=", "2+b", "h(x)=", "h(2)"), texts);
    }

    @Test
    void errorShownOnItsRowWhileOthersCompute() throws Exception {
        List<String> results = compute("1+1", "3+", "1/(", "2*3");
        assertEquals("2", results.get(0));
        assertTrue(results.get(1).startsWith("Error: Missing right side of the + operator"), results.get(1));
        assertTrue(results.get(2).startsWith("Error: Missing closing bracket"), results.get(2));
        assertEquals("6", results.get(3));
        assertEquals(results.get(1), FunctionManager.instance.eqPanels.get(1).getEqTextTooltipCurrent());
        // once mended, the row computes and its error is gone
        assertEquals(List.of("4"), compute("3+1"));
        assertEquals("", FunctionManager.instance.eqPanels.getFirst().getEqTextTooltipCurrent());
    }

    @Test
    void settingsChangeTheShownResult() throws Exception {
        Config c = Config.instance;
        int library = c.getMathLibrary(), precision = c.getPrecision(), places = c.getDecimalPlaces();
        int scientific = c.getShowScientific(), maxE = c.getScientificMaxE(), format = c.getNumberFormat();
        boolean limit = c.isLimitDecimalPlaces(), fix = c.isFixDecimalPlaces();
        try {
            c.setLimitDecimalPlaces(false);
            apply();
            assertEquals(List.of("0.3"), compute("0.1+0.2"));
            c.setMathLibrary(1);
            apply();
            assertEquals(List.of("0.30000000000000004", "-2", "0.7071067811865476"),
                    compute("0.1+0.2", "(-8)^(1/3)", "2^-(1/2)"));
            c.setMathLibrary(2);
            c.setPrecision(10);  // Apfloat keeps 5 guard digits
            apply();
            assertEquals(List.of("0.333333333333333", "-2"), compute("1/3", "(-8)^(1/3)"));
            c.setLimitDecimalPlaces(true);
            c.setDecimalPlaces(3);
            c.setFixDecimalPlaces(true);
            apply();
            assertEquals(List.of("0.333", "2.000"), compute("1/3", "2"));
            c.setFixDecimalPlaces(false);
            c.setShowScientific(Util.SCIENTIFIC_WHEN);
            c.setScientificMaxE(4);
            c.setNumberFormat(3);
            apply();
            assertEquals(List.of("1.234,5", "1,234E4", "1,5"), compute("1234,5", "12345", "max(1; 1,5)"));
            c.setNumberFormat(0);
            c.setShowScientific(Util.SCIENTIFIC_ALWAYS);
            apply();
            assertEquals(List.of("1.5E2"), compute("150"));
            // other bases compute with Apfloat, even with Double chosen, and back with Double after
            c.setMathLibrary(1);
            c.setInputBase(16);
            c.setOutputBase(16);
            apply();
            assertEquals(List.of("FF", "100"), compute("ff", "ff+1"));
            c.setOutputBase(10);
            assertEquals(List.of("255"), compute("ff"));
            c.setInputBase(10);
            c.setOutputBase(2);
            assertEquals(List.of("101", "0.1"), compute("5", "1/2"));
            c.setOutputBase(10);
            c.setShowScientific(Util.SCIENTIFIC_NEVER);
            c.setLimitDecimalPlaces(false);
            apply();
            assertEquals(List.of("0.30000000000000004"), compute("0.1+0.2"));
        } finally {
            c.setInputBase(10);
            c.setOutputBase(10);
            c.setMathLibrary(library);
            c.setPrecision(precision);
            c.setDecimalPlaces(places);
            c.setShowScientific(scientific);
            c.setScientificMaxE(maxE);
            c.setNumberFormat(format);
            c.setLimitDecimalPlaces(limit);
            c.setFixDecimalPlaces(fix);
            apply();
        }
    }

    /** What the settings panel does after a change. */
    private static void apply() {
        Config.instance.updateMathLibrary();
        Util.updateDecimalFormatter();
    }
}
