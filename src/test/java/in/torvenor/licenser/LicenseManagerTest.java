/*
 * Tests license creation and validation: a fresh RSA key pair signs a SmartClientLicense into a
 * temporary file, the file is read back, and LicenseManager.validate checks it against the public
 * key. Other cases alter the license after signing, let it expire, bind it to MAC addresses, drop
 * its domain or pass an unusable public key, and each expects a specific LicenseExceptionErrors
 * code. The last two tests cover ASP id matching in EsignServiceLicense and
 * PrecisionDateComparator on dates thirty days apart.
 */
package in.torvenor.licenser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import in.torvenor.licenser.exceptions.LicenseException;
import in.torvenor.licenser.exceptions.LicenseExceptionErrors;
import in.torvenor.licenser.license.License;
import in.torvenor.licenser.license.esign.EsignServiceLicense;
import in.torvenor.licenser.license.smartclient.SmartClientFeature;
import in.torvenor.licenser.license.smartclient.SmartClientLicense;
import in.torvenor.licenser.utils.Base64;
import in.torvenor.licenser.utils.date.PrecisionDateComparator;

import java.io.File;
import java.net.NetworkInterface;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class LicenseManagerTest {
    /**
     * One day in milliseconds, so license(30 * DAY) expires in thirty days and license(-DAY)
     * expired a day ago.
     */
    private static final long DAY = TimeUnit.DAYS.toMillis(1);
    /**
     * Generated once in makeKeys and shared by every test that signs or validates a license.
     */
    private static KeyPair keyPair;

    /**
     * JUnit gives each test a fresh temporary directory, so each license.lic is written without
     * clashing with another test's.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void makeKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
    }

    private static byte[] pub() {
        return keyPair.getPublic().getEncoded();
    }

    private static SmartClientLicense license(long expiresInMillis) {
        SmartClientLicense license = new SmartClientLicense();
        license.setName("Shop");
        license.setEmail("admin@shop.example");
        license.setExpirationDate(new Date(System.currentTimeMillis() + expiresInMillis));
        license.setDomain(List.of("shop.example"));
        // Two features are enabled in this order, and licenceWrittenAndReadBackVerifies expects
        // them back in the same order.
        license.enableFeature(SmartClientFeature.SIGN_HASH, SmartClientFeature.SIGN_PDF);
        return license;
    }

    private SmartClientLicense writeAndRead(License license) throws Exception {
        File file = dir.resolve("license.lic").toFile();
        // The manager takes both encoded keys in order to sign; reading back through fromFile
        // makes the tests check the stored form and not the object in memory.
        new LicenseManager(pub(), keyPair.getPrivate().getEncoded()).createLicense(license, file);
        return SmartClientLicense.fromFile(file);
    }

    private static void assertFailsWith(LicenseExceptionErrors error, Executable executable) {
        assertEquals(error, assertThrows(LicenseException.class, executable).getErrorCode());
    }

    @Test
    void licenceWrittenAndReadBackVerifies() throws Exception {
        SmartClientLicense read = writeAndRead(license(30 * DAY));

        // When every check passes, validate hands back a license equal to the one it was given.
        assertEquals(read, LicenseManager.validate(pub(), read));
        assertTrue(read.verify());
        assertEquals(List.of("shop.example"), read.getDomains());
        assertEquals(List.of(SmartClientFeature.SIGN_HASH, SmartClientFeature.SIGN_PDF), read.getEnabledFeatures());
    }

    @Test
    void licenceChangedAfterSigningIsInvalid() throws Exception {
        // Replaces the domain in the signed JSON and re-encodes it in Base64, so the content no
        // longer matches its signature and must give INVALID_LICENSE.
        String json = writeAndRead(license(30 * DAY)).toJson().replace("shop.example", "other.example");
        SmartClientLicense changed = SmartClientLicense.fromString(Base64.encode(json));

        assertFailsWith(LicenseExceptionErrors.INVALID_LICENSE, () -> LicenseManager.validate(pub(), changed));
    }

    @Test
    void expiredLicenceFails() throws Exception {
        // An expiry a day in the past gives EXPIRED_LICENSE, which is distinct from
        // INVALID_LICENSE.
        SmartClientLicense read = writeAndRead(license(-DAY));

        assertFailsWith(LicenseExceptionErrors.EXPIRED_LICENSE, () -> LicenseManager.validate(pub(), read));
    }

    @Test
    void licenceBindsToThisMachinesMacAddress() throws Exception {
        SmartClientLicense elsewhere = license(30 * DAY);
        // The first license lists only an address absent from this machine and must be refused;
        // the second adds this machine's address and must validate.
        elsewhere.setMacAddresses(List.of("0e:00:00:de:ad:01"));
        SmartClientLicense readElsewhere = writeAndRead(elsewhere);
        assertFailsWith(LicenseExceptionErrors.INVALID_LICENSE, () -> LicenseManager.validate(pub(), readElsewhere));

        SmartClientLicense here = license(30 * DAY);
        // The list mixes formats, and validation passes as long as one entry matches this machine
        // in the upper-case, dash-separated form.
        here.setMacAddresses(List.of("0e:00:00:de:ad:01", thisMachinesMac()));
        SmartClientLicense readHere = writeAndRead(here);
        assertEquals(readHere, LicenseManager.validate(pub(), readHere));
    }

    /** A MAC address of this machine, written upper case with '-' separators. */
    private static String thisMachinesMac() throws Exception {
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            byte[] address = networkInterface.getHardwareAddress();
            // Only 6-byte hardware addresses count, so interfaces that report null or another
            // length are skipped and the first match is used; %02X prints a negative byte such as
            // (byte) 0xAB as AB.
            if (address != null && address.length == 6) {
                return String.format("%02X-%02X-%02X-%02X-%02X-%02X", address[0], address[1], address[2], address[3], address[4], address[5]);
            }
        }
        // Fails the test instead of returning null, since a machine without a MAC address cannot
        // exercise the binding.
        throw new AssertionError("this machine has no network interface with a MAC address");
    }

    @Test
    void smartClientLicenceWithoutDomainDoesNotVerify() throws Exception {
        SmartClientLicense license = license(30 * DAY);
        // Removes the domain from the raw properties before signing, so the signature still fits
        // the content but verify() rejects the license and validate reports INVALID_LICENSE.
        license.getProperties().remove("domain");
        SmartClientLicense read = writeAndRead(license);

        assertFalse(read.verify());
        assertFailsWith(LicenseExceptionErrors.INVALID_LICENSE, () -> LicenseManager.validate(pub(), read));
    }

    @Test
    void validateNeedsAReadablePublicKey() {
        SmartClientLicense license = license(30 * DAY);

        // The license here is never signed, so these codes show that the key is checked before the
        // signature: null gives NO_PUBLIC_KEY and three arbitrary bytes give INVALID_PUBLIC_KEY.
        assertFailsWith(LicenseExceptionErrors.NO_PUBLIC_KEY, () -> LicenseManager.validate((byte[]) null, license));
        assertFailsWith(LicenseExceptionErrors.INVALID_PUBLIC_KEY, () -> LicenseManager.validate(new byte[] {1, 2, 3}, license));
    }

    @Test
    void esignLicenceRestrictsOnlyWhenAspIdsAreListed() {
        EsignServiceLicense license = new EsignServiceLicense();
        // A license with no ASP ids accepts any list; once ids are set, only a matching id passes.
        assertTrue(license.verifyEsignServiceLicense(List.of("asp-1")));

        license.setAspIds(List.of("asp-1"));
        assertTrue(license.verifyEsignServiceLicense(List.of("asp-1")));
        assertFalse(license.verifyEsignServiceLicense(List.of("asp-2")));
    }

    @Test
    void millisecondComparisonKeepsItsSignForDatesFarApart() {
        // Thirty days is 2,592,000,000 ms, more than Integer.MAX_VALUE; narrowed to int, that
        // difference becomes -1,702,967,296, so the test asserts both directions to catch a
        // flipped sign.
        PrecisionDateComparator comparator = new PrecisionDateComparator(TimeUnit.MILLISECONDS);
        Date now = new Date();
        Date later = new Date(now.getTime() + 30 * DAY);

        assertTrue(comparator.isDateLessThan(now, later));
        assertTrue(comparator.isDateGreaterThan(later, now));
    }
}
