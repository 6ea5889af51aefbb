package com.torvenor.offlinesign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvenor.offlinesign.helper.installation.InstallationHelper;
import com.torvenor.offlinesign.http.response.StatusResponse;
import com.torvenor.offlinesign.models.enums.Provider;
import com.torvenor.offlinesign.service.StatusService;
import com.torvenor.offlinesign.utils.Usb4jUtil;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * /status and /install, with the ePass2003 stand-in of stubs/usb-token.sh and the softhsm2 driver.
 */
class StatusServiceTest {
    private final StatusService statusService = StatusService.getStatusServiceInstance();

    @BeforeEach
    void plugTokenWithDriver() throws Exception {
        StandIns.makeToken();
        StandIns.plugToken(true);
        StandIns.installDriver(true);
        InstallationHelper.resetStatus();
    }

    @AfterEach
    void restore() throws Exception {
        StandIns.plugToken(true);
        StandIns.installDriver(true);
    }

    @Test
    void statusOfPluggedTokenWithDriverIsSignable() {
        StatusResponse status = statusService.getStatus(null);

        assertTrue(status.isTokenConnected());
        assertEquals("epass2003", status.getTokenType());
        assertTrue(status.isDriverInstalled());
        assertTrue(status.isSignable());
        assertEquals("linux", status.getOsType());
    }

    @Test
    void detectionFollowsTheTokenOutAndIn() throws Exception {
        assertEquals(Provider.EPASS2003, Usb4jUtil.detectProvider());

        StandIns.plugToken(false);
        assertNull(Usb4jUtil.detectProvider());
        StatusResponse status = statusService.getStatus(null);
        assertFalse(status.isTokenConnected());
        assertFalse(status.isSignable());

        StandIns.plugToken(true);
        assertEquals(Provider.EPASS2003, Usb4jUtil.detectProvider());
    }

    @Test
    void tokenWithoutDriverIsNotSignable() throws Exception {
        StandIns.installDriver(false);
        StatusResponse status = statusService.getStatus(null);

        assertTrue(status.isTokenConnected());
        assertFalse(status.isDriverInstalled());
        assertFalse(status.isSignable());
    }

    @Test
    void installationFindsThePresentDriver() {
        statusService.invokeDriverInstallation();

        StatusResponse status = statusService.getStatus(null);
        assertTrue(status.isDriverInstallationInvoked());
        assertFalse(status.isDriverInstallationFailed());
    }

    @Test
    void installationOfAMissingDriverFailsWhenItsDownloadFails() throws Exception {
        StandIns.installDriver(false);
        statusService.invokeDriverInstallation();

        StatusResponse status = statusService.getStatus(null);
        assertFalse(status.isDriverInstallationInvoked());
        assertTrue(status.isDriverInstallationFailed());
    }

    @Test
    void installationWithoutTokenInstallsNothing() throws Exception {
        StandIns.plugToken(false);
        StandIns.installDriver(false);
        statusService.invokeDriverInstallation();

        StatusResponse status = statusService.getStatus(null);
        assertFalse(status.isDriverInstallationInvoked());
        assertFalse(status.isDriverInstallationFailed());
    }
}
