package com.torvenor.offlinesign.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

public class HttpUtils {

	/**
	 * Reads the whole request body as UTF-8 text.
	 */
	public static String getRequestBody(InputStream is) throws IOException {
		return IOUtils.toString(is, StandardCharsets.UTF_8);
	}
}
