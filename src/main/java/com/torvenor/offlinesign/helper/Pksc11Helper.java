/*
 * Opens a keystore on a signing device, either the Windows certificate store through SunMSCAPI or
 * a PKCS#11 token through a configured SunPKCS11 provider. It then picks a signing key and
 * certificate, checks that certificate against rules supplied by the caller, and signs hashes or
 * raw data into DER-encoded PKCS#7 SignedData. init must succeed first, because it fills the
 * shared fields pk, cert, signerCert, chain and alias that signHash and signData read. initDone
 * records whether the chosen alias, and for PKCS#11 the logged-in keystore, can be reused. Failed
 * checks and signing errors clear initDone, so the next init starts over. One instance is built in
 * the static block and handed out by getPksc11HelperInstance.
 */
package com.torvenor.offlinesign.helper;

import com.torvenor.offlinesign.LoggingService;
import com.torvenor.offlinesign.constants.ApplicationConstants;
import com.torvenor.offlinesign.errrors.SignErrorCodes;
import com.torvenor.offlinesign.errrors.SignException;
import com.torvenor.offlinesign.helper.installation.InstallationHelper;
import com.torvenor.offlinesign.http.request.SignDataRequest;
import com.torvenor.offlinesign.http.request.SignHashRequest;
import com.torvenor.offlinesign.models.CertInfo;
import com.torvenor.offlinesign.models.CertificateChecks;
import com.torvenor.offlinesign.models.InitResponse;
import com.torvenor.offlinesign.models.enums.SecurityProvider;
import com.torvenor.offlinesign.utils.ApplicationUtils;
import com.torvenor.offlinesign.utils.CertificateUtil;
import com.torvenor.offlinesign.utils.SmartCardUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.security.pkcs.ContentInfo;
import sun.security.pkcs.PKCS7;
import sun.security.pkcs.SignerInfo;
import sun.security.util.DerOutputStream;
import sun.security.x509.AlgorithmId;

