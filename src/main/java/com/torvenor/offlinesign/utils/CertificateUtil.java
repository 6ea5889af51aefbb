/*
 * Installs the application's root certificate into the operating system's trust store and checks
 * certificates against bundled trusted roots. installCertificate takes one of two paths. On
 * Windows it runs certutil on a file in the working directory. On macOS it copies a bundled
 * certificate to a temp file, adds it to the system keychain through sudo, then checks the
 * keychain again. The static initializer loads the roots named in
 * ApplicationConstants.MAC_CCA_CERTS into trustedCerts once; isTrusted and isUnderCca test a
 * certificate's signature against those roots. getCertificateClass derives class 1, 2 or 3 from
 * the certificate policy or the issuer name.
 */
package com.torvenor.offlinesign.utils;

import com.torvenor.offlinesign.LoggingService;
import com.torvenor.offlinesign.constants.ApplicationConstants;
import com.torvenor.offlinesign.helper.installation.InstallationHelper;
import com.torvenor.offlinesign.models.enums.OperatingSystem;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateUtil {
	private static LoggingService loggingService = LoggingService.getInstance();
	static Logger fileLogger = LoggerFactory.getLogger("SmartClient");

	/**
	 * Filled once by the static block. An error while loading leaves only the roots read up to
	 * that point.
	 */
	private static List<X509Certificate> trustedCerts = null;
	static {
		Set<String> certList = ApplicationConstants.MAC_CCA_CERTS;
		try {
			trustedCerts = new ArrayList<X509Certificate>();
			addTrustCerts(certList);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing on an operating system other than Windows or macOS.
	 */
	public static void installCertificate() {
		if (InstallationHelper.operatingSystem == OperatingSystem.WINDOWS) {
			installCertificateOnWindows();
		} else if (InstallationHelper.operatingSystem == OperatingSystem.MAC) {
			installCertificateOnMac();
		}
	}

	/**
	 * Runs only when no keychain alias containing "torvenor root ca" exists. If the alias is still
	 * missing after the command, the app shows a message and exits with status 1.
	 */
	private static void installCertificateOnMac() {
		// import to keystore
		boolean isCertificateAdded = checkCertificateOnMac();
		if (!isCertificateAdded) {
			URL certUrl = CertificateUtil.class.getResource("/torvenor-root-public.cer");
			// create a temp file
			File tempCertFile = null;
			try {
				// The keychain command needs a file path, so the bundled certificate is first
				// copied out of the classpath.
				tempCertFile = File.createTempFile("temp-cert-file", ".cer");
				FileUtils.writeByteArrayToFile(tempCertFile, IOUtils.toByteArray(certUrl));
			} catch (Exception e) {
				e.printStackTrace();
			}
			String path = tempCertFile.toString();
			String password = ApplicationUtils.getRootPassword();
			// the path is passed as a positional argument and the password through stdin
			String command = "sudo -S security add-trusted-cert -d -r trustRoot -k /Library/Keychains/System.keychain \"$1\"";
			fileLogger.info("Certificate path : " + path);

			// With bash -c, the word bash becomes $0 and the path becomes $1. The quoted "$1"
			// therefore passes a path containing spaces as one argument, without placing the path
			// inside the command text.
			String[] cmd = { "/bin/bash", "-c", command, "bash", path };
			String s;
			String result = "";
			try {
				Process pb = Runtime.getRuntime().exec(cmd);
				OutputStream stdin = pb.getOutputStream();
				// sudo -S reads the password from stdin up to the newline; closing stdin
				// afterwards signals end of input.
				stdin.write((password + "\n").getBytes(StandardCharsets.UTF_8));
				stdin.close();
				BufferedReader input = new BufferedReader(new InputStreamReader(pb.getInputStream()));
				// Reading stdout to its end waits until the command closes its output, so the
				// keychain is checked again only after that.
				while ((s = input.readLine()) != null) {
					result = result + s;
				}

				input.close();
				boolean addResult = checkCertificateOnMac();
				if (!addResult) {
					ApplicationUtils.showMessage("Please try restarting the application with proper password",
							"Config error");
					System.exit(1);
				}
			} catch (Exception e) {
				fileLogger.info("Error while installing public certificate  : " + e.getMessage());
				e.printStackTrace();
			} finally {
				// deleteOnExit keeps the temp file until the JVM exits instead of deleting it now.
				tempCertFile.deleteOnExit();
			}
		}
	}

	/**
	 * Returns true when any alias contains "torvenor root ca", ignoring case. Any error gives false.
	 */
	public static boolean checkCertificateOnMac() {
		boolean isAdded = false;
		try {
			// The KeychainStore type from the Apple provider exists only on macOS JREs; elsewhere
			// getInstance throws and the method returns false.
			KeyStore ks = KeyStore.getInstance("KeychainStore", "Apple");
			ks.load(null);
			ks.load(null, null);
			Enumeration<String> en = ks.aliases();
			while (en.hasMoreElements()) {
				final String aliasKey = en.nextElement();
				if (aliasKey.toLowerCase().contains("torvenor root ca")) {
					isAdded = true;
					break;
				}
			}
			ks.load(null); // load keychain
			return isAdded;
		} catch (Exception e) {
			fileLogger.info("Error while installing certificate " + e.getMessage());
			e.printStackTrace();
		}
		return isAdded;
	}

	/**
	 * Expects torvenor-root-public.cer in the working directory. certutil's output is only logged,
	 * and its success is not checked.
	 */
	private static void installCertificateOnWindows() {
		// The quotes keep the working-directory path as one argument even when it contains spaces.
		String path = "\"" + System.getProperty("user.dir") + "\\digio-root-public.cer\"";
		String command = "certutil -addstore \"Root\" " + path;
		try {
			Process process = Runtime.getRuntime().exec("cmd /c " + command);

			// Reading the output to end of stream waits for certutil to finish writing before the
			// output is logged.
			String theString = IOUtils.toString(process.getInputStream(), "UTF-8");
			loggingService.log(theString);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns "1", "2", "3" or null. The certificate policy is tried first; the issuer name is
	 * checked only when the policy gives no class.
	 */
	public static String getCertificateClass(X509Certificate certificate) throws IOException {
		String certificateClass = null;
		// getExtensionValue returns the extension wrapped in a DER OCTET STRING. The first read
		// unwraps it, and the second parses the CertificatePolicies sequence inside.
		byte[] extvalue = certificate.getExtensionValue(X509Extensions.CertificatePolicies.getId());
		if (extvalue != null) {
			DEROctetString oct = (DEROctetString) (new ASN1InputStream(new ByteArrayInputStream(extvalue))
					.readObject());
			ASN1Sequence seq = (ASN1Sequence) new ASN1InputStream(new ByteArrayInputStream(oct.getOctets()))
					.readObject();
			int pos = 0;
			if (seq.size() < pos + 1) {
				System.out.println("NULL AGAIN");
			}
			// Only the first policy in the sequence is examined.
			PolicyInformation pol = PolicyInformation.getInstance(seq.getObjectAt(pos));
			String id = pol.getPolicyIdentifier().getId();

			// The class is the last character of that policy's identifier, so an identifier ending
			// in 2 gives "2". Any other final character leaves the class null, and the issuer
			// check below decides.
			String tempChar = id.substring(id.length() - 1, id.length());
			if (tempChar.equals("1")) {
				certificateClass = "1";
			}
			if (tempChar.equals("2")) {
				certificateClass = "2";
			}
			if (tempChar.equals("3")) {
				certificateClass = "3";
			}
		}
		if (certificateClass == null) {
			Principal principal = certificate.getIssuerDN();
			if (principal != null) {
				String issuerCN = String.valueOf(principal.getName());
				// Roman numerals nest, so each test excludes the longer form. An issuer containing
				// "Class III" also contains "Class I" and "Class II", so it fails the first two
				// tests and reaches the third, giving "3". "Class II" without "Class III" gives
				// "2".
				if (!(issuerCN.contains("Class 1")
						|| (issuerCN.contains("Class I") && !issuerCN.contains("Class II")))) {
					if (issuerCN.contains("Class 2")
							|| (issuerCN.contains("Class II") && !issuerCN.contains("Class III"))) {
						certificateClass = "2";
					} else if (issuerCN.contains("Class 3") || issuerCN.contains("Class III")) {
						certificateClass = "3";
					}
				} else {
					certificateClass = "1";
				}
			}
		}
		// Null when neither the policy nor the issuer names a class.
		if (certificateClass != null) {
			certificateClass = certificateClass.replace("\"", "").trim();
		}
		return certificateClass;
	}

	/**
	 * Same as isTrusted: true only when a bundled root directly signed the certificate.
	 */
	public static boolean isUnderCca(X509Certificate certificate) {
		return isTrusted(certificate);
	}

	/**
	 * Each entry is a resource name looked up through Class.getResourceAsStream on
	 * ClassLoader.class, so a name without a leading slash resolves under the java/lang package.
	 */
	private static void addTrustCerts(Set<String> certList) throws IOException, GeneralSecurityException {
		for (String cert : certList) {
			InputStream keyFileStream = ClassLoader.class.getResourceAsStream(cert);
			X509Certificate trustedRoot = CertificateUtil.getCertificateFromFile(keyFileStream, "X.509", "BC");
			trustedCerts.add(trustedRoot);
		}
	}

	/**
	 * Returns true as soon as the certificate's signature verifies with one root's public key, so
	 * only certificates issued directly by a bundled root pass. With no roots it returns false.
	 * Any exception for a root is printed, and the next root is tried.
	 */
	public static Boolean isTrusted(X509Certificate x509Certificate) {
		for (X509Certificate trustedRoot : trustedCerts) {
			try {
				x509Certificate.verify(trustedRoot.getPublicKey());
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Expects the chain ordered leaf first, each certificate followed by its issuer. For [leaf,
	 * intermediate, root] it checks leaf against intermediate, then intermediate against root. The
	 * last element is never checked, and an empty or one-element chain returns true.
	 */
	public static Boolean verifyCertChainSource(X509Certificate[] chain) {
		for (int i = 0; i < (chain.length - 1); ++i) {
			if (!verifyCertificateSource(chain[i + 1], chain[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The issuer comes first in the arguments, then the certificate it should have signed; any
	 * verification exception yields false.
	 */
	public static Boolean verifyCertificateSource(X509Certificate parentCertificate, X509Certificate certificate) {
		try {
			certificate.verify(parentCertificate.getPublicKey());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Closes the stream whether or not parsing succeeds.
	 */
	private static X509Certificate getCertificateFromFile(InputStream inputStream, String certType, String jceProvider)
			throws GeneralSecurityException, IOException {
		X509Certificate cert = null;
		try {
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			cert = ((X509Certificate) certFactory.generateCertificate(inputStream));
		} catch (Throwable e) {
			// an unreadable certificate yields null
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
		}
		return cert;
	}
}
