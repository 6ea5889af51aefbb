/*
 * Manual check that reads a PDF from disk, Base64-encodes its bytes and passes them with a search
 * phrase to PdfStringSearcher, then prints the SignatureLocation it finds. It takes no arguments,
 * because the input file comes from a static field.
 */
package com.torvenor.offlinesign.test;

import com.torvenor.offlinesign.helper.pdf.PdfStringSearcher;
import com.torvenor.offlinesign.models.SignatureLocation;

import java.io.FileInputStream;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.util.encoders.Base64;

public class AppPdfTest {
	static String file1 = "/Users/jdoe/Downloads/General_Term_Scanned.pdf";
	static String file2 = "/Users/jdoe/Downloads/ac-opening-individual.pdf";

	public static void main(String[] args) throws Exception {
		byte[] fileBytes = IOUtils.toByteArray(new FileInputStream(file2));
		// The searcher receives the document as a Base64 string rather than raw bytes.
		PdfStringSearcher pdfStringSearcher = new PdfStringSearcher(Base64.toBase64String(fileBytes), "Debit cum ATM Card");
		SignatureLocation sigLocation = pdfStringSearcher.getSignatureLocation();
		System.out.println(sigLocation);
	}

}
