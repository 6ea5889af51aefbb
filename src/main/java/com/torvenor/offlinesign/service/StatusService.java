/*
 * Builds the status report from token detection, the installation helper's state and the current
 * login, and starts driver installation for the detected token.
 */
package com.torvenor.offlinesign.service;

import com.torvenor.offlinesign.helper.Pksc11Helper;
import com.torvenor.offlinesign.helper.installation.InstallationHelper;
import com.torvenor.offlinesign.http.response.StatusResponse;
import com.torvenor.offlinesign.models.enums.Provider;
import com.torvenor.offlinesign.utils.SmartCardUtil;

/**
 * What /status and /install report and start: the token plugged in, its driver and the current
 * login.
 */
public class StatusService {
	private static StatusService statusServiceInstance = new StatusService();

	public static StatusService getStatusServiceInstance() {
		return statusServiceInstance;
	}

	public StatusResponse getStatus(String query) {
		StatusResponse statusResponse = new StatusResponse();
		Provider provider = SmartCardUtil.getProviderName();
		statusResponse.setTokenConnected(provider != null);
		// Token type, driver and signability are set only when a token is detected.
		if (provider != null) {
			statusResponse.setTokenType(provider.toString());
			statusResponse.setDriverInstalled(InstallationHelper.isDriverInstalled(provider));
			// Signable needs both the driver and OS support, so a WATCHDATA token off Windows is
			// not signable even with its driver installed. isSupportedProviderForOs detects the
			// token again.
			statusResponse.setSignable(statusResponse.isDriverInstalled() && SmartCardUtil.isSupportedProviderForOs());
		}
		statusResponse.setDriverInstallationInvoked(InstallationHelper.isDriverInvoked);
		statusResponse.setDriverInstallationFailed(InstallationHelper.isDriverInstallationFailed);
		statusResponse.setOsType(InstallationHelper.operatingSystem.toString());
		statusResponse.setSupportedProvider(InstallationHelper.getSupportedProvider());
		statusResponse.setJavaVersion(InstallationHelper.JAVA_VERSION);
		statusResponse.setBitArchitecture(InstallationHelper.JAVA_BIT);
		// Login details are reported only after a login.
		if (Pksc11Helper.getPksc11HelperInstance().isInitDone()) {
			statusResponse.setInfo(SignService.getSignServiceInstance().getInitResponse());
		}
		return statusResponse;
	}

	public void invokeDriverInstallation() {
		// Detection runs again here, so a token pulled out since the last status check passes
		// null.
		InstallationHelper.invokeDriverInstallation(SmartCardUtil.getProviderName());
	}
}
