/*
 * Starts the service without a window: authorization setup, then ServerHelper.load; an IOException
 * from either one ends main.
 */
package com.torvenor.offlinesign;

import com.torvenor.offlinesign.helper.ServerHelper;
import com.torvenor.offlinesign.service.AuthorizationService;

import java.io.IOException;

public class OfflineSignMainService {
	public static void main(String args[]) throws IOException {
		AuthorizationService.init();				
		ServerHelper.load();
	}
}
