package com.torvenor.offlinesign.models;

/**
 * A signing certificate found on the token, as offered in the certificate choice.
 */
public class CertInfo {

    String alias;

    String name;

    String date;

    public String getAlias() {
        return alias;
    }

    public String getName() {
        return name;
    }

    public String getDate() {
        return date;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
