/*
 * Starts the JavaFX calculator window. start initializes Config, licensing, logging and functions
 * in that order, loads the font and the MainPanel FXML, and sets up the stage from Config before
 * showing it. After the window is shown, openFileLater chooses what to open on a later FX pulse:
 * macOpeningFile, then the command-line arguments, and otherwise the temp file or a new file. The
 * static instance and stage fields give other classes access to the application. Width and height
 * changes are written back to Config while the window is not maximized.
 */
package soltevan.calculator;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.scene.text.Font;
import javafx.stage.Stage;

import soltevan.calculator.gui.DecimalPanel;
import soltevan.calculator.gui.MainPanel;
import soltevan.calculator.math.ComputeThread;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.License;
import soltevan.calculator.util.LicenseSMC;
import soltevan.calculator.util.Log;
import soltevan.calculator.util.Util;

public class MainApplication extends Application {

    /**
     * Assigned in the constructor, which the JavaFX launcher calls when it creates the
     * application, so static callers reach that instance, as windowActivated does for openURL.
     */
    public static MainApplication instance;
    public static Stage stage;
    /**
     * A file to open at startup in place of the command-line arguments; openFileLater reads it and
     * resets it to null, so it is opened once.
     */
    public static File macOpeningFile = null;

    public MainApplication() {
        instance = this;
    }

    @Override
    public void start(Stage stage) {
        try {
            Config.init();
            LicenseSMC.init(); //after Config

            Log.init(); //after Config
            FunctionManager.init();

            initApp();

            // Font.loadFont, like the Image constructor below, leaves its stream open, so each is closed here.
            try (InputStream font = MainPanel.class.getResourceAsStream("/segmdl2.ttf")) {
                Font.loadFont(font, 16f);
            }
            FXMLLoader loader = new FXMLLoader(MainPanel.class.getResource("/MainPanel.fxml"));
            Parent root = loader.load();
            final Scene scene = new Scene(root);


            Util.applyJMetro(scene);

            // With implicit exit off, closing the last window does not stop the FX runtime;
            // closing goes through the MainPanel.exitFx handler set below instead.
            Platform.setImplicitExit(false);
            MainApplication.stage = stage;

            final List<Image> icons = new ArrayList<>();
            // If /main.gif is not on the classpath, requireNonNull throws, and the catch below
            // reports the error and exits.
            try (InputStream icon = Objects.requireNonNull(MainApplication.class.getResourceAsStream("/main.gif"))) {
                icons.add(new Image(icon));
            }

            stage.getIcons().addAll(icons);
            stage.setTitle(License.productName());
            stage.setAlwaysOnTop(Config.instance.isAlwaysOnTop());
            stage.setScene(scene);

            if (License.isMacOS()) {
                stage.setOnCloseRequest(event -> MainPanel.instance.exitFx());
            }

            stage.setMinWidth(470);
            stage.setMinHeight(680);

            resizeFx();

            stage.setX(200);
            stage.setY(200);
            stage.setOnCloseRequest(event -> MainPanel.instance.exitFx());

            // Only sizes of a non-maximized window are stored, so Config keeps the restored size
            // that resizeFx applies, not the maximized one.
            stage.widthProperty().addListener((observable, oldValue, newValue) -> {
                if (!stage.isMaximized()) {
                    Config.instance.setWidth(newValue.doubleValue());
                }
            });

            stage.heightProperty().addListener((observable, oldValue, newValue) -> {
                if (!stage.isMaximized()) {
                    Config.instance.setHeight(newValue.doubleValue());
                }
            });

            stage.setOnHiding(event -> {
                stage.setX(stage.getX());
                stage.setY(stage.getY());
            });

            stage.show();

            // This runs after show, so the number-format box is measured in the displayed scene.
            DecimalPanel.instance.fixSizeFx();
            // Both calls come after show: openFileLater defers its work with runLater, and
            // windowActivated may show a prompt over the visible window.
            openFileLater();
            windowActivated();
        } catch (Throwable e) {
            Util.reportErrorAndWaitFx(e);
            System.exit(0);
        }
    }

