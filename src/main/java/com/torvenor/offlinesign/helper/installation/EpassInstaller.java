/*
 * Finds or installs the driver for one token family on macOS, Windows and Linux, and builds the
 * provider config that points at its PKCS11 library. getConfig picks a library path and download
 * address per system and downloads and runs the installer when the library is missing. It then
 * returns the provider name and library path. isDriverInstalled repeats the same path choice
 * without downloading. The Windows folder is chosen once, when the class loads.
 */
package com.torvenor.offlinesign.helper.installation;

import com.torvenor.offlinesign.LoggingService;
import com.torvenor.offlinesign.errrors.SignErrorCodes;
import com.torvenor.offlinesign.errrors.SignException;
import com.torvenor.offlinesign.models.Pksc11Config;
import com.torvenor.offlinesign.models.enums.Architecture;
import com.torvenor.offlinesign.models.enums.OperatingSystem;
import com.torvenor.offlinesign.models.enums.SecurityProvider;
import com.torvenor.offlinesign.utils.FileUtil;

import java.awt.Desktop;
import java.io.File;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EpassInstaller implements ProviderInstaller {
	public static final String MAC_DRIVER_PATH = "https://drivers.example/dsc/drivers/hype/HYP2003_Mac_20230411.dmg";
	public static final String WINDOWS_DRIVER_PATH = "https://drivers.example/dsc/drivers/hype/HyperPKI_HYP2003_Setup.exe";
	public static final String LINUX_32_BIT_DRIVER_PATH = "https://drivers.example/dsc/drivers/epass/ePass2003-Linux-i386.zip";
	public static final String LINUX_64_BIT_DRIVER_PATH = "https://drivers.example/dsc/drivers/epass/ePass2003-64bit.zip";

	public static final String MAC_LIB_PATH = "/usr/local/lib/libcastle_v2.1.0.0.dylib";
	/**
	 * Evaluated once at class initialisation from the processor architecture, so it is fixed for
	 * the life of the JVM.
	 */
	public static final String WINDOWS_LIB_PATH = getWindowsLibPath();
	public static final String WINDOWS_PKSC11LIB_PATH = "C:\\Windows\\System32\\eps2003csp11v2.dll";
	public static final String LINUX_PATH_SUFFIX = "redist/libcastle.so.1.0.0";
	public static final String LINUX_CONFIG_FILE = "config/config.sh";

	/**
	 * Static. getConfig changes it to SunMSCAPI when InstallationHelper reports that provider, and
	 * the change persists for all later calls.
	 */
	public static String providerName = "SunPKCS11-eToken";
	public static String libraryPathPrefix = "name=eToken\nlibrary=";

	private static Logger logger = LoggerFactory.getLogger("SmartClient");
	private static LoggingService loggingService = LoggingService.getInstance();

	private String libraryPath;

	@Override
	public Pksc11Config getConfig(OperatingSystem os, Architecture architecture) throws SignException {
		String downloadLink;

		if (os == OperatingSystem.MAC) {
			libraryPath = MAC_LIB_PATH;
			downloadLink = MAC_DRIVER_PATH;
		} else if (os == OperatingSystem.WINDOWS) {
			libraryPath = WINDOWS_LIB_PATH;
			downloadLink = WINDOWS_DRIVER_PATH;

			if (InstallationHelper.getSupportedProvider() == SecurityProvider.SUNMSCAPI) {
				providerName = "SunMSCAPI";
			}
		} else {
			// Any system other than macOS and Windows takes the Linux layout. For example, the
			// library becomes CURRENT_DIRECTORY + "/linuxdriver/redist/libcastle.so.1.0.0".
			libraryPath = CURRENT_DIRECTORY + "/linuxdriver/" + LINUX_PATH_SUFFIX;
			// Any architecture other than BIT_64 gets the 32-bit archive.
			downloadLink = architecture == Architecture.BIT_64 ? LINUX_64_BIT_DRIVER_PATH : LINUX_32_BIT_DRIVER_PATH;
		}

		logger.info("is Library file present ? " + FileUtil.isFilePresent(libraryPath));
		if (!FileUtil.isFilePresent(libraryPath)) {
			logger.info("Driver not found. Downdloading the driver ");
			loggingService.log("Downloading driver from link " + downloadLink);
			downlaodAndInstallDriver(downloadLink, os);
		} else {
			// Only this branch sets the global installed flag. A download leaves it unchanged.
			InstallationHelper.isDriverInstalled = true;
		}

		Pksc11Config pksc11Config = new Pksc11Config();
		pksc11Config.setProviderName(providerName);
		pksc11Config.setLibraryPath(libraryPathPrefix + libraryPath);

		// The global operating system decides this, not the os argument. On Windows the config
		// points at the System32 PKCS11 DLL rather than the install folder checked above.
		if (InstallationHelper.operatingSystem == OperatingSystem.WINDOWS) {
			pksc11Config.setLibraryPath(libraryPathPrefix + WINDOWS_PKSC11LIB_PATH);
		}

		return pksc11Config;
	}

	/**
	 * Each branch saves the download to a fixed file and then runs it. macOS opens the disk image
	 * with /usr/bin/open, Windows opens the installer through the desktop, and Linux unpacks the
	 * archive and runs a setup script. Any failure sets the global failure flag and is rethrown as
	 * DRIVER_INSTALL_FAILED.
	 */
	@Override
	public void downlaodAndInstallDriver(String downloadLink, OperatingSystem os) throws SignException {
		File driverFile;
		try {
			if (os == OperatingSystem.MAC) {

				String driverFilePath = InstallationHelper.MAC_DOWNLOAD_PATH + "/driver_epass.dmg";
				driverFile = new File(driverFilePath);
				// This is logged before the download starts.
				loggingService.log("Driver downloaded at " + driverFilePath);

				FileUtils.copyURLToFile(new URL(downloadLink), driverFile);
				Runtime.getRuntime().exec(new String[] { "/usr/bin/open", driverFilePath });

			} else if (os == OperatingSystem.WINDOWS) {
				String driverFilePath = InstallationHelper.WINDOWS_DOWNLOAD_PATH + "driver_epass.exe";
				driverFile = new File(driverFilePath);
				FileUtils.copyURLToFile(new URL(downloadLink), driverFile);

				loggingService.log("Opening installer");
				Desktop desktop = Desktop.getDesktop();
				desktop.open(new File(driverFilePath));
			} else {
				String driverFilePath = CURRENT_DIRECTORY + "/driver.zip";
				driverFile = new File(driverFilePath);

				FileUtils.copyURLToFile(new URL(downloadLink), driverFile);
				// The archive unpacks into CURRENT_DIRECTORY. It must create the linuxdriver
				// folder that both the script path below and the Linux library path rely on.
				FileUtil.unzip(driverFilePath, CURRENT_DIRECTORY);

				String cofigFilePath = CURRENT_DIRECTORY + "/linuxdriver/" + LINUX_CONFIG_FILE;
				FileUtil.executeShellScript(cofigFilePath);
			}

		} catch (Exception e) {
			e.printStackTrace();
			InstallationHelper.isDriverInstallationFailed = true;
			throw new SignException(SignErrorCodes.DRIVER_INSTALL_FAILED);
		}

	}

	@Override
	public boolean isDriverInstalled(OperatingSystem os) {
		try {
			boolean isDriverInstalled = false;

			// A null os makes the switch throw NullPointerException, which the catch below turns
			// into false.
			switch (os) {
			case MAC:
				libraryPath = MAC_LIB_PATH;
				break;

			case WINDOWS:
				libraryPath = WINDOWS_LIB_PATH;
				break;

			default:
				libraryPath = CURRENT_DIRECTORY + "/linuxdriver/" + LINUX_PATH_SUFFIX;
				break;
			}
			if (!FileUtil.isFilePresent(libraryPath)) {
				isDriverInstalled = false;
			} else
				isDriverInstalled = true;

			return isDriverInstalled;

		} catch (Exception e) {
			logger.error("Error while fetching if driver is installed");
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * 64-bit Windows maps to the Program Files (x86) folder, and any other result maps to Program
	 * Files.
	 */
	private static String getWindowsLibPath() {
		return InstallationHelper.getWindowsProcessorArchitecture() == Architecture.BIT_64
				? "C:\\Program Files (x86)\\HyperPKI\\HyperPKI_HYP2003"
				: "C:\\Program Files\\HyperPKI\\HyperPKI_HYP2003";
	}
}
