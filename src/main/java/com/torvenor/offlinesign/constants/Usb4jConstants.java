/*
 * Holds USB vendor IDs as digit strings, with one constant for each token name.
 */
package com.torvenor.offlinesign.constants;

public class Usb4jConstants {

	public static final String VENDOR_ID_PROXKEY = "5692";
	public static final String VENDOR_ID_SAFENET = "1321";
	public static final String VENDOR_ID_EPASS2003 = "2414";
	public static final String VENDOR_ID_EPASSAUTO = "";
	public static final String VENDOR_ID_HYPE = "11471";

}
