package in.torvenor.licenser.enums;

/**
 * This class is used to enumerate different types of the licenses.
 */
public enum LicenseType {

	STANDARD; // User them to represent different licenses.
	
	@Override
	public String toString() {
		// Lower-case name, e.g. STANDARD gives "standard".
		return name().toLowerCase();
	}
	
	public static LicenseType valueOfIgnoreCase(String value) {
		// Any case is accepted, e.g. "Standard". A null value throws NullPointerException.
		return valueOf(value.toUpperCase());
	}
}
