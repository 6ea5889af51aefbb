/*
 * Exercises SignService end to end against a token that StandIns prepares. Each login goes through
 * initsign, whose PIN dialog the background thread of StandIns answers; the tests then sign a
 * hash, raw data or a generated PDF and check the result with BouncyCastle or PDFBox. State is
 * shared outside this class: the init flag of the Pksc11Helper instance, and the token, plug state
 * and PIN answer that StandIns keeps in static fields. plugToken resets these before each test and
 * restore puts the plug and PIN back afterwards, so a test that unplugs or answers wrongly does
 * not leave that for the next. Refusals are checked by the SignErrorCodes value carried by the
 * thrown SignException.
 */
package com.torvenor.offlinesign;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvenor.offlinesign.errrors.SignErrorCodes;
import com.torvenor.offlinesign.errrors.SignException;
import com.torvenor.offlinesign.helper.Pksc11Helper;
import com.torvenor.offlinesign.helper.pdf.PdfStringSearcher;
import com.torvenor.offlinesign.http.request.SignDataRequest;
import com.torvenor.offlinesign.http.request.SignHashRequest;
import com.torvenor.offlinesign.http.request.SignPdfRequest;
import com.torvenor.offlinesign.models.InitResponse;
import com.torvenor.offlinesign.models.RectCoordinates;
import com.torvenor.offlinesign.models.SignatureLocation;
import com.torvenor.offlinesign.models.enums.SignDisplayOnPage;
import com.torvenor.offlinesign.service.SignService;
import com.torvenor.offlinesign.utils.ApplicationUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.function.Consumer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * Login and signing with the ePass2003 stand-in and the softhsm2 token; the PIN dialog is answered
 * by StandIns as the user would. Needs a display (Xvfb).
 */
class SignServiceTest {
    /**
     * Fixed content that is signed both as a SHA-256 digest and as raw bytes; verify() needs these
     * same bytes as the detached content, so the signHash and signData results can both be checked
     * against it.
     */
    private static final byte[] DATA = "invoice 42: pay 100".getBytes(StandardCharsets.UTF_8);
    /**
     * Obtained through the static accessor that StatusServiceTest also calls.
     */
    private final SignService signService = SignService.getSignServiceInstance();

    /**
     * makeToken creates the token and starts the PIN answerer only on its first call; the steps
     * that follow plug the device, move the driver back and set the correct PIN, undoing whatever
     * an earlier test changed.
     */
    @BeforeEach
    void plugToken() throws Exception {
        StandIns.makeToken();
        StandIns.plugToken(true);
        StandIns.installDriver(true);
        StandIns.answerPinWith(StandIns.PIN);
    }

    /**
     * Restores only the plug state and the PIN answer; the test that reissues the certificate
     * restores it in its own finally block.
     */
    @AfterEach
    void restore() throws Exception {
        StandIns.plugToken(true);
        StandIns.answerPinWith(StandIns.PIN);
    }

    /**
     * Resets the helper's init flag before initsign, so every login starts from the
     * not-initialised state that signingNeedsDetailsAndALogin shows signHash refusing.
     */
    private InitResponse login() throws Exception {
        Pksc11Helper.getPksc11HelperInstance().setInitDone(false);
        return signService.initsign();
    }

    /** Certificate details as a page sends them back: the JSON /init answered. */
    private static InitResponse detailsOf(InitResponse initResponse, Consumer<InitResponse> change) {
        // A JSON round trip gives a separate InitResponse, so the change applied to it leaves the
        // original intact for later requests in the same test.
        InitResponse details = (InitResponse) ApplicationUtils.fromJson((String) ApplicationUtils.toJson(initResponse), InitResponse.class);
        // An empty lambda here yields an unaltered copy.
        change.accept(details);
        return details;
    }

    /**
     * Unwraps the SignException and compares its error code, so the test fails both when nothing
     * is thrown and when the wrong code is raised.
     */
    private static void assertFailsWith(SignErrorCodes code, Executable executable) {
        assertEquals(code, assertThrows(SignException.class, executable).getErrorCode());
    }