public class Pksc11Helper {
    static LoggingService loggingService = LoggingService.getInstance();
    static Logger fileLogger = LoggerFactory.getLogger("SmartClient ");
    private static Pksc11Helper pksc11HelperInstance;
    /**
     * Set to true only at the very end of a successful init; while it is true, init skips PKCS#11
     * setup and login and reloads signingAlias instead of asking the user to choose a certificate
     * again.
     */
    public boolean initDone;
    /**
     * init passes this value, prefixed with "--", to SunPKCS11.configure, which reads that form as
     * inline configuration text rather than a file name; setAndGetpksc11Config replaces the whole
     * value.
     */
    public String pkcs11Config;
    public PrivateKey pk;
    public Certificate[] chain;
    private ByteArrayInputStream pkcs11ConfigStream;
    public String nameOnCert;
    public String providerName;
    private KeyStore keyStore;
    private boolean removeProvider;
    private Class pkcs11Class;
    public Object providerPKCS11;
    String pkAlias;
    Certificate signerCert;
    X509Certificate cert = null;
    String alias = null;
    String signingAlias;
    /**
     * Reported in the SESSION_INALID exception when alias scanning or selection fails in init;
     * skipping a certificate that has no key usage overwrites it, so that reason is reported
     * instead.
     */
    String errMsg = "Your Session has expired. Please retry";
    String password = "";
    /**
     * Lookup table used by byteArray2Hex to map each nibble value from 0 to 15 to a lowercase
     * digit.
     */
    private static final char[] hex = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};


    static {
        pksc11HelperInstance = new Pksc11Helper();
    }

    public static Pksc11Helper getPksc11HelperInstance() {
        return pksc11HelperInstance;
    }

    private Pksc11Helper() {
        this.initDone = false;
        this.pkcs11Config = "name=eToken\nlibrary=";
        this.removeProvider = false;
    }

    /**
     * The whole libraryPath becomes the provider configuration text, not just the library entry.
     * The returned singleton is this same object, because the constructor is private and only the
     * static block calls it.
     */
    public Pksc11Helper setAndGetpksc11Config(final String libraryPath, final String providerName) {
        pkcs11Config = libraryPath;
        this.providerName = providerName;
        return getPksc11HelperInstance();
    }


    /**
     * Each byte becomes two lowercase hex digits, high nibble first, so the output is twice as
     * long as the input; for example, 0x3C masks to nibbles 3 and 12, giving hex[3] and hex[12],
     * which is "3c".
     */
    private String byteArray2Hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(hex[(b & 0xF0) >> 4]);
            sb.append(hex[b & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * Returns the chosen certificate's name, expiry, serial number and provider, with status true.
     * Each failed check clears initDone and throws SignException. When certDetails is null, only
     * the expiry check runs on the certificate.
     */
    public InitResponse init(InitResponse certDetails) throws KeyStoreException, CertificateException,
            NoSuchAlgorithmException, IOException, UnrecoverableKeyException, ClassNotFoundException, SignException,
            NoSuchProviderException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
        InitResponse initRespose = new InitResponse();

        if (!SmartCardUtil.isSupportedProviderForOs()) {
            throw new SignException(SignErrorCodes.OS_DEVICE_INCOMPATIBLE);
        }

        // The Windows store is reopened on every call and needs no password; the initDone shortcut
        // below applies only to the PKCS#11 path.
        if (InstallationHelper.getSupportedProvider() == SecurityProvider.SUNMSCAPI) {
            keyStore = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
            keyStore.load(null, null);
            providerName = "SunMSCAPI";
        } else {

            removeProvider = true;
            providerName = "SunPKCS11-eToken";

            // Runs on the first init and after any failure: it configures and registers the
            // provider and logs in. When initDone is true, the keystore already loaded for the
            // earlier session is reused as it is.
            if (!this.initDone) {

                // Check driver was installed successfully
                if (!InstallationHelper.isDriverInstalled) {
                    throw new SignException(SignErrorCodes.DRIVER_NOT_FOUND);
                }
                pkcs11ConfigStream = new ByteArrayInputStream((pkcs11Config).getBytes());
                // Kept so that signHash and signData can call the provider's logout method by
                // reflection after a signing error.
                pkcs11Class = Class.forName("sun.security.pkcs11.SunPKCS11");
                providerPKCS11 = Security.getProvider("SunPKCS11").configure("--" + pkcs11Config);
                Security.addProvider((Provider) providerPKCS11);
                Provider provider = (Provider) providerPKCS11;
                keyStore = KeyStore.getInstance("PKCS11", provider);
                password = ApplicationUtils.getPassword();
                if (password == null) {
                    fileLogger.error("Password not provided");
                    throw new SignException(SignErrorCodes.PASSWORD_NOT_PROVIDED);
                }
                try {
                    // Loading the PKCS#11 keystore with the password performs the token login; any
                    // failure here, such as a wrong PIN, is reported as KEY_LOAD_FAILURE.
                    keyStore.load(null, password.toCharArray());
                } catch (Exception e) {
                    initDone = false;
                    fileLogger.error("Keystore loading failed");
                    throw new SignException(SignErrorCodes.KEY_LOAD_FAILURE);
                }
            }

        }

        List<PrivateKey> privateKeyList = new ArrayList<>();
        List<CertInfo> certList = new ArrayList<>();
        String rand = "12345678";
        try {

            // Keeps an alias only when it has a private key, its certificate carries a key usage
            // extension, and bit 0 (digitalSignature in X.509) is set. The loop overwrites the
            // fields pk, cert and alias on each pass until the selection below sets them again. A
            // subject without a CN makes the [0] index throw, which ends in the catch below.
            for (Enumeration<String> aliasesEnum = keyStore.aliases(); aliasesEnum.hasMoreElements(); ) {
                alias = aliasesEnum.nextElement();
                pk = (PrivateKey) keyStore.getKey(alias, rand.toCharArray());
                if (pk != null) {

                    cert = (X509Certificate) keyStore.getCertificate(alias);
                    boolean[] keyUsage = cert.getKeyUsage();
                    fileLogger.info("key usage found : " + Arrays.toString(keyUsage));
                    if (keyUsage == null) {
                        errMsg = "Key usage not recognized. Please use valid certificates for signing";
                        fileLogger.error("Key usage not detected");
                        continue;
                    } else {
                        fileLogger.info("Key extracted for signing ");
                        final Date certDate = cert.getNotAfter();
                        final X500Name x500name = new JcaX509CertificateHolder(cert).getSubject();
                        final RDN cn = x500name.getRDNs(BCStyle.CN)[0];
                        nameOnCert = IETFUtils.valueToString(cn.getFirst().getValue());
                        CertInfo certInfo = new CertInfo();
                        certInfo.setAlias(alias);
                        certInfo.setName(nameOnCert);
                        certInfo.setDate(String.valueOf(certDate));
                        if (keyUsage[0]) {
                            privateKeyList.add(pk);
                            certList.add(certInfo);
                        }
                    }
                }
            }

            // On a fresh init the user is asked to choose only when there are two or more
            // candidates; with one candidate, index 0 is used. With none, get(0) throws, and the
            // catch turns that into SESSION_INALID carrying errMsg. signingAlias remembers the
            // choice for later inits.
            if (!this.initDone) {
                fileLogger.info("Number of Keys found for signing : " + privateKeyList.size());
                int aliasIndex = 0;
                if (certList.size() > 1) {
                    aliasIndex = ApplicationUtils.getSelectedCertificate(certList);
                }
                pk = privateKeyList.get(aliasIndex);
                alias = certList.get(aliasIndex).getAlias();
                signingAlias = alias;
                cert = (X509Certificate) keyStore.getCertificate(alias);
            }
            else{
                    // When reusing a session, the key and certificate are reloaded for the
                    // remembered alias, without scanning again or prompting.
                    alias = signingAlias;
                    pk = (PrivateKey) keyStore.getKey(alias, rand.toCharArray());
                    cert = (X509Certificate) keyStore.getCertificate(alias);
            }


        } catch (Exception e) {
            // Any exception during scanning or selection, including the case where no usable key
            // exists, clears initDone and surfaces as SESSION_INALID with the current errMsg.
            this.initDone = false;
            loggingService.log(errMsg);
            fileLogger.error(errMsg);
            throw new SignException(errMsg, SignErrorCodes.SESSION_INALID);
        }
        CertificateChecks certificateChecks = null;
        // The name, expiry, serial number and provider are filled in, and expiry is checked, only
        // for X.509 certificates.
        if (cert.getType().equals("X.509")) {
            // Check certificate expiry
            Date currentDate = new java.util.Date();
            final Date certDate = cert.getNotAfter();

            final X500Name x500name = new JcaX509CertificateHolder(cert).getSubject();
            final RDN cn = x500name.getRDNs(BCStyle.CN)[0];
            nameOnCert = IETFUtils.valueToString(cn.getFirst().getValue());

            final RDN[] organisations = x500name.getRDNs(BCStyle.O);
            final RDN organisation = organisations.length > 0 ? organisations[0] : null;
            if (certDetails != null) {
                certificateChecks = certDetails.getCertificateChecks();
                // Requires the certificate now connected to match the details from an earlier init
                // response, field by field. Each value is compared as String.valueOf text, so null
                // on both sides compares "null" with "null" and matches. The provider is compared
                // with SmartCardUtil's current provider name.
                if (!(String.valueOf(nameOnCert).equals(String.valueOf(certDetails.getName())) && String.valueOf(certDate).equals(String.valueOf(certDetails.getExpiryDate())) && String.valueOf(cert.getSerialNumber()).equals(String.valueOf(certDetails.getSerialNumber()))
                        && SmartCardUtil.getProviderName().toString().equals(String.valueOf(certDetails.getProvider())))) {
                    this.initDone = false;
                    fileLogger.error("Signer Certificate data mismatches with currently connected device");
                    throw new SignException(SignErrorCodes.CERTIFICATE_DETAILS_MISMATCH);
                }
                // A subject without an O part is treated as empty text for the organisation
                // pattern check below.
                String organisationName = organisation == null ? "" : IETFUtils.valueToString(organisation.getFirst().getValue());
                // The configured signer name and organisation are compiled as regular expressions
                // after lowercasing and only need to be found somewhere in the lowercased CN or O,
                // not to match it whole; for example, the pattern "acme" passes for "Acme Ltd".
                if (!Pattern.compile(certificateChecks.getSignerName().toLowerCase()).matcher(nameOnCert.toLowerCase()).find()) {
                    this.initDone = false;
                    fileLogger.error("Signer Certificate data mismatches with currently connected device");
                    throw new SignException(SignErrorCodes.SIGNER_NAME_MISMATCH);
                }
                if (!Pattern.compile(certificateChecks.getOrgName().toLowerCase()).matcher(organisationName.toLowerCase()).find()) {
                    this.initDone = false;
                    fileLogger.error("Organisation unauthorised to sign");
                    throw new SignException(SignErrorCodes.CERTIFICATE_ORG_DETAILS_INVALID);
                }

                // The class value is turned to text, stripped of double quotes and trimmed; only
                // "2" or "3" is accepted at all.
                String certificateClass = String.valueOf(CertificateUtil.getCertificateClass(cert)).replace("\"", "").trim();
                loggingService.log("Certificate class" + certificateClass);
                fileLogger.info("Certificate class : " + certificateClass);
                if (!(certificateClass.equals("2") || certificateClass.equals("3"))) {
                    this.initDone = false;
                    fileLogger.error("Invalid signing certificate class for production use");
                    throw new SignException(SignErrorCodes.CERTIFICATE_CLASS_INVALID);
                }
                // When both flags are set, class 2 wins; "0" means the caller asked for no
                // particular class.
                String requestedClassCheck = certificateChecks.isCheckClass2() ? "2" : (certificateChecks.isCheckClass3() ? "3" : "0");
                if (!requestedClassCheck.equals("0") && !certificateClass.equalsIgnoreCase(requestedClassCheck)) {
                    this.initDone = false;
                    String errMsg = "You can only sign with class " + requestedClassCheck + " certificate";
                    fileLogger.error(errMsg);
                    throw new SignException(errMsg, SignErrorCodes.CERTIFICATE_CLASS_INVALID);
                }
                // The CA check needs at least a leaf and one issuer in the chain. The last element
                // is tested as the root with isUnderCca, then the whole chain goes to
                // verifyCertChainSource; the cast to X509Certificate[] holds only if the keystore
                // returned an array of that type.
                if (certificateChecks.cheakCa) {
                    chain = keyStore.getCertificateChain(alias);
                    fileLogger.info("Certificate chain length : " + chain.length);
                    if (chain.length < 2) {
                        this.initDone = false;
                        fileLogger.error("Invalid certificate chain length. CA certificate check can't be processed");
                        throw new SignException("Invalid certificate chain length. CA certificate check can't be processed", SignErrorCodes.CCA_SIGNATURE_VERIFICATION_FAILED);
                    } else if (!CertificateUtil.isUnderCca((X509Certificate) chain[chain.length - 1])) {
                        this.initDone = false;
                        fileLogger.error("CCA root Signature verification failed");
                        throw new SignException(SignErrorCodes.CCA_SIGNATURE_VERIFICATION_FAILED);
                    } else if (!CertificateUtil.verifyCertChainSource((X509Certificate[]) chain)) {
                        this.initDone = false;
                        fileLogger.error("Unauthorised certificate issuer");
                        throw new SignException(SignErrorCodes.INVALID_CERTIFICATE_ISSUER);
                    }
                }
            }

            // The expiry check runs whether or not certDetails was given; only the notAfter date
            // is compared with the current time.
            if (currentDate.after(certDate)) {
                this.initDone = false;
                fileLogger.error("Signing certificate date expired");
                throw new SignException("Certificate date expired", SignErrorCodes.CERTICATE_EXPIRED);
            }

            initRespose.setName(nameOnCert);
            initRespose.setExpiryDate(String.valueOf(certDate));
            initRespose.setSerialNumber(String.valueOf(cert.getSerialNumber()));
            initRespose.setProvider(SmartCardUtil.getProviderName().toString());
        }

        // These are the fields signHash and signData read: the signer certificate supplies the
        // issuer and serial number, and the chain supplies the certificates embedded in the
        // PKCS#7.
        pkAlias = alias;
        chain = keyStore.getCertificateChain(alias);
        signerCert = keyStore.getCertificate(alias);
        // Success depends only on a private key being present; initDone becomes true here and
        // nowhere else in init.
        if (this.pk != null) {
            loggingService.log("Init successful");
            fileLogger.info("Init successful");
            initRespose.setStatus(true);
            this.initDone = true;
            return initRespose;
        } else {
            this.initDone = false;
            loggingService.log("Private key not present or corrupted or removed");
            fileLogger.error("Private key not present or corrupted or removed");
            throw new SignException(SignErrorCodes.PRIVATE_KEY_LOAD_FAILED);
        }
    }

    /**
     * Expects the Base64 request hash to be an already computed SHA-256 digest, because the
     * DigestInfo below always names id_sha256. It pads and encrypts that DigestInfo with the
     * private key, which does not hash again, and wraps the result in detached PKCS#7 SignedData.
     * It needs a successful init for pk, signerCert and chain.
     */
    public byte[] signHash(SignHashRequest signHashRequest) throws Exception {
        if (InstallationHelper.getSupportedProvider() == SecurityProvider.SUNPKCS11) {
            // Security.addProvider does nothing and returns -1 when a provider with the same name
            // is already installed, so repeated calls are harmless.
            Security.addProvider((Provider) providerPKCS11);
        }
        byte[] hash = Base64.decode(signHashRequest.getHash());
        // read a X509 Certificate
        X509Certificate x509 = (X509Certificate) signerCert;
        // next read the digest algorithm information
        String digestAlgorithm = ApplicationConstants.HASH_ALGORITHM;
        // The digest algorithm listed in the SignedData comes from
        // ApplicationConstants.HASH_ALGORITHM, while the DigestInfo below names SHA-256 on its
        // own.
        AlgorithmId[] digestAlgorithmIds = {AlgorithmId.get(digestAlgorithm)};
        /***********This is the actual call to make a signature with the eToken inserted in machine **************************/
        // Encrypt the DER-encoded DigestInfo with the private key to get a raw RSA signature
        byte[] data = null;
        try {
            // With an RSA private key, the "RSA" cipher in encrypt mode applies PKCS#1 v1.5 block
            // type 1 padding, so encrypting the DER DigestInfo gives the same bytes as a standard
            // RSA signature over that digest.
            Cipher c = Cipher.getInstance(pk.getAlgorithm());
            c.init(Cipher.ENCRYPT_MODE, pk);
            // PKCS#1 v1.5 wants the digest algorithm with NULL parameters
            DigestInfo di = new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE), hash);
            byte[] digestInfo = di.getEncoded();
            data = c.doFinal(digestInfo);
        } catch (Exception e) {
            // On any signing error, initDone is cleared, and for PKCS#11 the provider is logged
            // out by reflection so the next init logs in again. The method then always throws
            // SESSION_INALID, unless logout itself throws first.
            initDone = false;
            if (InstallationHelper.getSupportedProvider() == SecurityProvider.SUNPKCS11) {
                providerName = "SunPKCS11-eToken";
                final Method method = pkcs11Class.getDeclaredMethod("logout");
                method.invoke(providerPKCS11);
                loggingService.log("Logged out and closing the session");
            }
            throw new SignException("Your Session has expired. Please retry", SignErrorCodes.SESSION_INALID);
        }

        /***************Now we construct a ContentInfo with signature and certificate chain, also used digestAlgorithms***************/
        ContentInfo contentInfo = new ContentInfo(ContentInfo.DATA_OID, null);
        // A null chain gives an empty certificate list instead of a NullPointerException.
        int length = chain == null ? 0 : chain.length;
        X509Certificate[] certificates = new X509Certificate[length];
        for (int i = 0; i < length; ++i)
            certificates[i] = (X509Certificate) chain[i];
        /********************construct PKCS7 ******************/
        BigInteger serial = x509.getSerialNumber();
        AlgorithmId dAlgId = AlgorithmId.getAlgorithmId(digestAlgorithm);
        // The signer is identified by the issuer name and serial number of the certificate, with
        // plain rsaEncryption as the signature algorithm. No authenticated attributes are
        // included, so the signature covers the content digest directly.
        SignerInfo si = new SignerInfo(sun.security.x509.X500Name.asX500Name(x509.getIssuerX500Principal()), serial, dAlgId, new AlgorithmId(AlgorithmId.RSAEncryption_oid), data);
        SignerInfo[] signerInfos = {si};
        // finally you can construct a PKCS7 object
        PKCS7 p7 = new PKCS7(digestAlgorithmIds, contentInfo, certificates, signerInfos);
        /************once you get a PKCS7 you can encode it and output bytes of it********/
        ByteArrayOutputStream bytes = new DerOutputStream();
        // DerOutputStream extends ByteArrayOutputStream, so toByteArray returns the DER encoding
        // of the complete SignedData ContentInfo.
        p7.encodeSignedData(bytes);
        return bytes.toByteArray();
    }

    /**
     * Unlike signHash, this method receives the raw data and lets SHA256WithRSA hash it during
     * signing. After that, the PKCS#7 is assembled exactly as in signHash. Because no provider is
     * named, JCA delays the choice until initSign and picks a provider that accepts this private
     * key.
     */
    public byte[] signData(SignDataRequest signDataRequest) throws Exception {
        if (InstallationHelper.getSupportedProvider() == SecurityProvider.SUNPKCS11) {
            Security.addProvider((Provider) providerPKCS11);
        }
        byte[] rawDataToSign = Base64.decode(signDataRequest.getData());

        // read a X509 Certificate
        X509Certificate x509 = (X509Certificate) signerCert;
        // next read the digest algorithm information
        String digestAlgorithm = ApplicationConstants.HASH_ALGORITHM;
        AlgorithmId[] digestAlgorithmIds = {AlgorithmId.get(digestAlgorithm)};

        Signature signature = Signature.getInstance("SHA256WithRSA");
        byte[] signedData = null;
        try {
            signature.initSign(pk);
            signature.update(rawDataToSign);
            signedData = signature.sign();
        } catch (Exception e) {
            // Error handling is the same as in signHash: the session state is cleared, PKCS#11 is
            // logged out, and SESSION_INALID is thrown.
            initDone = false;
            if (InstallationHelper.getSupportedProvider() == SecurityProvider.SUNPKCS11) {
                providerName = "SunPKCS11-eToken";
                final Method method = pkcs11Class.getDeclaredMethod("logout");
                method.invoke(providerPKCS11);
                loggingService.log("Logged out and closing the session");
            }
            throw new SignException("Your Session has expired. Please retry", SignErrorCodes.SESSION_INALID);
        }

        /***************Now we construct a ContentInfo with signature and certificate chain, also used digestAlgorithms***************/
        ContentInfo contentInfo = new ContentInfo(ContentInfo.DATA_OID, null);
        int length = chain == null ? 0 : chain.length;
        X509Certificate[] certificates = new X509Certificate[length];
        for (int i = 0; i < length; ++i)
            certificates[i] = (X509Certificate) chain[i];
        /********************construct PKCS7 ******************/
        BigInteger serial = x509.getSerialNumber();
        AlgorithmId dAlgId = AlgorithmId.getAlgorithmId(digestAlgorithm);
        SignerInfo si = new SignerInfo(sun.security.x509.X500Name.asX500Name(x509.getIssuerX500Principal()), serial, dAlgId, new AlgorithmId(AlgorithmId.RSAEncryption_oid), signedData);
        SignerInfo[] signerInfos = {si};
        // finally you can construct a PKCS7 object
        PKCS7 p7 = new PKCS7(digestAlgorithmIds, contentInfo, certificates, signerInfos);
        /************once you get a PKCS7 you can encode it and output bytes of it********/
        ByteArrayOutputStream bytes = new DerOutputStream();
        p7.encodeSignedData(bytes);
        return bytes.toByteArray();
    }

    public boolean isInitDone() {
        return this.initDone;
    }

    public String getPkcs11Config() {
        return this.pkcs11Config;
    }

    public PrivateKey getPk() {
        return this.pk;
    }

    public Certificate[] getChain() {
        return this.chain;
    }

    public ByteArrayInputStream getPkcs11ConfigStream() {
        return this.pkcs11ConfigStream;
    }

    public String getNameOnCert() {
        return this.nameOnCert;
    }

    public String getProviderName() {
        return this.providerName;
    }

    public KeyStore getKeyStore() {
        return this.keyStore;
    }

    public boolean isRemoveProvider() {
        return this.removeProvider;
    }

    public Class getPkcs11Class() {
        return this.pkcs11Class;
    }

    public Object getProviderPKCS11() {
        return this.providerPKCS11;
    }

    public String getPkAlias() {
        return this.pkAlias;
    }

    public Certificate getSignerCert() {
        return this.signerCert;
    }

    public X509Certificate getCert() {
        return this.cert;
    }

    public String getAlias() {
        return this.alias;
    }

    public String getSigningAlias() {
        return this.signingAlias;
    }

    public String getErrMsg() {
        return this.errMsg;
    }

    public String getPassword() {
        return this.password;
    }

    public void setInitDone(boolean initDone) {
        this.initDone = initDone;
    }

    public void setPkcs11Config(String pkcs11Config) {
        this.pkcs11Config = pkcs11Config;
    }

    public void setPk(PrivateKey pk) {
        this.pk = pk;
    }

    public void setChain(Certificate[] chain) {
        this.chain = chain;
    }

    public void setPkcs11ConfigStream(ByteArrayInputStream pkcs11ConfigStream) {
        this.pkcs11ConfigStream = pkcs11ConfigStream;
    }

    public void setNameOnCert(String nameOnCert) {
        this.nameOnCert = nameOnCert;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public void setKeyStore(KeyStore keyStore) {
        this.keyStore = keyStore;
    }

    public void setRemoveProvider(boolean removeProvider) {
        this.removeProvider = removeProvider;
    }

    public void setPkcs11Class(Class pkcs11Class) {
        this.pkcs11Class = pkcs11Class;
    }

    public void setProviderPKCS11(Object providerPKCS11) {
        this.providerPKCS11 = providerPKCS11;
    }

    public void setPkAlias(String pkAlias) {
        this.pkAlias = pkAlias;
    }

    public void setSignerCert(Certificate signerCert) {
        this.signerCert = signerCert;
    }

    public void setCert(X509Certificate cert) {
        this.cert = cert;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setSigningAlias(String signingAlias) {
        this.signingAlias = signingAlias;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
