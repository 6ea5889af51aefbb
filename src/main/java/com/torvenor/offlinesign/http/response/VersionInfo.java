/*
 * Carries the client, sign-data and sign-hash version numbers, each copied from VersionConstants
 * when the object is built; the setters can replace them.
 */
package com.torvenor.offlinesign.http.response;

import com.torvenor.offlinesign.constants.VersionConstants;

/**
 * These are primitive floats, so they never read as null.
 */
public class VersionInfo {
    /**
     * Values are taken at construction, so each instance keeps the numbers it started with until a
     * setter changes them.
     */
    float clientVersion = VersionConstants.CLIENT_VERSION;
    float signDataVersion = VersionConstants.SIGN_DATA_VERSION;
    float signHashVersion = VersionConstants.SIGN_HASH_VERSION;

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