    private static SignHashRequest hashRequest(InitResponse details) throws Exception {
        SignHashRequest request = new SignHashRequest();
        // The hash is the Base64 of SHA-256 over DATA, so the PKCS#7 that signHash returns can be
        // verified as a detached signature over DATA itself.
        request.setHash(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(DATA)));
        // Passing null gives a request without certificate details, which
        // signingNeedsDetailsAndALogin expects to be refused.
        request.setCertificateDetails(details);
        return request;
    }

    /** Verifies a detached PKCS#7 over content with the certificate it carries; gives the signer's subject. */
    private static String verify(byte[] pkcs7, byte[] content) throws Exception {
        // The content is passed in separately because the signature is detached, and CMSSignedData
        // digests it during verification.
        CMSSignedData signedData = new CMSSignedData(new CMSProcessableByteArray(content), pkcs7);
        // Only the first signer is examined; next() throws if the signature carries none.
        SignerInformation signer = signedData.getSignerInfos().getSigners().iterator().next();
        // The certificate is looked up inside the PKCS#7 by the signer's SID, so the signature
        // must embed its own certificate, and next() fails the test if no embedded certificate
        // matches.
        X509CertificateHolder certificate = (X509CertificateHolder) signedData.getCertificates().getMatches(signer.getSID()).iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));
        // verifiers such as NSS find the signer's certificate by the issuer's exact encoding
        assertArrayEquals(certificate.getIssuer().getEncoded(), signer.getSID().getIssuer().getEncoded());
        // The subject is returned so that callers can check the signer's CN with contains.
        return certificate.getSubject().toString();
    }

    /**
     * Serial number and expiry are checked only for presence, because their values are not fixed
     * by this test.
     */
    @Test
    void initLogsInWithThePinTypedInTheDialog() throws Exception {
        InitResponse initResponse = login();

        assertTrue(initResponse.isStatus());
        assertEquals("Asha Verma", initResponse.getName());
        assertEquals("epass2003", initResponse.getProvider());
        assertNotNull(initResponse.getSerialNumber());
        assertNotNull(initResponse.getExpiryDate());
    }

    @Test
    void initRefusesWrongPinCancelAndMissingToken() throws Exception {
        // One flag reset serves all three refusals in turn: a wrong PIN gives KEY_LOAD_FAILURE, a
        // null answer makes the answerer press Cancel and gives PASSWORD_NOT_PROVIDED, and an
        // unplugged device gives NO_DEVICE_CONNECTED.
        Pksc11Helper.getPksc11HelperInstance().setInitDone(false);
        StandIns.answerPinWith("0000");
        assertFailsWith(SignErrorCodes.KEY_LOAD_FAILURE, signService::initsign);
        StandIns.answerPinWith(null);
        assertFailsWith(SignErrorCodes.PASSWORD_NOT_PROVIDED, signService::initsign);
        // Unplugging comes last because restore plugs the device back after the test.
        StandIns.plugToken(false);
        assertFailsWith(SignErrorCodes.NO_DEVICE_CONNECTED, signService::initsign);
    }

    @Test
    void signingNeedsDetailsAndALogin() throws Exception {
        InitResponse initResponse = login();
        // With a valid login, null details alone are enough for CERTIFICATE_DETAILS_MISSING.
        assertFailsWith(SignErrorCodes.CERTIFICATE_DETAILS_MISSING, () -> signService.signHash(hashRequest(null)));

        // Clearing the flag after a successful login makes otherwise valid details fail with
        // INIT_NOT_DONE, so signing depends on the flag and not on holding details from an earlier
        // login.
        Pksc11Helper.getPksc11HelperInstance().setInitDone(false);
        assertFailsWith(SignErrorCodes.INIT_NOT_DONE, () -> signService.signHash(hashRequest(initResponse)));
    }

    @Test
    void signedHashAndDataVerify() throws Exception {
        InitResponse initResponse = login();

        // The pkcs7Response is Base64 and is decoded before verification against the original
        // DATA.
        byte[] hashPkcs7 = Base64.getDecoder().decode(signService.signHash(hashRequest(detailsOf(initResponse, d -> { }))).getPkcs7Response());
        assertTrue(verify(hashPkcs7, DATA).contains("CN=Asha Verma"));

        SignDataRequest dataRequest = new SignDataRequest();
        dataRequest.setData(Base64.getEncoder().encodeToString(DATA));
        dataRequest.setCertificateDetails(detailsOf(initResponse, d -> { }));
        // signData receives DATA itself in Base64, yet its PKCS#7 verifies against the same bytes
        // as the hash route, so both routes yield a detached signature over DATA.
        byte[] dataPkcs7 = Base64.getDecoder().decode(signService.signData(dataRequest).getPkcs7Response());
        assertTrue(verify(dataPkcs7, DATA).contains("CN=Asha Verma"));
    }

    @Test
    void certificateChecksRefuseWhatTheCertificateLacks() throws Exception {
        // Each case logs in afresh and alters one field of the returned details: an organisation
        // name the certificate lacks, a different signer name, a wrong serial number, or a request
        // to check the issuing CA, which this token's certificate does not pass.
        InitResponse initResponse = login();
        assertFailsWith(SignErrorCodes.CERTIFICATE_ORG_DETAILS_INVALID, () -> signService.signHash(hashRequest(
                detailsOf(initResponse, d -> d.getCertificateChecks().setOrgName("Other Company")))));

        InitResponse second = login();
        assertFailsWith(SignErrorCodes.SIGNER_NAME_MISMATCH, () -> signService.signHash(hashRequest(
                detailsOf(second, d -> d.getCertificateChecks().setSignerName("Ravi Kumar")))));

        InitResponse third = login();
        assertFailsWith(SignErrorCodes.CERTIFICATE_DETAILS_MISMATCH, () -> signService.signHash(hashRequest(
                detailsOf(third, d -> d.setSerialNumber("12345")))));

        InitResponse fourth = login();
        assertFailsWith(SignErrorCodes.CCA_SIGNATURE_VERIFICATION_FAILED, () -> signService.signHash(hashRequest(
                detailsOf(fourth, d -> d.getCertificateChecks().setCheakCa(true)))));
    }

    @Test
    void certificateWithoutOrganisationOrClassIsRefusedWithItsSignError() throws Exception {
        // Reissues the token certificate with a CN-only subject and an empty policy argument; the
        // finally block reruns the script without arguments so that later tests get the usual
        // certificate.
        StandIns.remakeToken("/CN=Asha Verma", "");
        try {
            InitResponse initResponse = login();
            assertEquals("Asha Verma", initResponse.getName());
            // An organisation check against a certificate that carries no organisation gives
            // CERTIFICATE_ORG_DETAILS_INVALID.
            assertFailsWith(SignErrorCodes.CERTIFICATE_ORG_DETAILS_INVALID, () -> signService.signHash(hashRequest(
                    detailsOf(initResponse, d -> d.getCertificateChecks().setOrgName("Example Traders")))));

            InitResponse second = login();
            // With nothing changed in the details, the same certificate still fails, this time
            // with CERTIFICATE_CLASS_INVALID.
            assertFailsWith(SignErrorCodes.CERTIFICATE_CLASS_INVALID, () -> signService.signHash(hashRequest(detailsOf(second, d -> { }))));
        } finally {
            StandIns.remakeToken();
        }
    }

    /** A two-page PDF with the given text on page 2. */
    private static String pdfWith(String text) throws Exception {
        // Page 1 stays empty and the text goes on page 2, so the tests can tell FIRST, LAST and
        // CUSTOM placement apart by page number.
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            document.addPage(new PDPage());
            PDPage second = new PDPage();
            document.addPage(second);
            try (PDPageContentStream content = new PDPageContentStream(document, second)) {
                content.beginText();
                content.setFont(PDType1Font.HELVETICA, 12);
                // The text starts at x=100, y=200 in PDF user space, the figures that
                // placeholderIsFoundWhereItStandsOrRefused checks the found rectangle against.
                content.newLineAtOffset(100, 200);
                content.showText(text);
                content.endText();
            }
            document.save(out);
            // The PDF is returned Base64-encoded, the form that SignPdfRequest carries.
            return Base64.getEncoder().encodeToString(out.toByteArray());
        }
    }

    /**
     * Reason and location are fixed and only the placement varies; CUSTOM with no coordinates
     * makes the service look for the placeholder, as the last placements below show.
     */
    private SignPdfRequest pdfRequest(String pdf, InitResponse initResponse, SignDisplayOnPage displayOnPage) {
        SignPdfRequest request = new SignPdfRequest();
        request.setPdf(pdf);
        request.setReason("Approval");
        request.setLocation("Pune");
        request.setDisplayOnPage(displayOnPage);
        request.setCertificateDetails(detailsOf(initResponse, d -> { }));
        return request;
    }

    /** Checks the signature over the signed PDF's byte ranges; gives the page its widget stands on. */
    private static int assertSignatureValid(String signedPdf) throws Exception {
        byte[] pdf = Base64.getDecoder().decode(signedPdf);
        try (PDDocument document = PDDocument.load(pdf)) {
            // The document carries only the signature the service just added, so the last one is
            // that signature.
            PDSignature signature = document.getLastSignatureDictionary();
            int[] byteRange = signature.getByteRange();
            // The second range must end at the end of the file, so the signature covers everything
            // but its Contents hole; for example, a 20000-byte file with ranges 0, 8000, 18000,
            // 2000 passes, since 18000 + 2000 = 20000.
            assertEquals(pdf.length, byteRange[2] + byteRange[3]);
            // getContents takes the PKCS#7 out of the hole and getSignedContent joins the two
            // ranges, so verify checks exactly the signed bytes.
            assertTrue(verify(signature.getContents(pdf), signature.getSignedContent(pdf)).contains("CN=Asha Verma"));
            assertEquals("Asha Verma", signature.getName());
            // The widget's page is found in the page list and shifted to a 1-based number; a page
            // that is not in the list gives indexOf -1, so the method returns 0.
            return document.getPages().indexOf(document.getSignatureFields().get(0).getWidgets().get(0).getPage()) + 1;
        }
    }

    @Test
    void signedPdfValidatesWhereverTheSignatureIsPlaced() throws Exception {
        InitResponse initResponse = login();
        String pdf = pdfWith("Signed by @Signatory on the day");

        // In this two-page document, FIRST and LAST place the widget on pages 1 and 2.
        assertEquals(1, assertSignatureValid(signService.signPdf(pdfRequest(pdf, initResponse, SignDisplayOnPage.FIRST)).getPdf()));
        assertEquals(2, assertSignatureValid(signService.signPdf(pdfRequest(pdf, initResponse, SignDisplayOnPage.LAST)).getPdf()));

        // CUSTOM with explicit coordinates and pageNo 2 places the widget in the rectangle from
        // 300,500 to 440,540 on page 2.
        SignPdfRequest given = pdfRequest(pdf, initResponse, SignDisplayOnPage.CUSTOM);
        RectCoordinates coordinates = new RectCoordinates();
        coordinates.setLlx(300);
        coordinates.setLly(500);
        coordinates.setUrx(440);
        coordinates.setUry(540);
        given.setCoordinates(coordinates);
        given.setPageNo(2);
        assertEquals(2, assertSignatureValid(signService.signPdf(given).getPdf()));

        // CUSTOM without coordinates still lands on page 2, where the placeholder text stands.
        assertEquals(2, assertSignatureValid(signService.signPdf(pdfRequest(pdf, initResponse, SignDisplayOnPage.CUSTOM)).getPdf()));
    }

    @Test
    void placeholderIsFoundWhereItStandsOrRefused() throws Exception {
        // The searcher is called directly, without a login, to check where it locates the
        // placeholder.
        SignatureLocation location = new PdfStringSearcher(pdfWith("Signed by @Signatory on the day"), "@Signatory").getSignatureLocation();
        assertEquals(2, location.getPageNo());
        RectCoordinates rect = location.getRectCoordinates();
        // The box must start to the right of the text origin at x=100 and end before x=250, which
        // leaves room for the 12-point words before and including the placeholder.
        assertTrue(rect.getLlx() > 100 && rect.getLlx() < rect.getUrx() && rect.getUrx() < 250, "x " + rect.getLlx() + ".." + rect.getUrx());
        // Vertically the box must reach down to the baseline at y=200 and top out less than 20
        // points above it, about one line of 12-point text.
        assertTrue(rect.getLly() <= 200 && rect.getUry() > 200 && rect.getUry() < 220, "y " + rect.getLly() + ".." + rect.getUry());

        InitResponse initResponse = login();
        // A PDF without the placeholder makes CUSTOM placement with no coordinates fail with
        // SIGNATURE_PLACE_HOLDER_NOT_FOUND.
        assertFailsWith(SignErrorCodes.SIGNATURE_PLACE_HOLDER_NOT_FOUND,
                () -> signService.signPdf(pdfRequest(pdfWith("No place for a signature"), initResponse, SignDisplayOnPage.CUSTOM)));
    }
}
