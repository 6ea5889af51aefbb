package com.torvenor.offlinesign.constants;

/**
 * Versions are floats, so 1.10 equals 1.1 and compares below 1.7. A minor number past 9 cannot be
 * told apart.
 */
public class VersionConstants {
	/**
	 * Smart client version
	 */
	public static final float CLIENT_VERSION = 1.7f;
	
	/**
	 * Sign hash version
	 */
	public static final float SIGN_HASH_VERSION =  1.2f;
	
	/**
	 * Sign data version
	 */
	public static final float SIGN_DATA_VERSION =  1.2f;

}
