package com.torvenor.offlinesign.test;

import org.apache.pdfbox.pdmodel.common.PDRectangle;

public class SavePdf{
	
	public void saveNewPdf(PDRectangle rect, String path) throws Exception {
	}

}
