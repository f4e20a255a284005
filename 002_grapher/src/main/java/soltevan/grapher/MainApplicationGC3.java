/*
 * Builds and shows the main window when JavaFX starts the application. It initializes
 * configuration, license, log and graph state, then loads the bundled font and the main panel from
 * FXML and sizes the scene to the screen. Icons, title and a close handler are set on the stage
 * before it is shown. After showing, it closes the splash screen, fixes panel sizes and runs the
 * inherited activation and file-opening steps, and it warns if 3D scenes are unsupported. Any
 * failure during startup is logged, shown to the user and ends the application.
 */
package soltevan.grapher;

import java.awt.SplashScreen;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.application.ConditionalFeature;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.text.Font;
import javafx.stage.Screen;
import javafx.stage.Stage;

import soltevan.calculator.MainApplication;
import soltevan.calculator.gui.DecimalPanel;
import soltevan.calculator.gui.MainPanel;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Log;
import soltevan.calculator.util.Util;
import soltevan.grapher.gui.DrawSetup;
import soltevan.grapher.gui.MainPanelGC3;
import soltevan.grapher.math.Axis3D;
import soltevan.grapher.math.GraphManager;
import soltevan.grapher.util.ConfigGC3;
import soltevan.grapher.util.LicenseGC3;

/**
 * JavaFX application.
 */
public class MainApplicationGC3 extends MainApplication {
    @Override
    public void start(Stage stage) {
        try {
            ConfigGC3.init();
            LicenseGC3.init();
            Log.init();
            GraphManager.init();

            initApp();
            // Font.loadFont, like the Image constructor below, leaves its stream open, so each is closed here.
            try (InputStream font = MainPanel.class.getResourceAsStream("/segmdl2.ttf")) {
                Font.loadFont(font, 16);
            }

            //Main panel
            FXMLLoader loader = new FXMLLoader(MainPanelGC3.class.getResource("/MainPanel.fxml"));
            // The static lock flag is raised only while the FXML loader builds the panel and its
            // controllers, and is lowered again as soon as loading returns.
            MainPanelGC3.lock = true;
            Parent root = loader.load();
            MainPanelGC3.lock = false;

            //Create the application scene
            double width = Screen.getPrimary().getBounds().getWidth();
            double height = Screen.getPrimary().getBounds().getHeight();
            // Each side is 80% of the primary screen, capped at 1600 by 1000: a 1920x1080 screen
            // gives 1536x864, while a 2560x1440 screen hits both caps.
            Scene scene = new Scene(root, Math.min(1600, width * 0.8), Math.min(1000, height * 0.8));
            Util.applyJMetro(scene);

            Platform.setImplicitExit(true);

            //Create the main stage (main window)
            MainApplication.stage = stage;
            stage.setMinWidth(900);
            stage.setMinHeight(600);

            //Application icon
            List<Image> icons = new ArrayList<>();
            for (int i : new int[]{16, 20, 64}) {
                // requireNonNull turns a missing icon resource into an exception, which the outer
                // catch reports before exiting.
                try (InputStream icon = Objects.requireNonNull(MainApplicationGC3.class.getResourceAsStream("/x" + i + ".png"))) {
                    icons.add(new Image(icon));
                }
            }
            stage.getIcons().addAll(icons);

            //Set the stage
            stage.setTitle(License.productName());
            stage.setScene(scene);
            // Window close requests are routed to the main panel's exitFx.
            stage.setOnCloseRequest(e -> MainPanelGC3.instance.exitFx());
            Axis3D.init();
            stage.show();

            //Close the Java splash
            SplashScreen splash = SplashScreen.getSplashScreen();
            if (splash != null) {
                splash.close();
            }

            //Set fixed size after init
            DrawSetup.instance.fixSizeFx();
            DecimalPanel.instance.fixSizeFx();

            windowActivated();

            //Open file later
            openFileLater();

            // The 3D check runs after the window is up and only reports an error; startup
            // continues either way.
            if (!Platform.isSupported(ConditionalFeature.SCENE3D)) {
                Util.reportError("Your computer does not support 3D rendering. Please install or update the latest graphics card drivers, then try again.");
            }
        } catch (Throwable e) {
            // Throwable is caught, so errors as well as exceptions during startup are logged and
            // shown in a dialog that waits for the user, and then the JavaFX platform is ended.
            Log.exception(e);
            Util.reportErrorAndWaitFx(e);
            Platform.exit();
        }
    }
}
