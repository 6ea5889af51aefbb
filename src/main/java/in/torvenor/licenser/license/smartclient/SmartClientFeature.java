/*
 * Defines constants whose lowercase names are the strings stored in feature lists and parsed back
 * ignoring case.
 */
package in.torvenor.licenser.license.smartclient;

public enum SmartClientFeature {
    SIGN_HASH,
    SIGN_DATA,
    SIGN_PDF;

    @Override
    public String toString() {
        return name().toLowerCase();
    }

    public static SmartClientFeature valueOfIgnoreCase(String value) {
        return valueOf(value.toUpperCase());
    }
}
