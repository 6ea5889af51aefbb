/*
 * Names two Java security providers; toString gives "sunmscapi" or "sunpkcs11", and
 * valueOfIgnoreCase accepts any casing but throws NullPointerException on null.
 */
package com.torvenor.offlinesign.models.enums;

public enum SecurityProvider {

    SUNMSCAPI,
    SUNPKCS11;

    @Override
    public String toString() {
        return name().toLowerCase();
    }
    public static SecurityProvider valueOfIgnoreCase(String value) {
        return SecurityProvider.valueOf(value.toUpperCase());
    }
}
