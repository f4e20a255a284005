/*
 * Fills the static product name, file extension, store ID and link fields of the license base
 * class. On an operating system that is neither Windows nor macOS, the store ID is left unchanged.
 */
package soltevan.grapher.util;

import soltevan.calculator.util.License;

public class LicenseGC3 extends License
{
	public static void init()
    {
		productName = "Graphing Calculator 3D";
    	fileExtension = "gc3";
    	if( isWinOS() )
    		storeID = "WINDOWS_STORE_ID";
    	else if( isMacOS() )
    		storeID = "MAC_APP_STORE_ID";
		CONTACT_URL = "https://www.vendor.example/contact.htm";
		PRODUCT_URL = "https://www.vendor.example/graphing-calculator/";
		HELP_URL = "https://www.vendor.example/graphing-calculator/help.htm";
		NEW_URL = "https://www.vendor.example/graphing-calculator/new.htm";
		FORUM_URL = "https://forum.vendor.example/";
	}
}
