/*
 * Maps each domain of a verified licence to that licence. A request is admitted only when the host
 * of its Origin, or failing that its Referer, maps to a licence that still validates. register
 * does the parsing and checking for both init, which replays the kept keys at start, and
 * registerADomain, which also appends a new key to the file. The map is static, so registrations
 * last for the whole process and are shared by every caller.
 */
package com.torvenor.offlinesign.service;

import com.torvenor.offlinesign.LoggingService;
import com.torvenor.offlinesign.errrors.SignErrorCodes;
import com.torvenor.offlinesign.errrors.SignException;
import com.torvenor.offlinesign.helper.LicenseHelper;
import com.torvenor.offlinesign.http.request.RegisterDomainRequest;
import com.sun.net.httpserver.HttpExchange;

import in.torvenor.licenser.license.smartclient.SmartClientFeature;
import in.torvenor.licenser.license.smartclient.SmartClientLicense;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the licences registered through /register (one Base64 licence a line in LICENSE_FILE, so
 * they hold after a restart) and lets a request through only from a domain one of them lists.
 */
public class AuthorizationService {
	private static LoggingService loggingService = LoggingService.getInstance();
	static Logger fileLogger = LoggerFactory.getLogger("Authorization ");

	public static final File LICENSE_FILE = new File(System.getProperty("user.home"), ".torvenor-smartclient/licenses");

	/**
	 * Keys are lower-case domains; a later licence naming the same domain replaces the earlier
	 * entry.
	 */
	private static Map<String, SmartClientLicense> registeredDomains = new ConcurrentHashMap<>();

	/**
	 * Registers the domains of every kept licence that still verifies.
	 */
	public static void init() throws IOException {
		if (!LICENSE_FILE.exists()) {
			return;
		}
		// A line that fails to verify is logged and skipped, so one bad line does not stop the
		// rest from loading.
		for (String key : FileUtils.readLines(LICENSE_FILE, StandardCharsets.UTF_8)) {
			try {
				register(key);
			} catch (SignException e) {
				loggingService.log("Skipping a kept license that no longer verifies");
			}
		}
	}

	public static void registerADomain(RegisterDomainRequest request) throws SignException, IOException {
		String key = request == null ? null : request.getKey();
		// Registering first means a key that fails is never written. A null request or key fails
		// in register's trim, inside the catch, and so also ends as DOMAIN_REGISTRATION_FAILED.
		register(key);
		// A key already kept as a line is not appended again, so registering it twice leaves one
		// line.
		if (!LICENSE_FILE.exists() || !FileUtils.readLines(LICENSE_FILE, StandardCharsets.UTF_8).contains(key.trim())) {
			FileUtils.writeLines(LICENSE_FILE, StandardCharsets.UTF_8.name(), Collections.singleton(key.trim()), true);
		}
	}

	private static void register(String key) throws SignException {
		SmartClientLicense license;
		try {
			license = SmartClientLicense.fromString(key.trim());
		} catch (Exception e) {
			fileLogger.error("License key could not be read " + e.getMessage());
			throw new SignException(SignErrorCodes.DOMAIN_REGISTRATION_FAILED);
		}
		if (!LicenseHelper.getLicenseHelper().validateLicense(license)) {
			throw new SignException(SignErrorCodes.DOMAIN_REGISTRATION_FAILED);
		}
		for (String domain : license.getDomains()) {
			registeredDomains.put(domain.toLowerCase(), license);
			loggingService.log("Registered domain " + domain);
		}
	}

	public static SmartClientLicense authorizeRequest(HttpExchange httpExchange) throws SignException {
		String caller = httpExchange.getRequestHeaders().getFirst("Origin");
		if (caller == null) {
			caller = httpExchange.getRequestHeaders().getFirst("Referer");
		}
		String host = null;
		try {
			host = caller == null ? null : URI.create(caller.trim()).getHost();
		} catch (IllegalArgumentException e) {
			fileLogger.error("Unreadable origin " + caller);
		}
		if (host == null || host.isEmpty()) {
			throw new SignException(SignErrorCodes.INVALID_DOMAIN);
		}
		SmartClientLicense license = registeredDomains.get(host.toLowerCase());
		// The licence is validated again on each request, not only when it is registered.
		if (license == null || !LicenseHelper.getLicenseHelper().validateLicense(license)) {
			loggingService.log("No valid license for domain " + host);
			throw new SignException(SignErrorCodes.INVALID_LICENSE);
		}
		return license;
	}

	public static SmartClientLicense authorizeRequest(HttpExchange httpExchange, SmartClientFeature feature) throws SignException {
		SmartClientLicense license = authorizeRequest(httpExchange);
		if (!license.getEnabledFeatures().contains(feature)) {
			throw new SignException(SignErrorCodes.UNAUTHORIZED_OPERATION);
		}
		return license;
	}
}
