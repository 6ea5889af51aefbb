/*
 * Defines constants whose lowercase names are the strings stored in feature lists, matched back
 * case-insensitively.
 */
package in.torvenor.licenser.license.esign;

public enum  EsignFeature {
    ESIGN,
    DOC_SIGNER;

    @Override
    public String toString() {
        return name().toLowerCase();
    }

    public static EsignFeature valueOfIgnoreCase(String value) {
        return valueOf(value.toUpperCase());
    }
}
