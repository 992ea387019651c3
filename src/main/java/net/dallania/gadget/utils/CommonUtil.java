package net.dallania.gadget.utils;

/**
 * Class for common utility functions used through the app
 */
public class CommonUtil {

	public static String formatPhoneNumber(String pnumber){
		// pnumber needs at least 10 characters, or substring throws; characters past the tenth are
		// dropped. For example, "5551234567" gives "555- 123-4567".
		String pno1 = pnumber.substring(0, 3);
		String pno2= pnumber.substring(3,6);
		String pno3= pnumber.substring(6,10);
		return pno1 + "- " + pno2 + "-" + pno3;
	}
}