    protected void initApp() {
        if (License.isMacOS()) {
            System.setProperty("apple.laf.useScreenMenuBar", "true");
        }
        // The English default is set before the formatter and math library are updated, so those
        // calls run under it.
        Locale.setDefault(Locale.ENGLISH);
        Util.updateDecimalFormatter();
        Config.instance.updateMathLibrary();

        Log.info("Initialization done.");
        // The hook runs at JVM exit; MainPanel.instance is checked for null because start can fail
        // before the FXML creates the panel.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (MainPanel.instance != null) {
                MainPanel.instance.stopSaveTempFileThread();
            }
            Log.info("Exit.");

        }));
    }

    //==========================================
    //==================utils===================
    //==========================================
    public static void resizeFx() {
        // Reads the size from Config onto the static stage, so it needs start to have assigned
        // stage first.
        stage.setWidth(Config.instance.getWidth());
        stage.setHeight(Config.instance.getHeight());
    }

    /**
     * Logs each argument, then returns the first one when it does not start with a dash, or the
     * second when the first starts with -open; for example [a.smc] gives a.smc, [-open, b.smc]
     * gives b.smc, and [-open] or [-x, c.smc] give null.
     */
    private String getFileFromArgs(List<String> args) {
        Log.info("Arguments:");

        for (String arg : args) {
            Log.info(arg);
        }

        if (args.isEmpty()) {
            return null;
        }

        if (!args.get(0).startsWith("-")) {
            return args.get(0);
        }

        if (args.size() > 1 && args.get(0).startsWith("-open")) {
            return args.get(1);
        }
        return null;
    }

    // Shows the window and brings it in focus
    public static void showAndBringToFrontFx() {
        if (!stage.isShowing()) {
            stage.show();
        }

        // An iconified window is only restored; otherwise toFront runs on a later FX pulse, and
        // never on macOS.
        if (stage.isIconified()) {
            stage.setIconified(false);
        } else if (!License.isMacOS()) {
            Platform.runLater(() -> stage.toFront());
        }
    }

    protected void openFileLater() {
        Platform.runLater(() -> {
            try {
                String file;
                if (macOpeningFile != null) {
                    file = macOpeningFile.getAbsolutePath();
                    macOpeningFile = null;
                } else {
                    List<String> args = getParameters().getRaw();
                    file = getFileFromArgs(args);
                }

                if (file == null) {
                    // The flag is cleared before the temp file is opened; unless something sets it
                    // back to true during this run, the next launch takes the else branch and
                    // starts a new file instead.
                    if (Config.instance.isLastRunSuccessful()) {
                        Config.instance.setLastRunSuccessful(false);
                        MainPanel.instance.openTempFile();

                        MainPanel.instance.startSaveTempFileThread();
                    } else {
                        // In this path computing is switched on before the first recompute.
                        MainPanel.instance.newFile(true);
                        ComputeThread.setEnabled(true);
                        MainPanel.instance.recompute();
                    }
                } else {
                    MainPanel.instance.openFile(new File(file));
                }
            } catch (Exception e) {
                Util.reportError(e);
                MainPanel.instance.newFile(true);
                MainPanel.instance.recompute();
            }
        });

    }

    protected void windowActivated() {
        // The prompt appears only when the stored value is nonzero and below 10.6; storing 10.6
        // right after means a later check against the same Config skips it.
        if (Config.instance.getTrialVersion() != 0 && Config.instance.getTrialVersion() < 10.6f) {
            if (ButtonType.YES
                    == Util.showAlertAndWaitFx(Alert.AlertType.CONFIRMATION,
                    "Congratulations! A new feature has been added!\nWould you like to read more about it?",
                    ButtonType.YES, ButtonType.NO)
            ) {
                instance.openURL(License.NEW_URL);
            }
        }
        Config.instance.setTrialVersion(10.6f);

        // Uncaught exceptions from any thread are wrapped in a RuntimeException and passed to
        // Util.reportError.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> Util.reportError(new RuntimeException(e)));
    }

    /**
     * The URL is passed to the platform host services, which open it with the system's default
     * handler.
     */
    public void openURL(String url) {
        Log.info("Opening URL: " + url);
        getHostServices().showDocument(url);
    }

}
