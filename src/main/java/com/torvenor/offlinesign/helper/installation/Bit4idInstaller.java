/*
 * Supplies the token configuration for one token family and downloads and launches a driver
 * installer when the driver folder is absent. Only Windows sets a folder, a download address and
 * the MSCAPI provider name. When the global operating system is Windows, the returned config
 * points at a fixed PKCS11 library file. libraryPath is instance state that getConfig and
 * isDriverInstalled both set and read.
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

public class Bit4idInstaller implements ProviderInstaller {
	public static final String WINDOWS_DRIVER_PATH = "https://drive.google.com/uc?export=download&id=0B5-6m3TqJX_6ZTZFWVJnMVk1Z2s";
	public static final String WINDOWS_LIB_PATH = "C:\\Program Files (x86)\\Bit4Id";
	public static final String WINDOWS_LIB_PKSC11_PATH = "C:\\Windows\\System32\\bit4opki.dll";

	/**
	 * Static, and getConfig overwrites it with SunMSCAPI on Windows, so every later caller sees
	 * the change.
	 */
	public static String providerName = "SunPKCS11-eToken";

	/**
	 * Start of a SunPKCS11-style config: a name line, then a library line that the path is
	 * appended to.
	 */
	public static String libraryPathPrefix = "name=eToken\nlibrary=";

	private static Logger logger = LoggerFactory.getLogger(Bit4idInstaller.class);
	private static LoggingService loggingService = LoggingService.getInstance();

	private String libraryPath;

	@Override
	public Pksc11Config getConfig(OperatingSystem os, Architecture architecture) throws SignException {
		// Stays null off Windows. libraryPath then keeps the value an earlier call left, which is
		// null on a new instance.
		String downloadLink = null;

		// On Windows the token is accessed through MSCAPI
		if (os == OperatingSystem.WINDOWS) {
			libraryPath = WINDOWS_LIB_PATH;
			downloadLink = WINDOWS_DRIVER_PATH;
			providerName = "SunMSCAPI";
		}

		logger.info("FileUtil.isFilePresent(libraryPath " + FileUtil.isFilePresent(libraryPath));
		if (!FileUtil.isFilePresent(libraryPath)) {
			logger.info("Driver not found.Downdloading the driver ");
			downlaodAndInstallDriver(downloadLink, os);
		} else {
			// Sets the global installed flag. The download path sets the failure flag instead, and
			// only on error.
			InstallationHelper.isDriverInstalled = true;
		}

		Pksc11Config pksc11Config = new Pksc11Config();
		pksc11Config.setProviderName(providerName);
		pksc11Config.setLibraryPath(libraryPathPrefix + libraryPath);

		// Uses the global operating system, not the os argument. The library path is replaced with
		// the System32 DLL location.
		if (InstallationHelper.operatingSystem == OperatingSystem.WINDOWS) {
			pksc11Config.setLibraryPath(libraryPathPrefix + Bit4idInstaller.WINDOWS_LIB_PKSC11_PATH);
		}

		logger.info("Configuring library path to " + pksc11Config.getLibraryPath());

		return pksc11Config;
	}

	/**
	 * Only Windows downloads: the file is saved under the installer download folder and opened
	 * with the desktop's default handler. Any other os does nothing. A failure sets the global
	 * failure flag and becomes a DRIVER_INSTALL_FAILED SignException.
	 */
	@Override
	public void downlaodAndInstallDriver(String downloadLink, OperatingSystem os) throws SignException {

		File driverFile = null;
		try {

			if (os == OperatingSystem.WINDOWS) {
				String driverFilePath = InstallationHelper.WINDOWS_DOWNLOAD_PATH + "driver_watchdata.exe";
				driverFile = new File(driverFilePath);
				FileUtils.copyURLToFile(new URL(downloadLink), driverFile);

				loggingService.log("Opening installer");
				Desktop desktop = Desktop.getDesktop();
				desktop.open(new File(driverFilePath));
			}

		} catch (Exception e) {
			e.printStackTrace();
			InstallationHelper.isDriverInstallationFailed = true;
			throw new SignException(SignErrorCodes.DRIVER_INSTALL_FAILED);
		}

	}

	/**
	 * True only when libraryPath is non-null and present. Off Windows it relies on the value left
	 * by an earlier call, so a new instance reports false. Exceptions are logged and give false.
	 */
	@Override
	public boolean isDriverInstalled(OperatingSystem os) {

		try {
			if (os == OperatingSystem.WINDOWS) {
				libraryPath = WINDOWS_LIB_PATH;
			}

			boolean isDriverInstalled = false;
			if (libraryPath != null && FileUtil.isFilePresent(libraryPath)) {
				isDriverInstalled = true;
			}

			return isDriverInstalled;

		} catch (Exception e) {
			logger.error("Error while fetching if driver is installed");
			e.printStackTrace();
		}

		return false;
	}

}
