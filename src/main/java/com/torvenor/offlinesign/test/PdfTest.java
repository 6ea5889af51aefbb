/*
 * Prints how many of a fixed PDF's form fields hold a signature, counted from
 * AcroFields.getSignatureNames.
 */
package com.torvenor.offlinesign.test;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfReader;

public class PdfTest {

	public static void main(String[] args) throws Exception {
		PdfReader reader = new PdfReader("/Users/jdoe/Downloads/edited_template.pdf");
		AcroFields fields = reader.getAcroFields();
		int numberOfSignedFields = fields.getSignatureNames().size();
		System.out.println(numberOfSignedFields);
	}
}
