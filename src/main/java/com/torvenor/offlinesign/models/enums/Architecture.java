/*
 * Names 64-bit and 32-bit architectures; toString gives the lower-case constant name, and
 * valueOfIgnoreCase maps any casing back.
 */
package com.torvenor.offlinesign.models.enums;

public enum Architecture {

    BIT_64,
    BIT_32;

    @Override
    public String toString() {
        return name().toLowerCase();
    }

    public static Architecture valueOfIgnoreCase(String value) {
        return Architecture.valueOf(value.toUpperCase());
    }
}
