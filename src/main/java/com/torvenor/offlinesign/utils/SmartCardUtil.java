package com.torvenor.offlinesign.utils;

import com.torvenor.offlinesign.LoggingService;
import com.torvenor.offlinesign.helper.installation.InstallationHelper;
import com.torvenor.offlinesign.models.enums.OperatingSystem;
import com.torvenor.offlinesign.models.enums.Provider;

import org.usb4java.LibUsbException;

public class SmartCardUtil {
	private static LoggingService loggingService = LoggingService.getInstance();

	/**
	 * The provider of the token plugged in, or null when there is none.
	 */
	public static Provider getProviderName() {
		try {
			return Usb4jUtil.detectProvider();
		} catch (LibUsbException e) {
			loggingService.log("Token detection failed with error " + e.getMessage());
			return null;
		}
	}

	/**
	 * The WATCHDATA and BIT4ID drivers exist for Windows only.
	 */
	public static boolean isSupportedProviderForOs() {
		Provider provider = getProviderName();
		if (provider == Provider.WATCHDATA || provider == Provider.BIT4ID) {
			return InstallationHelper.operatingSystem == OperatingSystem.WINDOWS;
		}
		return true;
	}
}
