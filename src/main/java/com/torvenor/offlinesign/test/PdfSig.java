/*
 * Experiments with PDF form fields. main reads a PDF, looks up where the field textboxsig sits,
 * prints its corners, removes the field, and writes the document to the second output path through
 * a PdfStamper. saveFile adds an empty signature field on page 1 over a given rectangle. It uses
 * the reader opened by the static initializer.
 */
package com.torvenor.offlinesign.test;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import java.io.FileOutputStream;
import java.io.IOException;

public class PdfSig {
	/**
	 * Only saveFile uses this shared reader; main declares a local reader that hides it.
	 */
	static PdfReader reader;

	static {
		try {
			reader = new PdfReader("/Users/jdoe/Documents/pdf-sig-word.pdf");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	static String outFile2 = "/Users/jdoe/Documents/pdf-sig-modified2.pdf";

	public static void main(String[] args) throws Exception {
		String outFile = "/Users/jdoe/Documents/pdf-sig-modified.pdf";
		PdfReader reader = new PdfReader("/Users/jdoe/Documents/pdf-sig.pdf");
		AcroFields form = reader.getAcroFields();
		// getFieldPositions returns five floats per widget: page, llx, lly, urx, ury. That is why
		// main reads indexes 1 to 4 for the first widget's corners.
		float[] rectangle = form.getFieldPositions("textboxsig");
		System.out.print("\nrectangle " + rectangle);
		float llx = rectangle[1];
		float ury = rectangle[4];
		float urx = rectangle[3];
		float lly = rectangle[2];
		System.out.print("\nllx " + llx);
		System.out.print("\nlly " + lly);
		System.out.print("\nurx " + urx);
		System.out.print("\nury " + ury);
		form.removeField("textboxsig");

		reader.close();
		PdfStamper stamp = new PdfStamper(reader, new FileOutputStream(outFile2));
		stamp.close();
	}

	/**
	 * Expects a bare four-value rectangle in the order llx, lly, urx, ury, not the page-prefixed
	 * array that getFieldPositions returns.
	 */
	public static void saveFile(float[] rectangle) throws Exception {
		float llx = rectangle[0];
		float ury = rectangle[3];
		float urx = rectangle[2];
		float lly = rectangle[1];
		System.out.print("\nllx " + llx);
		System.out.print("\nlly " + lly);
		System.out.print("\nurx " + urx);
		System.out.print("\nury " + ury);
		PdfStamper stamp = new PdfStamper(reader, new FileOutputStream(outFile2));
		// Adds a blank signature field named My-Signature on page 1, spanning the given corners.
		stamp.addSignature("My-Signature", 1, llx, lly, urx, ury);
		stamp.close();
	}

}
