package com.torvenor.offlinesign.http.request;

import com.torvenor.offlinesign.models.InitResponse;

/**
 * Input for signing a hash: the Base64 of a SHA-256 digest and the certificate details.
 */
public class SignHashRequest {

    String hash;

    InitResponse certificateDetails;

    public String getHash() {
        return hash;
    }

    public InitResponse getCertificateDetails() {
        return certificateDetails;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setCertificateDetails(InitResponse certificateDetails) {
        this.certificateDetails = certificateDetails;
    }
}
