package com.torvenor.offlinesign;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * User-visible log lines: each goes to the slf4j log and to the window set through
 * setLoggingInterface (MainScreen), when there is one.
 */
public class LoggingService {
	private static LoggingService loggingServiceInstance = new LoggingService();
	static Logger fileLogger = LoggerFactory.getLogger("SmartClient");

	private LoggingInterface loggingInterface;

	public static LoggingService getInstance() {
		return loggingServiceInstance;
	}

	public void setLoggingInterface(LoggingInterface loggingInterface) {
		this.loggingInterface = loggingInterface;
	}

	public void log(String logData) {
		fileLogger.info(logData);
		if (loggingInterface != null) {
			loggingInterface.log(logData);
		}
	}
}
