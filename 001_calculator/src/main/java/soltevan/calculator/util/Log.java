/*
 * Sends messages through the JDK global logger and adds a file handler that writes Events.log in
 * the app data directory. init also logs a title line and details about the runtime environment.
 * getLogString reads that file back whole.
 */
package soltevan.calculator.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javafx.application.ConditionalFeature;
import javafx.application.Platform;

public class Log {
	
	public static void initFormat() {
		// Uses the SimpleFormatter argument order: 5 is the message and 6 is any throwable. Each
		// record therefore prints as its text plus any stack trace and a newline, with no date or
		// level. It is set here so that it is in place before init creates its formatter.
		System.setProperty("java.util.logging.SimpleFormatter.format", "%5$s%6$s%n");
	}
	
	public static void init() {
        try {
            FileHandler file = new FileHandler(getFile());
            file.setFormatter(new SimpleFormatter());
            Logger.getGlobal().addHandler(file);
            info("Redirecting System.out to " + getFile());
        } catch (Exception e) {
        	// If the handler cannot be opened, the failure is logged to the existing handlers and
        	// init continues with the title and property dump.
        	Log.exception(e);
        }
        
        // For example, this gives "Smart Math Calculator 10.6 [AppStore]" when Util.APPSTORE is
        // set. If LicenseSMC.init has not run yet, the name part reads "null".
        String title = License.productName() + " " + License.version;
        if (Util.APPSTORE)
        	title += " [AppStore]";
        Log.info(title);
        
        printJavaProperties();
	}
	
	private static String getFile() {
		return Util.getAppDataDir() + "Events.log";
	}
	
	public static void info(String msg) {
		Logger.getGlobal().info(msg);
	}
	
	public static void exception(Throwable e) {
		Logger.getGlobal().log(Level.WARNING, "", e);
	}
	
	private static void logProperty(String key) {
		Log.info(key + " = " + System.getProperty(key));
	}
	
	private static void logEnv(String name) {
		Log.info(name + " = " + System.getenv(name));
	}
		
	private static void printJavaProperties() {
		Log.info("---Java Properties--------------------------------");
        logProperty("os.name");
        logProperty("os.version");
        logProperty("os.arch");
        logProperty("java.version");
        logProperty("javafx.runtime.version");
        logProperty("java.vendor");
        logProperty("user.language");
        logProperty("user.dir");
        logProperty("user.home");
        logProperty("java.home");
		if (License.isLinuxOS()) {
			logEnv("SNAP_NAME");
			logEnv("SNAP_USER_COMMON");
		}
        Log.info("---Javafx Properties------------------------------");
		for (ConditionalFeature f : ConditionalFeature.values()) {
			// This is the expected support for each feature, so that only surprises are logged. If
			// WEB turns out to be supported, false differs from true and "WEB = true" is logged.
			Boolean expected = switch (f) {
				case GRAPHICS, CONTROLS, SWING, FXML, EFFECT, SHAPE_CLIP, INPUT_METHOD, TRANSPARENT_WINDOW, INPUT_POINTER -> true;
				case MEDIA, WEB, SWT, UNIFIED_WINDOW, TWO_LEVEL_FOCUS, VIRTUAL_KEYBOARD, INPUT_TOUCH, INPUT_MULTITOUCH -> false;
				default -> null;	// let us know when this list doesn't contain a new value
			};
			// The null check must come first. Comparing a null Boolean with the boolean result
			// would unbox it and throw.
			if (expected == null || expected != Platform.isSupported(f))
				Log.info(f + " = " + Platform.isSupported(f));
		}
        Log.info("--------------------------------------------------");
	}
	
	public static String getLogString() {
		try {
			// Reads the whole file using the default charset. A read failure is rethrown as an
			// unchecked RuntimeException.
			return new String(Files.readAllBytes(Path.of(getFile())));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
