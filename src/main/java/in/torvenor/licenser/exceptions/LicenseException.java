/*
 * Unchecked exception that carries a LicenseExceptionErrors code beside its message, so callers
 * can branch on getErrorCode. Constructors given only a code take their text from that code's
 * getMessage.
 */
package in.torvenor.licenser.exceptions;

/**
 * This is custom Exception class for Licenser.
 */
public class LicenseException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	
	private LicenseExceptionErrors errorCode;
	private String message;
	
	public LicenseException(String message, LicenseExceptionErrors errorCode) {
		super(message);
		this.errorCode = errorCode;
		this.message = message;
	}
	
	public LicenseException(LicenseExceptionErrors errorCode) {
		super(errorCode.getMessage());
		this.errorCode = errorCode;
		this.message = errorCode.getMessage();
	}
	
	public LicenseException(LicenseExceptionErrors errorCode, Throwable cause) {
		super(errorCode.getMessage(), cause);
		this.errorCode = errorCode;
		this.message = errorCode.getMessage();
	}
	
	public LicenseException(String message, Throwable cause, LicenseExceptionErrors errorCode) {
		super(message, cause);
		this.errorCode = errorCode;
		this.message = message;
	}
	
	/**
	 * With only a cause, the code falls back to SYSTEM_ERROR and the Throwable message is the
	 * empty string. The private message field is not assigned on this path.
	 */
	public LicenseException(Throwable cause) {
		super("",cause);
		this.errorCode = LicenseExceptionErrors.SYSTEM_ERROR;
	}
	
	public LicenseExceptionErrors getErrorCode() {
		return errorCode;
	}
}
