/*
 * Desktop entry point: it logs startup and the Java version, sets up authorization, checks whether
 * an instance is already running, then builds MainScreen on the Swing event thread.
 */
package com.torvenor.offlinesign;

import com.torvenor.offlinesign.helper.ServerHelper;
import com.torvenor.offlinesign.service.AuthorizationService;

import java.awt.EventQueue;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmartClientMainService {
	private static LoggingService loggingService = LoggingService.getInstance();
	private final static Logger logger = LoggerFactory.getLogger("SmartClient");
	
	public static void main(String args[]){
		logger.info("Starting SmartClient");
		loggingService.log("Java version detected :  "+ System.getProperty("java.version"));
		try {
			AuthorizationService.init();
			// If init throws, this check is skipped; either IOException is only printed, and the
			// window is still created below.
			ServerHelper.isProcesRunningAlready();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// MainScreen is constructed on the event thread, as Swing requires.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				new MainScreen();
			}
		});
	}
}
