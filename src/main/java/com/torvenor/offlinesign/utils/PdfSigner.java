package com.torvenor.offlinesign.utils;

import com.torvenor.offlinesign.models.RectCoordinates;
import com.torvenor.offlinesign.models.enums.SignDisplayOnPage;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDate;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignature;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfString;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.util.encoders.Base64;

import sun.security.pkcs.PKCS7;

/**
 * PDFSigner class used for signing PDF files
 * 
 */
public class PdfSigner {

    PdfSignatureAppearance signatureAppearance = null;

    // Stream to hold PDF content after signing
    ByteArrayOutputStream byteArrayOutputStream = null;

    private static final int FIRST_SIGNATURE_RIGHT_OFFSET = 0;
    /**
     * bottom vertical margin used for signatures
     */
    private static final int PAGE_BOTTOM_MARGIN = 20;

    /**
     * Width of signature block on the pdf
     */
    private static final int SIGNATURE_WIDTH = 140;

    private static Integer noOfPages;

    private static final Random random = new Random();

    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("IST"));

    /**
     * Method for attaching certificate to the PDF
     * 
     * @param pkcs7response
     *            Certificates signed in pkcs7 format
     * @return PDF Stream with all content and signature attached to it
     * @throws IOException
     * @throws DocumentException
     */
    public ByteArrayOutputStream attachCert(String pkcs7response) throws IOException, DocumentException {
        PKCS7 pk = new PKCS7(Base64.decode(pkcs7response));

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        pk.encodeSignedData(bos);
        byte[] sh = bos.toByteArray();
        // Zero-padded to exactly the reserved size. A signature over 15000 bytes makes arraycopy
        // throw.
        byte[] outc = new byte[15000];
        System.arraycopy(sh, 0, outc, 0, sh.length);

        PdfDictionary dic2 = new PdfDictionary();

        dic2.put(PdfName.CONTENTS, new PdfString(outc).setHexWriting(true));
        signatureAppearance.close(dic2);
        return byteArrayOutputStream;
    }

    /**
     * 
     * @param content
     *            pdf content that has to be signed
     * @param name
     *            name of the signer
     * @param reason
     *            reason for signing
     * @param location
     *            location from where signature is done
     * @param displayOnPage
     *            signature to shown on a specific page ie., first, last
     * @param pageNo
     *            custom page no
     * @param signCoordinate
     *            signature coordinates
     * @return PDF Stream with signature block
     * @throws IOException
     * @throws DocumentException
     * @throws NoSuchProviderException
     * @throws NoSuchAlgorithmException
     */
    public byte[] createAppereanceAndGetStream(byte[] content, String name, String reason, String location,
            SignDisplayOnPage displayOnPage, Integer pageNo, RectCoordinates signCoordinate) throws IOException,
            DocumentException, NoSuchProviderException, NoSuchAlgorithmException {

        // Content is parsed once here; the reader is reused for counting, page size and the
        // stamper.
        PdfReader reader = new PdfReader(content);

        java.util.List<String> signatureNames = null;
        int noOfSigPresent = 0;

        // Counts annotations on page 1 to choose the slot for the new signature. If ANNOTS is not
        // a direct array, the cast throws and the count falls back to the number of signature
        // names.
        PdfObject pdfObject = reader.getPageN(1).get(PdfName.ANNOTS);
        try {
            noOfSigPresent = pdfObject != null ? ((PdfArray) pdfObject).size() : 0;
        }
        catch (Exception e) {
            AcroFields acroFields = reader.getAcroFields();
            signatureNames = acroFields.getSignatureNames();
            noOfSigPresent = signatureNames.size();
        }

        String signPrefix = generateSignId();
        // A null or 0 pageNo resolves to the last page for LAST and to page 1 otherwise, including
        // when displayOnPage is null.
        pageNo = pageNo != null && pageNo != 0 ? pageNo
                : (displayOnPage != null ? (displayOnPage.equals(SignDisplayOnPage.LAST) ? reader.getNumberOfPages() : 1)
                        : 1);
        // Field name is id, slot and page joined by underscores, e.g. "K4MZQ7_3_1" for the third
        // signature on page 1.
        String signName = signPrefix + "_" + (noOfSigPresent + 1) + "_" + pageNo;
        // Slots fill four per row. For example, 5 existing signatures give row 2.
        int noOfLines = (noOfSigPresent / 4) + 1;

        // Placement always uses page 1's size, even when the signature goes on another page.
        Rectangle pageRect = reader.getPageSizeWithRotation(1);

        Rectangle rect = null;
        if (signCoordinate == null) {
            // Column (n % 4) is counted leftwards from the right edge, 140 wide. Row r spans
            // bottom+60r-40 to bottom+60r. For example, 5 existing signatures give x from
            // right-280 to right-140 and y from bottom+80 to bottom+120.
            rect = new Rectangle(
                    pageRect.getRight()
                            - (FIRST_SIGNATURE_RIGHT_OFFSET + (((noOfSigPresent % 4)) * SIGNATURE_WIDTH)) - SIGNATURE_WIDTH,
                    pageRect.getBottom((40 * noOfLines) + noOfLines * PAGE_BOTTOM_MARGIN),
                    pageRect.getRight() - (FIRST_SIGNATURE_RIGHT_OFFSET + (((noOfSigPresent % 4)) * SIGNATURE_WIDTH)),
                    pageRect.getBottom((40 * (noOfLines - 1)) + noOfLines * PAGE_BOTTOM_MARGIN));
        } else {
            // Caller coordinates are truncated to whole units.
            rect = new Rectangle(signCoordinate.getLlx().intValue(), signCoordinate.getLly().intValue(),
                    signCoordinate.getUrx().intValue(), signCoordinate.getUry().intValue());
        }

        rect.setBorder(Rectangle.TOP);
        rect.setBorderColor(Color.BLACK);

        byteArrayOutputStream = new ByteArrayOutputStream();

        PdfStamper stamper = null;

        AcroFields acroFields = reader.getAcroFields();
        signatureNames = acroFields.getSignatureNames();

        // Append mode is used once signatures exist, so the earlier signed revisions stay intact.
        // '\0' keeps the source PDF version.
        if (signatureNames.isEmpty())
            stamper = PdfStamper.createSignature(reader, byteArrayOutputStream, '\0');
        else
            stamper = PdfStamper.createSignature(reader, byteArrayOutputStream, '\0', null, true);

        // retrieve the prepared signature appearance
        signatureAppearance = stamper.getSignatureAppearance();
        signatureAppearance.setCertificationLevel(PdfSignatureAppearance.NOT_CERTIFIED);

        // A size of -1 lets the appearance pick a font size that fits the rectangle.
        Font font = new Font(Font.HELVETICA, -1f, Font.NORMAL, Color.BLACK);

        signatureAppearance.setLayer2Font(font);

        String layer2Text = "Signed by : " + name + "\n";

        if (reason != null) {
            signatureAppearance.setReason(reason);
            layer2Text += "Reason : " + reason + "\n";
        }
        if (location != null) {
            signatureAppearance.setLocation(location);
            layer2Text += "Location : " + location + "\n";
        }

        layer2Text += "Date : " + DateHelper.getCurrentDate() + " IST";

        signatureAppearance.setContact(name);

        signatureAppearance.setLayer2Text(layer2Text);

        // Detached PKCS#7 means Contents holds only the signature over the byte ranges, not the
        // document.
        PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, new PdfName("adbe.pkcs7.detached"));

        dic.setReason(signatureAppearance.getReason());
        dic.setLocation(signatureAppearance.getLocation());
        dic.setContact(signatureAppearance.getContact());

        // Moves the shared calendar forward two minutes on every call. The signing time written is
        // therefore later than the layer-2 date.
        calendar.add(Calendar.MINUTE, 2);
        dic.setDate(new PdfDate(calendar));

        dic.setName(signatureAppearance.getContact());
        signatureAppearance.setCryptoDictionary(dic);

        signatureAppearance.setVisibleSignature(rect, pageNo, signName);

        // Must equal the buffer size in attachCert. A PKCS#7 blob longer than this cannot be
        // embedded.
        int contentEstimated = 15000;

        // Defining 2 times contentEstimated size for hex encoding
        HashMap<PdfName, Integer> exc = new HashMap<PdfName, Integer>();
        // 15000 bytes become 30000 hex digits plus the two angle brackets, so 30002.
        exc.put(PdfName.CONTENTS, contentEstimated * 2 + 2);

        signatureAppearance.preClose(exc);

        // Collecting bytes of the stream
        InputStream is = signatureAppearance.getRangeStream();
        // These bytes are everything except the Contents placeholder, which is what the external
        // signer must hash.
        return IOUtils.toByteArray(is);

    }

    /**
     * Method to generate a random six character signature id
     * 
     * @return Signature id
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     */
    public static String generateSignId() throws IllegalArgumentException, IllegalStateException {
        // A fresh builder guarantees exactly six characters, so the substring always succeeds.
        StringBuilder sb = new StringBuilder();

        appendRandomString(sb, 6);

        return sb.substring(0, 6).toUpperCase();
    }

    /**
     * Appends random characters to the builder until it reaches the given length
     * 
     * @param sb
     * @param length
     * @throws IllegalStateException
     */
    public static void appendRandomString(StringBuilder sb, int length) throws IllegalStateException {

        // 35 characters with no '0', already upper case. A builder already at or past length is
        // left unchanged.
        String validChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ123456789";
        while (sb.length() < length) {
            int index = random.nextInt(validChars.length());
            sb.append(validChars.charAt(index));
        }
    }

    public static int getNoOfSigFeilds(byte[] inBytes) throws Exception {
        PdfReader pdfReader = new PdfReader(inBytes);
        AcroFields acroFields = pdfReader.getAcroFields();
        int retval = 0;
        // Counts the signature names AcroFields reports, not every form field.
        List<String> signatures = acroFields.getSignatureNames();
        retval = signatures.size();
        pdfReader.close();
        return retval;
    }
}
