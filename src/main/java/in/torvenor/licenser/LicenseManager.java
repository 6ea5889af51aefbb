package in.torvenor.licenser;

import in.torvenor.licenser.encryption.EncryptionManager;
import in.torvenor.licenser.exceptions.LicenseException;
import in.torvenor.licenser.exceptions.LicenseExceptionErrors;
import in.torvenor.licenser.license.License;
import in.torvenor.licenser.utils.Base64;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

/**
 * This is the Main class which reponsible for license creation and verification.
 */
public class LicenseManager {

	/**
	 * Holds the keys; with no private key the manager is used only to verify.
	 */
	private EncryptionManager encryptionManager;
	
	/**
	 * This static method is helpful to validate the given valid license.
	 * 
	 * @param publicKey
	 * @param license
	 */
	public static License validate(byte[] publicKey, License license) throws LicenseException {
		
		// Both null checks run before key parsing, so each input gets its own error code.
		if(publicKey == null) {
			throw new LicenseException(LicenseExceptionErrors.NO_PUBLIC_KEY);
		}
		
		if(license == null) {
			throw new LicenseException(LicenseExceptionErrors.NULL_LICENSE);
		}
		
		LicenseManager licenseManager = null;
		try {
			// Validation needs only the public key; any failure parsing it is reported as
			// INVALID_PUBLIC_KEY.
			licenseManager = new LicenseManager(publicKey, null);
		} catch (Exception e) {
			throw new LicenseException(LicenseExceptionErrors.INVALID_PUBLIC_KEY, e);
		}
		
		try {
			return licenseManager.verifyLicense(license);
		} catch(LicenseException e) {
			throw e;
		} catch (Exception e) {
			throw new LicenseException(LicenseExceptionErrors.INVALID_LICENSE, e);
		}
	}

	
	/**
	 * This static method is helpful to validate the given valid license.
	 * 
	 * @param publicKeyInputStream
	 * @param license
	 */
	public static License validate(InputStream publicKeyInputStream, License license) throws LicenseException {
		// A null stream and a failed read both end as NO_PUBLIC_KEY.
		try {
			if(publicKeyInputStream != null) {
				return validate(EncryptionManager.readAll(publicKeyInputStream), license);
			}
		} catch (IOException e) {}
		throw new LicenseException(LicenseExceptionErrors.NO_PUBLIC_KEY);
	}
	
	/**
	 * This constructor uses the key data to create the new LicenseManager.
	 * 
	 * @param publicKey
	 * @param privateKey
	 * @throws GeneralSecurityException
	 */
	public LicenseManager(byte[] publicKey, byte[] privateKey) throws GeneralSecurityException {
		encryptionManager = new EncryptionManager(publicKey, privateKey);
	}
	
	/**
	 * This constructor uses the key files to create the new LicenseManager.
	 * 
	 * @param publicKey
	 * @param privateKey
	 * @throws GeneralSecurityException
	 * @throws IOException
	 */
	public LicenseManager(File publicKey, File privateKey) throws GeneralSecurityException, IOException {
		byte[] pubdata = EncryptionManager.readAll(publicKey);
		byte[] privdata = null;
		
		if(privateKey != null) {
			privdata = EncryptionManager.readAll(privateKey);
		}
		
		encryptionManager = new EncryptionManager(pubdata, privdata);
	}
	
	/**
	 * This constructor uses the key inputstreams to create the new LicenseManager.
	 * 
	 * @param publicKey
	 * @param privateKey
	 * @throws GeneralSecurityException
	 * @throws IOException
	 */
	public LicenseManager(InputStream publicKey, InputStream privateKey) throws GeneralSecurityException, IOException {
		byte[] pubdata = EncryptionManager.readAll(publicKey);
		byte[] privdata = null;
		
		if(privateKey != null) {
			privdata = EncryptionManager.readAll(privateKey);
		}
		
		encryptionManager = new EncryptionManager(pubdata, privdata);
	}
	
	/**
	 * This constructor uses the key files (location) to create the new LicenseManager.
	 * 
	 * @param publicKey
	 * @param privateKey
	 * @throws GeneralSecurityException
	 * @throws IOException
	 */
	public LicenseManager(String publicKey, String privateKey) throws GeneralSecurityException, IOException {
		// A null private key path stays null, because new File(null) would throw
		// NullPointerException.
		this(new File(publicKey), privateKey == null ? null : new File(privateKey));
	}
	
	/**
	 * This method is responsible for verifying the license.
	 * 
	 * @param license
	 * @throws InvalidKeyException
	 * @throws SignatureException
	 * @throws NoSuchAlgorithmException
	 */
	public License verifyLicense(License license) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
		
		if(license == null) {
			throw new LicenseException(LicenseExceptionErrors.NULL_LICENSE);
		}
		
		String base64Signature = license.getSignature();
		
		if(base64Signature == null || base64Signature.equals("")) {
			throw new LicenseException(LicenseExceptionErrors.NO_LICENSE_SIGNATURE);
		}
		
		// The stored signature is Base64 text, decoded here to raw signature bytes.
		byte[] signatureBytes = Base64.decode(base64Signature.getBytes());
		
		try {
			// Cleared before serializing because createLicense signs the JSON while no signature
			// is set. Leaving it in would change the bytes and fail verification.
			license.setSignature(null);
			
			if(!encryptionManager.verify(license.toBytes(), signatureBytes)) {
				throw new LicenseException(LicenseExceptionErrors.INVALID_LICENSE);
			}
		} catch(LicenseException e) {
			throw e;
		} catch(Exception e) {
			throw new LicenseException(LicenseExceptionErrors.INVALID_LICENSE, e);
		} finally {
			// Restored even when verification throws, so the caller's license is left as given and
			// license.verify() below still sees its signature.
			license.setSignature(base64Signature);
		}
		
		// Field, expiry and MAC checks run only once the signature is known to match.
		if(!license.verify()) {
			throw new LicenseException(LicenseExceptionErrors.INVALID_LICENSE);
		}
		return license;
	}

	/**
	 * This method is responsible for creating and signing the license file.
	 * 
	 * @param license license to sign
	 * @param file file to write the signed license to
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException 
	 * @throws SignatureException 
	 * @throws IOException 
	 */
	public void createLicense(License license, File file) throws IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException {
		// Signs the JSON before the signature is set. The license should carry no signature yet,
		// or verifyLicense will rebuild different bytes.
		byte[] signature = encryptionManager.sign(license.toBytes());
		String base64signature = Base64.encode(signature);
		license.setSignature(base64signature);
		
		// The file holds Base64 of the JSON, now including the signature.
		license.toFile(file);
	}

	/**
	 * This method is responsible for creating and signing the license file.
	 * 
	 * @param license
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws SignatureException
	 * @throws IOException
	 */
	public InputStream createLicense(License license) throws IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException {
		byte[] signature = encryptionManager.sign(license.toBytes());
		String base64signature = Base64.encode(signature);
		license.setSignature(base64signature);
		
		// Same Base64 content that toFile writes.
		return license.getInputStream();
	}
}
