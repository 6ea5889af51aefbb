/*
 * Lists each licensing failure with a numeric code from 1001 to 1010 and a user-facing message.
 * LicenseException copies getMessage into its own message when it is built from a code.
 */
package in.torvenor.licenser.exceptions;

/**
 * This enum contains all the exceptions that are used in the system.
 */
public enum LicenseExceptionErrors {

	INVALID_LICENSE(1001, "Invalid or corrupted license. Please contact support@vendor.example"),
	EXPIRED_LICENSE(1002, "License has been expired. Please contact support@vendor.example"),
	LICENSE_NOT_FOUND(1003, "No license found"),
	NULL_LICENSE(1004, "License cannot be null"),
	SYSTEM_ERROR(1005, "System error has occured"),
	NO_LICENSE_SIGNATURE(1006, "No signature found for license"),
	INVALID_PUBLIC_KEY(1007, "Invalid public key"),
	NO_PUBLIC_KEY(1008, "No public key found"),
	FAILED_TO_WRITE_LICENSE(1009, "Failed to write license"),
	FAILED_TO_READ_LICENSE(1010, "Failed to read license");
	
	private String message;
	private int errorCode;
	
	private LicenseExceptionErrors(int errorCode, String message) {
		this.message = message;
		this.errorCode = errorCode;
	}
	
	public String getMessage() {
		return message;
	}
	
	public int getErrorCode() {
		return errorCode;	
	}
	
	/**
	 * Each enum constant is one shared instance, so a change made here affects every later use of
	 * that constant in the running JVM.
	 */
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

}
