/*
 * On macOS only, turns on the screen menu bar and registers AWT Desktop handlers. These route
 * files opened through the OS and the About menu item into the JavaFX UI. On other systems init
 * does nothing.
 */
package soltevan.calculator.util;

import java.awt.Desktop;
import java.awt.desktop.OpenFilesEvent;

import javafx.application.Platform;

import soltevan.calculator.MainApplication;
import soltevan.calculator.gui.MainPanel;

public class Mac {

    public static void init() {
        if (!License.isMacOS())
            return;

        System.setProperty("apple.laf.useScreenMenuBar", "true");
        
        Desktop.getDesktop().setOpenFileHandler((OpenFilesEvent e) -> {
        	// Only the first file is kept. If the main panel is not built yet, the file is just
        	// stored in this field.
        	MainApplication.macOpeningFile = e.getFiles().getFirst();
            if (MainPanel.instance != null) {
            	MainPanel.instance.openFile(MainApplication.macOpeningFile);
				Platform.runLater(MainApplication::showAndBringToFrontFx);
			}
        });
       
        // AWT invokes this handler off the FX thread, so the call is posted with runLater. It
        // expects MainPanel.instance to exist by then.
        Desktop.getDesktop().setAboutHandler(e -> Platform.runLater(() -> MainPanel.instance.handleHelpAbout()));
    }
}
