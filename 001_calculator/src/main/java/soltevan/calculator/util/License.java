/*
 * Holds the program's static identity and platform state. A subclass's init fills the protected
 * name, extension and store fields and the public link fields, and the static queries here read
 * them. Until that init runs, those fields stay null. The operating system is detected once and
 * then cached.
 */
package soltevan.calculator.util;

import soltevan.calculator.MainApplication;

public abstract class License {
	public static final int WINDOWS = 1;
	public static final int MAC = 2;
	public static final int LINUX = 3;
	public static final float version = 10.6F;
	public static final String year = "2025";
	/**
	 * These are null until a subclass's init sets them, so productName(), isSMC() and isGC3()
	 * depend on that call having run first.
	 */
	protected static String productName, fileExtension, storeID;
	public static String PRODUCT_URL, HELP_URL, CONTACT_URL, NEW_URL, FORUM_URL;
	
	public enum Feature {
		COPY_GRAPH, SAVE_GRAPH
	}

	/**
	 * The value -1 means the OS has not been detected yet. getOS replaces it with WINDOWS, MAC or
	 * LINUX on the first call and reuses it afterwards.
	 */
	private static int OS = -1;
	
	public static String productName() {
		return productName;
	}
	
	public static int getOS() {
		if (OS == -1) {
			String osName = System.getProperty("os.name");
			// Any name that starts with neither prefix falls through to LINUX; for example,
			// "FreeBSD" gives LINUX.
			if (osName.trim().startsWith("Windows"))
				OS = WINDOWS;
			else if (osName.trim().startsWith("Mac"))
				OS = MAC;
			else
				OS = LINUX;
		}
		return OS;
	}
	
	public static boolean isMacOS() {
		return getOS() == MAC;
	}
	
	public static boolean isWinOS() {
		return getOS() == WINDOWS;
	}
	
	public static boolean isLinuxOS() {
		return getOS() == LINUX;
	}
	
	public static String fileExtension() {
		return fileExtension;
	}
	
	public static boolean isSMC() {
		return "Smart Math Calculator".equals(productName);
	}
	
	public static boolean isGC3() {
		return "Graphing Calculator 3D".equals(productName);
	}
	
	public static void showReview() {
		// The Windows and Mac URLs embed storeID, which LicenseSMC sets only on those two systems.
		// The Linux URL is fixed and does not use it.
		if (isWinOS())
			MainApplication.instance.openURL("ms-windows-store://review/?ProductId=" + storeID);
		else if (isMacOS())
			MainApplication.instance.openURL("macappstore://userpub.itunes.apple.com/WebObjects/MZUserPublishing.woa/wa/addUserReview?id=" + storeID + "&displayable-kind=30");
		else if (isLinuxOS())
			MainApplication.instance.openURL("snap://grapher");
	}
}
