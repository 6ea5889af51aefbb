/*
 * Checks SmartClientLicense objects against one public key built into the class. A single instance
 * is created when the class loads and holds a LicenseManager made from the decoded key.
 * validateLicense passes each license to that manager and turns any failure into false, after
 * logging it both to the LoggingService and to the SLF4J logger.
 */
package com.torvenor.offlinesign.helper;

import com.torvenor.offlinesign.LoggingService;

import in.torvenor.licenser.LicenseManager;
import in.torvenor.licenser.exceptions.LicenseException;
import in.torvenor.licenser.license.smartclient.SmartClientLicense;
import in.torvenor.licenser.utils.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseHelper {
    static Logger fileLogger = LoggerFactory.getLogger("License ");
    private LicenseManager licenseManager;
    /**
     * Base64 form of the public key given to LicenseManager; it is decoded only once, when the
     * single instance is built.
     */
    private static String PUB_64 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA9JAV/RryEew7An66Szh5XmKE80vBa51H7zZf7SU8uHUFLlqal/t0+xet8BSeaClxs1DzlRlpMMsdtzCKgjecGUUqcoXPLJHco5bemxdwR5ogTiidEhPXSyzLfPBIKVLfQ+l8Rv2e6sMQltKxG8GeToOV35lMlnATn8eskNr/58BSzM9nO9GAGU8+2wtDsdwaogm749oey53OxWNh3Js+2dTqnXTcWrCZJrqjX3KNASUgvJECSFCdJiL1aaaJruxF9e3qA7pZhhxYE1ldpp32Jivhf2YRPLtARsESTmhqhXSfQVUdyZTING1MhDVv6KPV3gctqg/iYTCnfILxwH33lQIDAQAB";
    private static LoggingService loggingService = LoggingService.getInstance();
    private static LicenseHelper licenseHelper;

    static {
        licenseHelper = new LicenseHelper();
    }

    public static LicenseHelper getLicenseHelper() {
        return licenseHelper;
    }

    private LicenseHelper()
    {
        // A construction failure is logged and swallowed, leaving licenseManager null, so every
        // later validateLicense call lands in the generic catch and returns false.
        try {
            this.licenseManager = new LicenseManager(Base64.decode(PUB_64), null);
        } catch (Exception e) {
            fileLogger.error("failed to init LicenseManager");
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when verifyLicense completes without throwing; a LicenseException is
     * reported with its error code, any other exception with its message only.
     */
    public boolean validateLicense(SmartClientLicense license) {
        try {

            licenseManager.verifyLicense(license);

            return true;
        } catch (LicenseException e) {
            loggingService.log("Error while verifying a license. \n" + e.getErrorCode() +" : "+ e.getMessage());
            fileLogger.error("Error while verifying a license. \n" + e.getErrorCode() +" : "+ e.getMessage());
            return false;

        } catch (Exception e) {
            System.out.println(e.getMessage());
            System.out.println(e.getCause());
            loggingService.log("Error while verifying a license. \n" + e.getMessage());
            fileLogger.error("Error while verifying a license. \n" + e.getMessage());
            return false;
        }
    }
}
