package com.torvenor.offlinesign.helper.installation;

import com.torvenor.offlinesign.errrors.SignException;
import com.torvenor.offlinesign.models.Pksc11Config;
import com.torvenor.offlinesign.models.enums.Architecture;
import com.torvenor.offlinesign.models.enums.OperatingSystem;

/**
 * This interface can be implemented to install the driver of a provider and get its configuration.
 * {@link SafenetInstaller}
 * Provider to specific entity who implements the SMartCard. Implementations are
 * <p>
 * <li> Safenet Provider
 * <li> Watchdata Provider
 */

public interface ProviderInstaller {
    /**
     * Current running directory path
     */
    String CURRENT_DIRECTORY = System.getProperty("user.dir");

    /**
     * This method returns Configuration required by pkcs11 provider
     * {@link Pksc11Config}
     *
     * @param operatingSystem Current Operating System
     * @return A configuration required by pkcs11 provider
     * @throws SignException if the driver installation fails
     */
    Pksc11Config getConfig(OperatingSystem operatingSystem, Architecture architecture) throws SignException;

    /**
     * This method downloads the applicable driver depending on the operating system
     * and launches its installation
     *
     * @param downloadLink - link to download the driver
     * @param operatingSystem Current Operating System
     * @throws SignException -  SignException
     */
    void downlaodAndInstallDriver(String downloadLink, OperatingSystem operatingSystem) throws SignException;


    /**
     * This method checks if driver is already present in the machine
     *
     * @param operatingSystem Current Operating System
     * @return True if driver is installed, Flase if driver is not installed
     */
    boolean isDriverInstalled(OperatingSystem operatingSystem);
}
