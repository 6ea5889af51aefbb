/*
 * Reports the signer's state: a fixed health string, the client, sign-hash and sign-data version
 * numbers copied from VersionConstants, flags for token, driver and signability, the OS, token
 * type, Java version, bit architecture, the supported security provider, and certificate details
 * as an InitResponse. Defaults are set at construction, and every field can be overwritten through
 * its setter.
 */
package com.torvenor.offlinesign.http.response;

import com.torvenor.offlinesign.constants.VersionConstants;
import com.torvenor.offlinesign.models.InitResponse;
import com.torvenor.offlinesign.models.enums.SecurityProvider;

public class StatusResponse {

    /**
     * Starts as the fixed string "torvenor-signer-ok" and changes only if setHealth is called.
     */
    String health = "torvenor-signer-ok";

    /**
     * Takes VersionConstants.CLIENT_VERSION when the object is built; setVersion can replace it,
     * including with null.
     */
    Float version = VersionConstants.CLIENT_VERSION;

    /**
     * These five primitive flags start false and are read through is-prefixed getters, so an unset
     * flag reads as false rather than null.
     */
    boolean tokenConnected ;
    boolean driverInstalled ;
    boolean driverInstallationInvoked ;
    boolean driverInstallationFailed;
    boolean signable;

    String osType;

    String tokenType;

    /**
     * Null until set; the enum offers SUNMSCAPI and SUNPKCS11, whose toString gives the lower-case
     * name.
     */
    SecurityProvider supportedProvider;

    String javaVersion;

    String bitArchitecture;

    /**
     * Like signDataVersion below, it starts from VersionConstants at construction and, being a
     * boxed Float, can be set to null.
     */
    Float signHashVesion = VersionConstants.SIGN_HASH_VERSION;

    Float signDataVersion = VersionConstants.SIGN_DATA_VERSION;

    /**
     * Certificate details; null until setInfo is called.
     */
    InitResponse info;

    public String getHealth() {
        return health;
    }

    public Float getVersion() {
        return version;
    }

    public boolean isTokenConnected() {
        return tokenConnected;
    }

    public boolean isDriverInstalled() {
        return driverInstalled;
    }

    public boolean isDriverInstallationInvoked() {
        return driverInstallationInvoked;
    }

    public boolean isDriverInstallationFailed() {
        return driverInstallationFailed;
    }

    public boolean isSignable() {
        return signable;
    }

    public String getOsType() {
        return osType;
    }

    public String getTokenType() {
        return tokenType;
    }

    public SecurityProvider getSupportedProvider() {
        return supportedProvider;
    }

    public String getJavaVersion() {
        return javaVersion;
    }

    public String getBitArchitecture() {
        return bitArchitecture;
    }

    public Float getSignHashVesion() {
        return signHashVesion;
    }

    public Float getSignDataVersion() {
        return signDataVersion;
    }

    public InitResponse getInfo() {
        return info;
    }

    public void setHealth(String health) {
        this.health = health;
    }

    public void setVersion(Float version) {
        this.version = version;
    }

    public void setTokenConnected(boolean tokenConnected) {
        this.tokenConnected = tokenConnected;
    }

    public void setDriverInstalled(boolean driverInstalled) {
        this.driverInstalled = driverInstalled;
    }

    public void setDriverInstallationInvoked(boolean driverInstallationInvoked) {
        this.driverInstallationInvoked = driverInstallationInvoked;
    }

    public void setDriverInstallationFailed(boolean driverInstallationFailed) {
        this.driverInstallationFailed = driverInstallationFailed;
    }

    public void setSignable(boolean signable) {
        this.signable = signable;
    }

    public void setOsType(String osType) {
        this.osType = osType;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public void setSupportedProvider(SecurityProvider supportedProvider) {
        this.supportedProvider = supportedProvider;
    }

    public void setJavaVersion(String javaVersion) {
        this.javaVersion = javaVersion;
    }

    public void setBitArchitecture(String bitArchitecture) {
        this.bitArchitecture = bitArchitecture;
    }

    public void setSignHashVesion(Float signHashVesion) {
        this.signHashVesion = signHashVesion;
    }

    public void setSignDataVersion(Float signDataVersion) {
        this.signDataVersion = signDataVersion;
    }

    public void setInfo(InitResponse info) {
        this.info = info;
    }

}
