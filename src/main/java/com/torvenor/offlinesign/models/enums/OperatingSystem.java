/*
 * Lists MAC, WINDOWS and LINUX; toString yields the lower-case name, such as "windows", and
 * valueOfIgnoreCase upper-cases its input before matching.
 */
package com.torvenor.offlinesign.models.enums;

public enum OperatingSystem {

    MAC,
    WINDOWS,
    LINUX;

    @Override
    public String toString() {
        return name().toLowerCase();
    }
    public static OperatingSystem valueOfIgnoreCase(String value) {
        return OperatingSystem.valueOf(value.toUpperCase());
    }

}
