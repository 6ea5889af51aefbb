/*
 * Lists four token provider names; valueOfIgnoreCase upper-cases its input, so "safenet" gives
 * SAFENET, while an unknown name throws IllegalArgumentException.
 */
package com.torvenor.offlinesign.models.enums;

public enum Provider {

    WATCHDATA,
    SAFENET,
    BIT4ID,
    EPASS2003;

    @Override
    public String toString() {
        return name().toLowerCase();
    }

    public static Provider valueOfIgnoreCase(String value) {
        return Provider.valueOf(value.toUpperCase());
    }
}
