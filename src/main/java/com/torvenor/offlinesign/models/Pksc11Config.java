/*
 * Holds a provider name and a library path, both starting as empty strings rather than null and
 * changed only through the setters.
 */
package com.torvenor.offlinesign.models;

public class Pksc11Config {
    String providerName = "";
    String libraryPath = "";

    public String getProviderName() {
        return providerName;
    }

    public String getLibraryPath() {
        return libraryPath;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public void setLibraryPath(String libraryPath) {
        this.libraryPath = libraryPath;
    }
}
