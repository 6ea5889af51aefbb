/*
 * Defines one constant whose lowercase name is the string stored in feature lists and parsed back
 * case-insensitively.
 */
package in.torvenor.licenser.license.ekyc;

public enum EkycFeature {
    EKYC;

    @Override
    public String toString() {
        return name().toLowerCase();
    }

    public static EkycFeature valueOfIgnoreCase(String value) {
        return valueOf(value.toUpperCase());
    }
}
