/*
 * Extends License with two lists kept in the inherited properties map: allowed identifiers under
 * "aspIdList" and lowercase feature names under "featureList". The setters write those entries and
 * the static factories delegate parsing to LicenseParser. The check and the feature getter read
 * the entries back with unchecked casts, so both stored values must be lists of strings.
 */
package in.torvenor.licenser.license.esign;

import in.torvenor.licenser.LicenseParser;
import in.torvenor.licenser.license.License;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class EsignServiceLicense extends License {
    private static final String ASP_ID = "aspIdList";
    private static final String FEATURE = "featureList";

    @Override
    public boolean verify() {
        return super.verify();
    }

    /**
     * An absent or empty identifier list allows any input; otherwise every given identifier must
     * be listed, e.g. stored [a, b] passes input [a] and fails [a, c].
     */
    public boolean verifyEsignServiceLicense(Collection<String> aspId) {
        List<String> aspIdList = (List<String>) getProperties().get(ASP_ID);
        if (aspIdList == null || aspIdList.size() == 0) {
            return true;
        }
        return aspIdList.containsAll(aspId);
    }

    public static EsignServiceLicense fromString(String string) {
        return LicenseParser.fromString(string, EsignServiceLicense.class);
    }

    public static EsignServiceLicense fromFile(File licenseFile) {
        return LicenseParser.fromFile(licenseFile, EsignServiceLicense.class);
    }

    public static EsignServiceLicense fromInputStream(InputStream inputStream) {
        return LicenseParser.fromInputStream(inputStream, EsignServiceLicense.class);
    }

    public void setAspIds(List<String> aspIds) {
        getProperties().put(ASP_ID, aspIds);
    }

    public void enableFeatures(List<String> features) {
        getProperties().put(FEATURE, features);
    }

    /**
     * Replaces any earlier feature list, so DOC_SIGNER is stored as "doc_signer".
     */
    public void enableFeature(EsignFeature... features) {
        List<String> arrayList = new ArrayList<>();
        for (int i = 0; i < features.length; i++) {
            arrayList.add(features[i].toString());
        }
        getProperties().put(FEATURE, arrayList);
    }

    public List<EsignFeature> getEnabledFeatures() {
        List<EsignFeature> list = new ArrayList<>();
        List<String> featureList = (List<String>) getProperties().get(FEATURE);

        if (featureList != null) {
            for (String feature : featureList) {
                // An unknown name makes valueOf throw IllegalArgumentException.
                list.add(EsignFeature.valueOfIgnoreCase(feature));
            }
        }

        return list;
    }
}
