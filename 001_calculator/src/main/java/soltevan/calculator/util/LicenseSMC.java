/*
 * Configures License for the Smart Math Calculator product. It sets the shared name, file
 * extension, store ID and link fields, so it must run before code that reads them, such as
 * Log.init.
 */
package soltevan.calculator.util;

public class LicenseSMC extends License {

	public static void init() {
		productName = "Smart Math Calculator";
		fileExtension = "smc";
		
		// On Linux neither branch matches, so storeID stays null there.
		if (isWinOS())
			storeID = "WINDOWS_STORE_ID";
		else if (isMacOS())
			storeID = "MAC_APP_STORE_ID";
		
		CONTACT_URL = "https://www.calcvendor.example/contact.htm";
		PRODUCT_URL = "https://www.calcvendor.example/math-calculator/";
		HELP_URL = "https://www.calcvendor.example/math-calculator/help.htm";
		NEW_URL = "https://www.calcvendor.example/math-calculator/new.htm";
		FORUM_URL = "https://forum.calcvendor.example/";
	}
}
