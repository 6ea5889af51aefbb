/*
 * Turns stored license text back into an object in two steps: Base64-decode it to a JSON string,
 * then map that JSON onto the requested class. The file and stream readers load the whole text
 * with the platform default charset and pass it to fromString. Every failure reaches the caller as
 * a LicenseException with FAILED_TO_READ_LICENSE.
 */
package in.torvenor.licenser;

import in.torvenor.licenser.exceptions.LicenseException;
import in.torvenor.licenser.exceptions.LicenseExceptionErrors;
import in.torvenor.licenser.utils.Base64;
import in.torvenor.licenser.utils.JsonHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * This call responsible to parse the given license.
 */
public class LicenseParser {

	public static <E> E fromString(String jsonBase64String, Class<E> licenseClass) {
		try {
			String string = Base64.decodeToString(jsonBase64String);
			return JsonHelper.fromJson(string, licenseClass);
		} catch (Exception e) {
			throw new LicenseException(LicenseExceptionErrors.FAILED_TO_READ_LICENSE, e);
		}
	}
	
	public static <T> T fromFile(File licenseFile, Class<T> licenseClass) {
		try {
			// Only IOException is caught here, so a LicenseException raised inside fromString
			// passes through unchanged.
			String base64Encoded = FileUtils.readFileToString(licenseFile, Charset.defaultCharset());
			return fromString(base64Encoded, licenseClass);
		} catch (IOException e) {
			throw new LicenseException(LicenseExceptionErrors.FAILED_TO_READ_LICENSE, e);
		}
	}
	
	public static <T> T fromInputStream(InputStream inputStream, Class<T> licenseClass) {
		try {
			String base64Encoded = IOUtils.toString(inputStream, Charset.defaultCharset());
			return fromString(base64Encoded, licenseClass);
		} catch (Exception e) {
			// Unlike fromFile, this catches everything, so a LicenseException from fromString gets
			// wrapped again in a new FAILED_TO_READ_LICENSE whose cause is the first one.
			throw new LicenseException(LicenseExceptionErrors.FAILED_TO_READ_LICENSE, e);
		}
	}
}
