/*
 * Describes a certificate: a status flag, a name, expiry date, serial number and provider as
 * strings, and a CertificateChecks object. The fields are public and also have getters and
 * setters.
 */
package com.torvenor.offlinesign.models;

public class InitResponse {
    public boolean status = false;
    /**
     * These four strings are null until set, and the expiry date is kept as text, not parsed.
     */
    public String name;
    public String expiryDate;
    public String serialNumber;
    public String provider;
    /**
     * Each InitResponse builds its own CertificateChecks, so getCertificateChecks returns non-null
     * until setCertificateChecks(null) replaces it.
     */
    public CertificateChecks certificateChecks = new CertificateChecks();

    public boolean isStatus() {
        return status;
    }

    public String getName() {
        return name;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getProvider() {
        return provider;
    }

    public CertificateChecks getCertificateChecks() {
        return certificateChecks;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public void setCertificateChecks(CertificateChecks certificateChecks) {
        this.certificateChecks = certificateChecks;
    }
}
