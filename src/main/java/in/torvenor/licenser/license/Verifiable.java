package in.torvenor.licenser.license;

/**
 * This interface used for verify input in licence.
 */
public interface Verifiable {
	
	/**
	 * Failure may be signalled by throwing. License never returns false.
	 */
	boolean verify();

}
