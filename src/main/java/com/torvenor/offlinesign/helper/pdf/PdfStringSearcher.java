/*
 * Decodes a Base64 PDF and runs PDFBox text extraction over it. getSignatureLocation drives the
 * extraction. writeString sees each run of text as it is written and turns the first match into a
 * SignatureLocation with the page and a rectangle.
 */
package com.torvenor.offlinesign.helper.pdf;

import com.torvenor.offlinesign.models.RectCoordinates;
import com.torvenor.offlinesign.models.SignatureLocation;

import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.bouncycastle.util.encoders.Base64;

/**
 * Finds the first place a text stands in a PDF: its page and the rectangle around it, in PDF
 * units from the page's lower left corner.
 */
public class PdfStringSearcher extends PDFTextStripper {

	private final byte[] pdf;
	private final String text;
	private SignatureLocation signatureLocation;

	public PdfStringSearcher(String base64Pdf, String text) throws IOException {
		this.pdf = Base64.decode(base64Pdf);
		this.text = text;
	}

	/**
	 * Null when the text is not in the document.
	 */
	public SignatureLocation getSignatureLocation() throws IOException {
		try (PDDocument document = PDDocument.load(pdf)) {
			getText(document);
		}
		return signatureLocation;
	}

	@Override
	protected void writeString(String string, List<TextPosition> textPositions) throws IOException {
		int index = string.indexOf(text);
		// A match counts only while nothing is recorded yet and the text positions reach the
		// match's last character. Indexes into the string are used as indexes into the positions.
		if (signatureLocation == null && index >= 0 && index + text.length() <= textPositions.size()) {
			TextPosition first = textPositions.get(index);
			TextPosition last = textPositions.get(index + text.length() - 1);
			// getYDirAdj counts from the top of the page, so it is flipped. On a page 842 high
			// with y 700, the lower edge is 142, and a height of 10 puts the upper edge at 152.
			// Lower values are truncated and upper ones rounded up, so the box covers the text.
			float baseline = first.getPageHeight() - first.getYDirAdj();
			RectCoordinates rectCoordinates = new RectCoordinates();
			rectCoordinates.setLlx((int) first.getXDirAdj());
			rectCoordinates.setLly((int) baseline);
			rectCoordinates.setUrx((int) Math.ceil(last.getXDirAdj() + last.getWidthDirAdj()));
			rectCoordinates.setUry((int) Math.ceil(baseline + first.getHeightDir()));
			signatureLocation = new SignatureLocation();
			signatureLocation.setPageNo(getCurrentPageNo());
			signatureLocation.setRectCoordinates(rectCoordinates);
		}
		super.writeString(string, textPositions);
	}
}
