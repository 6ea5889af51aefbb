/*
 * Extends License with a "domain" list and a "featureList" of lowercase feature names, both kept
 * in the inherited properties map. Verification adds a rule to the base check: at least one domain
 * must be present. The static factories delegate parsing to LicenseParser. The getters read the
 * stored entries back with unchecked casts, so the stored values must be lists of strings.
 */
package in.torvenor.licenser.license.smartclient;

import in.torvenor.licenser.LicenseParser;
import in.torvenor.licenser.license.License;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SmartClientLicense extends License {
    private static final String DOMAIN = "domain";
    private static final String FEATURE = "featureList";

    /**
     * Passes only when the base check passes and the domain list is present and non-empty; a null
     * or empty list fails even if the base check succeeds.
     */
    @Override
    public boolean verify() {
        if (super.verify()) {
            List<String> domainList = (List<String>) getProperties().get(DOMAIN);
            if (domainList == null || domainList.isEmpty()) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    public static SmartClientLicense fromString(String string) {
        return LicenseParser.fromString(string, SmartClientLicense.class);
    }

    public static SmartClientLicense fromFile(File licenseFile) {
        return LicenseParser.fromFile(licenseFile, SmartClientLicense.class);
    }

    public static SmartClientLicense fromInputStream(InputStream inputStream) {
        return LicenseParser.fromInputStream(inputStream, SmartClientLicense.class);
    }

    public void setDomain(List<String> domains) {
        System.out.println(domains);
        getProperties().put(DOMAIN, domains);
    }

    public void enableFeatures(List<String> features) {
        getProperties().put(FEATURE, features);
    }

    /**
     * Replaces any earlier feature list: SIGN_PDF is stored as "sign_pdf", which
     * getEnabledFeatures maps back by uppercasing.
     */
    public void enableFeature(SmartClientFeature... features) {
        List<String> arrayList = new ArrayList<>();
        for (int i = 0; i < features.length; i++) {
            arrayList.add(features[i].toString());
        }
        getProperties().put(FEATURE, arrayList);
    }

    public List<SmartClientFeature> getEnabledFeatures() {
        List<SmartClientFeature> list = new ArrayList<>();
        List<String> featureList = (List<String>) getProperties().get(FEATURE);

        if (featureList != null) {
            for (String feature : featureList) {
                // An unknown name makes valueOf throw IllegalArgumentException.
                list.add(SmartClientFeature.valueOfIgnoreCase(feature));
            }
        }

        return list;
    }

    /**
     * Returns null when no domain list has been set.
     */
    public List<String> getDomains() {
        return (List<String>) getProperties().get(DOMAIN);
    }
}
