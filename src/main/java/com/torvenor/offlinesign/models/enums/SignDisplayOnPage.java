/*
 * Lists the FIRST, LAST, ALL and CUSTOM page choices used by displayOnPage in SignPdfRequest, with
 * lower-case toString and case-insensitive lookup that throws on unknown names.
 */
package com.torvenor.offlinesign.models.enums;

public enum SignDisplayOnPage {
    FIRST,
    LAST,
    ALL,
    CUSTOM;

    @Override
    public String toString() {
        return name().toLowerCase();
    }
    public static SignDisplayOnPage valueOfIgnoreCase(String value) {
        return SignDisplayOnPage.valueOf(value.toUpperCase());
    }
}
