/*
 * Holds an RSA public key and, optionally, a private key, both built from encoded bytes, and signs
 * or verifies data with SHA256withRSA. The static readAll helpers load bytes from a file or a
 * stream.
 */
package in.torvenor.licenser.encryption;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * Signs and verifies licence bytes with an RSA key pair. Without a private key it only verifies.
 */
public class EncryptionManager {

	private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

	private PublicKey publicKey;
	private PrivateKey privateKey;

	/**
	 * @param publicKey  X.509-encoded RSA public key
	 * @param privateKey PKCS#8-encoded RSA private key, or null to verify only
	 */
	public EncryptionManager(byte[] publicKey, byte[] privateKey) throws GeneralSecurityException {
		// Bytes that do not parse in the stated encoding make generation throw a
		// GeneralSecurityException, so the object is never half built.
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		this.publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(publicKey));
		if (privateKey != null) {
			this.privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(privateKey));
		}
	}

	public static byte[] readAll(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	/**
	 * Reads to the end of the stream and leaves it open.
	 */
	public static byte[] readAll(InputStream inputStream) throws IOException {
		return inputStream.readAllBytes();
	}

	public byte[] sign(byte[] data) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
		if (privateKey == null) {
			throw new InvalidKeyException("No private key to sign with");
		}
		// A fresh Signature per call keeps calls from sharing state.
		Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
		signature.initSign(privateKey);
		signature.update(data);
		return signature.sign();
	}

	public boolean verify(byte[] data, byte[] signature) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
		Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
		verifier.initVerify(publicKey);
		verifier.update(data);
		// A signature that does not match gives false; a malformed one may throw
		// SignatureException instead.
		return verifier.verify(signature);
	}
}
