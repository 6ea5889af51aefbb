/*
 * Holds a license's owner, expiry, type, Base64 signature and a map of string-list properties, and
 * checks them in verify. The license travels as Base64-encoded JSON. toJson feeds toBytes, which
 * LicenseManager signs and verifies, and it also feeds the file and stream writers. The static
 * from methods read that form back through LicenseParser. verifyLicense clears the signature
 * before calling toBytes and restores it afterwards, so the verified bytes are the JSON with no
 * signature value.
 */
package in.torvenor.licenser.license;

import in.torvenor.licenser.LicenseParser;
import in.torvenor.licenser.enums.LicenseType;
import in.torvenor.licenser.exceptions.LicenseException;
import in.torvenor.licenser.exceptions.LicenseExceptionErrors;
import in.torvenor.licenser.utils.Base64;
import in.torvenor.licenser.utils.HardwareHelper;
import in.torvenor.licenser.utils.JsonHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * This class is the base class used to create Licenses.
 */
public class License implements Verifiable {
	private String name;
	private String email;
	
	private Date expirationDate;
	/**
	 * Defaults to STANDARD, the only type that validateExpiration accepts.
	 */
	private LicenseType type = LicenseType.STANDARD;
	private String signature;
	private Map<String, List<String>> properties = new HashMap<String, List<String>>();
	
	/**
	 * Key in properties under which the MAC address list is kept, so the list shares the map with
	 * all other properties.
	 */
	private static final String MAC_ADDRESS = "macAddressList";
	
	/**
	 * The checks run in this order, and each one throws LicenseException instead of returning
	 * false. A true return therefore means all four passed.
	 */
	public boolean verify() {
		validateMandatoryFields();
		validateSignature();
		validateExpiration();
		validateMacAddress();
		return true;
	}

	protected void validateMandatoryFields() {
		if(this.getName() == null || this.getEmail() == null || this.getType() == null || this.getExpirationDate() == null) {
			throw new LicenseException(LicenseExceptionErrors.INVALID_LICENSE);
		} 
	}

	protected void validateSignature() {
		if(this.getSignature() == null || this.getSignature().equals("")) {
			throw new LicenseException(LicenseExceptionErrors.NO_LICENSE_SIGNATURE);
		} 
	}
	
	protected void validateExpiration() {
		if(type.equals(LicenseType.STANDARD)) {
           // The after test is strict. An expiry equal to the current instant still passes, while
           // one a millisecond earlier raises EXPIRED_LICENSE.
           if(expirationDate == null || new Date().after(expirationDate)) {
				throw new LicenseException(LicenseExceptionErrors.EXPIRED_LICENSE);
			}
		} else {
			// Any type other than STANDARD is rejected here as invalid rather than expired.
			throw new LicenseException(LicenseExceptionErrors.INVALID_LICENSE);
		}
	}
	
	protected void validateMacAddress() {
		List<String> macAddresses = properties.get(MAC_ADDRESS);
		// An absent or empty list means the license is not tied to hardware, and the check is
		// skipped.
		if(macAddresses == null || macAddresses.size() == 0) {
			return;
		}
		
		if(!HardwareHelper.isSystemMacAddressExists(macAddresses)) {
			throw new LicenseException(LicenseExceptionErrors.INVALID_LICENSE);
		}
	}

	public static License fromString(String string) {
		return LicenseParser.fromString(string, License.class);
	}
	
	public static License fromFile(File licenseFile) {
		return LicenseParser.fromFile(licenseFile, License.class);
	}
	
	public static License fromInputStream(InputStream inputStream) {
		return LicenseParser.fromInputStream(inputStream, License.class);
	}
	
	public String toJson() {
		try {
			return JsonHelper.toJson(this);
		} catch (Exception e) {
			throw new LicenseException(LicenseExceptionErrors.FAILED_TO_WRITE_LICENSE, e);
		}
	}
	
	public String toEncodedJson() {
		return Base64.encode(toJson());
	}
	
	public void toFile(File file) {
		try {
			// Writes with the platform default charset, the same one LicenseParser.fromFile reads
			// with.
			FileUtils.writeStringToFile(file, toEncodedJson(), Charset.defaultCharset());
		} catch (IOException e) {
			throw new LicenseException(LicenseExceptionErrors.FAILED_TO_WRITE_LICENSE, e);
		}
	}
	
	public InputStream getInputStream() {
		return new ByteArrayInputStream(toEncodedBytes());
	}
	
	public byte[] toBytes() {
		// Also uses the platform default charset, so when the JSON holds non-ASCII text, signer
		// and verifier need the same default for the signature to match.
		return toJson().getBytes();
	}
	
	public byte[] toEncodedBytes() {
		return toEncodedJson().getBytes();
	}
	
	@Override
	public String toString() {
		return toJson();
	}
	
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public Date getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}

	public LicenseType getType() {
		return type;
	}

	public void setType(LicenseType type) {
		this.type = type;
	}
	
	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	/**
	 * Replaces the map object itself, so later addProperty and setMacAddresses calls write into
	 * the map supplied here.
	 */
	public void setProperties(Map<String, List<String>> properties) {
		this.properties = properties;
	}
	
	public void addProperty(String key, List<String> value) {
		properties.put(key, value);
	}

	public Map<String, List<String>> getProperties() {
		return properties;
	}
	
	public void setMacAddresses(List<String> macAddresses) {
		properties.put(MAC_ADDRESS, macAddresses);
	}
	
	public List<String> getMacAddresses() {
		return properties.get(MAC_ADDRESS);
	}
}
