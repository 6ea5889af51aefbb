/*
 * Extends License with two lists kept in the inherited properties map: allowed identifiers under
 * "kuaIdList" and lowercase feature names under "featureList". The setters write those entries and
 * the static factories hand parsing to LicenseParser. The check and the feature getter read the
 * entries back with unchecked casts, so both stored values must be lists of strings.
 */
package in.torvenor.licenser.license.ekyc;

import in.torvenor.licenser.LicenseParser;
import in.torvenor.licenser.license.License;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class EkycServiceLicense extends License {
    private static final String KUA_ID = "kuaIdList";
    private static final String FEATURE = "featureList";

    @Override
    public boolean verify() {
        return super.verify();
    }

    /**
     * An absent or empty identifier list allows any input; otherwise every given identifier must
     * be listed, e.g. stored [a, b] passes input [a] and fails [a, c].
     */
    public boolean verifyEkycServiceLicense(Collection<String> kuaId) {
        List<String> kuaIdList = (List<String>) getProperties().get(KUA_ID);
        if (kuaIdList == null || kuaIdList.size() == 0) {
            return true;
        }
        return kuaIdList.containsAll(kuaId);
    }

    public static EkycServiceLicense fromString(String string) {
        return LicenseParser.fromString(string, EkycServiceLicense.class);
    }

    public static EkycServiceLicense fromFile(File licenseFile) {
        return LicenseParser.fromFile(licenseFile, EkycServiceLicense.class);
    }

    public static EkycServiceLicense fromInputStream(InputStream inputStream) {
        return LicenseParser.fromInputStream(inputStream, EkycServiceLicense.class);
    }

    public void setKuaIds(List<String> aspIds) {
        getProperties().put(KUA_ID, aspIds);
    }

    public void enableFeatures(List<String> features) {
        getProperties().put(FEATURE, features);
    }

    /**
     * Replaces any earlier feature list, storing each constant by its lowercase toString.
     */
    public void enableFeature(EkycFeature... features) {
        List<String> arrayList = new ArrayList<>();
        for (int i = 0; i < features.length; i++) {
            arrayList.add(features[i].toString());
        }
        getProperties().put(FEATURE, arrayList);
    }

    public List<EkycFeature> getEnabledFeatures() {
        List<EkycFeature> list = new ArrayList<>();
        List<String> featureList = (List<String>) getProperties().get(FEATURE);

        if (featureList != null) {
            for (String feature : featureList) {
                // An unknown name makes valueOf throw IllegalArgumentException.
                list.add(EkycFeature.valueOfIgnoreCase(feature));
            }
        }

        return list;
    }
}
