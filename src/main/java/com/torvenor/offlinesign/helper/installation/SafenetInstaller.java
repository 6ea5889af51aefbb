package com.torvenor.offlinesign.helper.installation;

import com.torvenor.offlinesign.LoggingService;
import com.torvenor.offlinesign.errrors.SignErrorCodes;
import com.torvenor.offlinesign.errrors.SignException;
import com.torvenor.offlinesign.models.Pksc11Config;
import com.torvenor.offlinesign.models.enums.Architecture;
import com.torvenor.offlinesign.models.enums.OperatingSystem;
import com.torvenor.offlinesign.utils.FileUtil;
import com.torvenor.offlinesign.utils.SmartCardUtil;

import java.awt.Desktop;
import java.io.File;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the helper class to install configuration and driver files required for safenet USB
 */
public class SafenetInstaller implements ProviderInstaller {

    /**
     * Driver link for MAC
     */
    public static final String MAC_DRIVER_PATH = "https://files.example/dsc/drivers/safenet/Safenet_Mac_driver.dmg";

    /**
     * Driver link for windows 64 bit
     */
    public static final String WINDOWS_64_BIT_DRIVER_PATH = "https://files.example/dsc/drivers/safenet/SafeNetAuthenticationClient-x64-8.3.msi";

    /**
     * Driver link for windows 32 bit
     */
    public static final String WINDOWS_32_BIT_DRIVER_PATH = "https://files.example/dsc/drivers/safenet/SafeNetAuthenticationClient-x32-8.3.msi";

    /**
     * Driver link for Linux 32 bit
     */
    public static final String LINUX_32_BIT_DRIVER_PATH = "https://files.example/dsc/drivers/safenet/SafenetAuthenticationClient-8.3.34-0_i386.deb";

    /**
     * Driver link for Linux 64 bit
     */
    public static final String LINUX_64_BIT_DRIVER_PATH = "https://files.example/dsc/drivers/safenet/SafenetAuthenticationClient-8.3.34-0_amd64.deb";

    /**
     * .dylib file needed for mac
     */
    public static final String MAC_LIB_PATH = "/usr/local/lib/libeTPkcs11.dylib";

    /**
     * .dll file needed for windows
     */
    public static final String WINDOWS_LIB_PKSC11_PATH = "C:\\Windows\\System32\\eTPKCS11.dll";
    public static final String WINDOWS_LIB_PATH = "C:\\Program Files\\SafeNet\\";


    /**
     * .so file path in Linux
     */
    public static final String LINUX_LIB_PATH = "/usr/lib/libeTPkcs11.so";

    /**
     * Name of the provider
     */
    public static String providerName = "SunPKCS11-eToken";
    public static String libraryPathPrefix = "name=eToken\nlibrary=";
    private static Logger logger = LoggerFactory.getLogger("SmartClient");
    private static LoggingService loggingService = LoggingService.getInstance();

    private String libraryPath;


    @Override
    public Pksc11Config getConfig(OperatingSystem operatingSystem, Architecture architecture) throws SignException {
        String downloadLink;

        if (operatingSystem == OperatingSystem.MAC) {
            libraryPath = MAC_LIB_PATH;
            downloadLink = MAC_DRIVER_PATH;
        } else if (operatingSystem == OperatingSystem.WINDOWS) {
            libraryPath = WINDOWS_LIB_PATH;
            Architecture winArchitecture = InstallationHelper.getWindowsProcessorArchitecture();
            downloadLink = winArchitecture == Architecture.BIT_64 ? WINDOWS_64_BIT_DRIVER_PATH : WINDOWS_32_BIT_DRIVER_PATH;
            providerName = "SunMSCAPI";
        } else {
            libraryPath = LINUX_LIB_PATH;
            downloadLink = architecture == Architecture.BIT_64 ? LINUX_64_BIT_DRIVER_PATH : LINUX_32_BIT_DRIVER_PATH;
        }
        if (!FileUtil.isFilePresent(libraryPath)) {
            loggingService.log("Driver not found.Downdloading the driver ");
            loggingService.log("Downloading driver from link " + downloadLink);
            downlaodAndInstallDriver(downloadLink, operatingSystem);
        } else {
            InstallationHelper.isDriverInstalled = true;
        }

        Pksc11Config pksc11Config = new Pksc11Config();
        pksc11Config.setProviderName(providerName);
        pksc11Config.setLibraryPath(libraryPathPrefix + libraryPath);
        if (InstallationHelper.operatingSystem == OperatingSystem.WINDOWS) {
            pksc11Config.setLibraryPath(libraryPathPrefix + WINDOWS_LIB_PKSC11_PATH);
        }
        return pksc11Config;
    }

    /**
     * This method downloads the applicable driver depending on the operating system
     * If linux, a dedicated Linux driver will be downloaded
     * If Windows, a dedicated Windows driver will be downloaded
     * If Mac, a dedicated Mac dmg will be downloaded
     *
     * @param downloadLink - link to download the driver
     * @throws SignException -  SignException
     */
    @Override
    public void downlaodAndInstallDriver(String downloadLink, OperatingSystem operatingSystem) throws SignException {
        File driverFile;
        try {
            if (operatingSystem == OperatingSystem.MAC) {
                String driverFilePath = InstallationHelper.MAC_DOWNLOAD_PATH + "/driver_safenet.dmg";
                loggingService.log("Driver downloaded at " + driverFilePath);
                driverFile = new File(driverFilePath);
                FileUtils.copyURLToFile(new URL(downloadLink), driverFile);
                Thread.sleep(3000);
                Runtime.getRuntime().exec(new String[]{"/usr/bin/open", driverFilePath});
            } else if (operatingSystem == OperatingSystem.WINDOWS) {
                String driverFilePath = InstallationHelper.WINDOWS_DOWNLOAD_PATH + "driver_safenet.msi";

                driverFile = new File(driverFilePath);
                FileUtils.copyURLToFile(new URL(downloadLink), driverFile);
                loggingService.log("Opening installer");
                Desktop desktop = Desktop.getDesktop();
                desktop.open(new File(driverFilePath));
            } else {
                String driverFilePath = CURRENT_DIRECTORY + "/SafenetLinuxDriver.deb";
                driverFile = new File(driverFilePath);
                FileUtils.copyURLToFile(new URL(downloadLink), driverFile);
                FileUtil.executeCommand("sudo", "dpkg", "-i", driverFilePath);
            }
        } catch (Exception e) {
            e.printStackTrace();
            InstallationHelper.isDriverInstallationFailed = true;
            throw new SignException(SignErrorCodes.DRIVER_INSTALL_FAILED);
        } finally {
            SmartCardUtil.getProviderName();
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
            switch (operatingSystem) {
                case MAC:
                    libraryPath = MAC_LIB_PATH;
                    break;
                case WINDOWS:
                    libraryPath = WINDOWS_LIB_PATH;
                    break;
                default:
                    libraryPath = LINUX_LIB_PATH;
                    break;
            }
            if (!FileUtil.isFilePresent(libraryPath)) {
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
