package com.torvenor.offlinesign.http.response;

/**
 * These are primitive floats, so they never read as null. The defaults 1.7 and 1.2 repeat the
 * literals in StatusResponse.
 */
public class VersionInfo {
    float clientVersion = 1.7F;
    float signDataVersion = 1.2F;
    float signHashVersion = 1.2F;

    public float getClientVersion() {
        return clientVersion;
    }

    public float getSignDataVersion() {
        return signDataVersion;
    }

    public float getSignHashVersion() {
        return signHashVersion;
    }

    public void setClientVersion(float clientVersion) {
        this.clientVersion = clientVersion;
    }

    public void setSignDataVersion(float signDataVersion) {
        this.signDataVersion = signDataVersion;
    }

    public void setSignHashVersion(float signHashVersion) {
        this.signHashVersion = signHashVersion;
    }
}
