/*
 * Writes a new one-page PDF whose page size is the given rectangle; try-with-resources closes the
 * document once it is saved.
 */
package com.torvenor.offlinesign.test;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

public class SavePdf{
	
	public void saveNewPdf(PDRectangle rect, String path) throws Exception {
		try (PDDocument document = new PDDocument()) {
			document.addPage(new PDPage(rect));
			document.save(path);
		}
	}

}
