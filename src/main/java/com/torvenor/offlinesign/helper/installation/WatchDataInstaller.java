/*
 * Windows-only installer for Watchdata tokens, used through ProviderInstaller. getConfig picks the
 * Windows library folder and download link and checks that the folder exists. If it is missing,
 * getConfig downloads and opens the installer; otherwise it sets
 * InstallationHelper.isDriverInstalled. It then builds a Pksc11Config. The instance field
 * libraryPath is set by getConfig or isDriverInstalled only on Windows, so elsewhere it keeps
 * whatever an earlier call left, which is null on a fresh instance.
 */
package com.torvenor.offlinesign.helper.installation;

import com.torvenor.offlinesign.LoggingService;
import com.torvenor.offlinesign.errrors.SignErrorCodes;
import com.torvenor.offlinesign.errrors.SignException;
import com.torvenor.offlinesign.models.Pksc11Config;
import com.torvenor.offlinesign.models.enums.Architecture;
import com.torvenor.offlinesign.models.enums.OperatingSystem;
import com.torvenor.offlinesign.utils.FileUtil;

import java.awt.Desktop;
import java.io.File;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WatchDataInstaller implements ProviderInstaller {

    public static final String WINDOWS_DRIVER_PATH = "https://files.example/dsc/drivers/watchdata/WD_PROXKey.exe";
    public static final String WINDOWS_LIB_PATH = "C:\\Program Files (x86)\\Watchdata\\WD PROXKey";
    public static final String WINDOWS_LIB_PKSC11_PATH = "C:\\Windows\\System32\\Watchdata\\PROXKey CSP India V1.0\\wdpkcs.dll";
    /**
     * Static and mutable, so one value is shared by every instance; once getConfig runs on Windows
     * it reads "SunMSCAPI" for all later callers.
     */
    public static String providerName = "SunPKCS11-eToken";

    public static String libraryPathPrefix = "name=eToken\nlibrary=";
    private static Logger logger = LoggerFactory.getLogger("SmartClient");
    private static LoggingService loggingService = LoggingService.getInstance();
    private String libraryPath;


    @Override
    public Pksc11Config getConfig(OperatingSystem operatingSystem, Architecture architecture) throws SignException {
        String downloadLink = null;
        if (operatingSystem == OperatingSystem.WINDOWS) {
            libraryPath = WINDOWS_LIB_PATH;
            downloadLink = WINDOWS_DRIVER_PATH;
            providerName = "SunMSCAPI";
        }
        logger.info("FileUtil.isFilePresent(libraryPath " + FileUtil.isFilePresent(libraryPath));
        // Presence is judged by the install folder WINDOWS_LIB_PATH, not by the dll path that ends
        // up in the returned config.
        if (!FileUtil.isFilePresent(libraryPath)) {
            logger.info("Driver not found.Downdloading the driver ");
            loggingService.log("Downloading driver from link " + downloadLink);
            downlaodAndInstallDriver(downloadLink, operatingSystem);
        } else {
            InstallationHelper.isDriverInstalled = true;
        }

        Pksc11Config pksc11Config = new Pksc11Config();
        pksc11Config.setProviderName(providerName);
        // The prefix forms a two-line PKCS#11 config text; on Windows the next step replaces it,
        // giving "name=eToken\nlibrary=C:\Windows\System32\Watchdata\PROXKey CSP India
        // V1.0\wdpkcs.dll".
        pksc11Config.setLibraryPath(libraryPathPrefix + libraryPath);
        // Tests the operating system InstallationHelper detected at class load, not the
        // operatingSystem argument.
        if (InstallationHelper.operatingSystem == OperatingSystem.WINDOWS) {
            pksc11Config.setLibraryPath(libraryPathPrefix + WINDOWS_LIB_PKSC11_PATH);
        }
        return pksc11Config;
    }

    /**
     * This method downloads the Watchdata driver and opens its installer.
     * Only Windows is handled, other operating systems do nothing.
     *
     * @param downloadLink - link to download the driver
     * @throws SignException -  SignException
     */
    @Override
    public void downlaodAndInstallDriver(String downloadLink, OperatingSystem operatingSystem) throws SignException {
        File driverFile = null;
        try {
            // On any other operating system nothing is downloaded and nothing is thrown, so
            // getConfig still goes on to build the config.
            if (operatingSystem == OperatingSystem.WINDOWS) {
                String driverFilePath = InstallationHelper.WINDOWS_DOWNLOAD_PATH + "driver_watchdata.exe";
                driverFile = new File(driverFilePath);
                FileUtils.copyURLToFile(new URL(downloadLink), driverFile);
                loggingService.log("Opening installer");
                Desktop desktop = Desktop.getDesktop();
                // Desktop.open hands the file to its default handler and returns without waiting
                // for the installer to finish.
                desktop.open(new File(driverFilePath));
            }
        } catch (Exception e) {
            // Download, URL or launch errors all set the shared failure flag, which
            // InstallationHelper.resetStatus clears, and surface as DRIVER_INSTALL_FAILED.
            e.printStackTrace();
            InstallationHelper.isDriverInstallationFailed = true;
            throw new SignException(SignErrorCodes.DRIVER_INSTALL_FAILED);
        }
    }

    /**
     * This method checks if driver is already present in the machine
     *
     * @param operatingSystem Current Operating System
     * @return True if driver is installed, Flase if driver is not installed
     */

    @Override
    public boolean isDriverInstalled(OperatingSystem operatingSystem) {
        try {
            if (operatingSystem == OperatingSystem.WINDOWS) {
                libraryPath = WINDOWS_LIB_PATH;
            }

            // The null check covers a non-Windows call on an instance where no path was ever set.
            if (libraryPath == null || !FileUtil.isFilePresent(libraryPath)) {
                return false;
            }
            return true;
        } catch (Exception e) {
            logger.error("Error while fetching if driver is installed");
            e.printStackTrace();
            return false;
        }
    }
}
