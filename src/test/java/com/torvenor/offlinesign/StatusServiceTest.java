/*
 * Checks what StatusService reports about the token and its driver, and how driver installation
 * behaves, using StandIns to unplug the device or move the driver away before a query.
 * getStatus(null) is the read side. invokeDriverInstallation changes both files on disk and static
 * flags in InstallationHelper, which plugTokenWithDriver clears with resetStatus before every
 * test. restore plugs the token in and moves the driver back after each test, so a test that
 * removes either does not leave that for the next one.
 */
package com.torvenor.offlinesign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvenor.offlinesign.helper.Pksc11Helper;
import com.torvenor.offlinesign.helper.installation.EpassInstaller;
import com.torvenor.offlinesign.helper.installation.InstallationHelper;
import com.torvenor.offlinesign.http.response.StatusResponse;
import com.torvenor.offlinesign.models.enums.Provider;
import com.torvenor.offlinesign.service.SignService;
import com.torvenor.offlinesign.service.StatusService;
import com.torvenor.offlinesign.utils.Usb4jUtil;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.AuthProvider;
import java.security.Security;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * /status and /install, with the ePass2003 stand-in of stubs/usb-token.sh, the softhsm2 driver and
 * the download site of stubs/driver-server.sh.
 */
class StatusServiceTest {
    private final StatusService statusService = StatusService.getStatusServiceInstance();

    /**
     * makeToken also starts the PIN answerer, which the download test needs when it logs in
     * through the new driver.
     */
    @BeforeEach
    void plugTokenWithDriver() throws Exception {
        StandIns.makeToken();
        StandIns.plugToken(true);
        StandIns.installDriver(true);
        // The installation flags are static, so without this reset a flag left by an earlier test
        // would show up in the next status.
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
        // Detection is asserted before, during and after unplugging, so it must reflect the
        // current plug state each time it is called.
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
        // The device stays plugged and only the driver file is moved aside, showing that signable
        // needs the driver as well as the token.
        StandIns.installDriver(false);
        StatusResponse status = statusService.getStatus(null);

        assertTrue(status.isTokenConnected());
        assertFalse(status.isDriverInstalled());
        assertFalse(status.isSignable());
    }

    @Test
    void installationFindsThePresentDriver() {
        // With the driver already in place, installation counts as invoked and not failed.
        statusService.invokeDriverInstallation();

        StatusResponse status = statusService.getStatus(null);
        assertTrue(status.isDriverInstallationInvoked());
        assertFalse(status.isDriverInstallationFailed());
    }

    @Test
    void installationDownloadsAndInstallsAMissingDriver() throws Exception {
        StandIns.installDriver(false);
        statusService.invokeDriverInstallation();

        StatusResponse status = statusService.getStatus(null);
        assertTrue(status.isDriverInstallationInvoked());
        assertFalse(status.isDriverInstallationFailed());
        assertTrue(status.isDriverInstalled());
        assertTrue(status.isSignable());
        // NOFOLLOW_LINKS tells a downloaded regular file apart from a symbolic link at the same
        // path.
        assertTrue(Files.isRegularFile(StandIns.DRIVER, LinkOption.NOFOLLOW_LINKS), "the driver is the archive's, not the stand-in's link");

        Pksc11Helper pksc11Helper = Pksc11Helper.getPksc11HelperInstance();
        // Logging in through the new library proves that it works, not only that the file exists.
        pksc11Helper.setInitDone(false);
        assertEquals("Asha Verma", SignService.getSignServiceInstance().initsign().getName());
        // the library stays loaded under its path, and logged in until told otherwise
        ((AuthProvider) Security.getProvider(pksc11Helper.getProviderName())).logout();
    }

    @Test
    void installationFailsWhenTheDownloadSiteLacksTheArchive() throws Exception {
        // Locates the archive under the download site directory from the path part of the driver
        // URL, so that moving it aside makes the download fail.
        Path archive = Path.of(System.getenv("DRIVER_SITE_DIR"), URI.create(EpassInstaller.LINUX_64_BIT_DRIVER_PATH).getPath());
        Path aside = archive.resolveSibling("aside.zip");
        StandIns.installDriver(false);
        Files.move(archive, aside);
        // The finally block puts the archive back even if installation throws, so later tests can
        // still download it.
        try {
            statusService.invokeDriverInstallation();
        } finally {
            Files.move(aside, archive);
        }

        StatusResponse status = statusService.getStatus(null);
        // A failed download leaves the invoked flag false and the failed flag true.
        assertFalse(status.isDriverInstallationInvoked());
        assertTrue(status.isDriverInstallationFailed());
        assertFalse(status.isDriverInstalled());
    }

    @Test
    void safenetInstallationInstallsTheDownloadedPackage() throws Exception {
        try {
            // Calls the helper directly for the other provider; the finally block purges the
            // installed package with dpkg, so later runs start without it.
            InstallationHelper.invokeDriverInstallation(Provider.SAFENET);

            assertTrue(InstallationHelper.isDriverInvoked);
            assertFalse(InstallationHelper.isDriverInstallationFailed);
            assertTrue(InstallationHelper.isDriverInstalled(Provider.SAFENET));
        } finally {
            new ProcessBuilder("dpkg", "--purge", "safenetauthenticationclient").start().waitFor();
        }
    }

    @Test
    void installationWithoutTokenInstallsNothing() throws Exception {
        // With no device attached, nothing is installed and neither flag is set, even though the
        // driver is missing.
        StandIns.plugToken(false);
        StandIns.installDriver(false);
        statusService.invokeDriverInstallation();

        StatusResponse status = statusService.getStatus(null);
        assertFalse(status.isDriverInstallationInvoked());
        assertFalse(status.isDriverInstallationFailed());
    }
}
