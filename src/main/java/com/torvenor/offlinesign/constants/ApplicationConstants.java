/*
 * Holds the hash algorithm name, chosen by operating system, and the classpath paths of the CCA
 * certificates in MAC_CCA_CERTS.
 */
package com.torvenor.offlinesign.constants;

import com.torvenor.offlinesign.helper.installation.InstallationHelper;
import com.torvenor.offlinesign.models.enums.OperatingSystem;

import java.util.HashSet;
import java.util.Set;

public class ApplicationConstants {

	/**
	 * HASH algorithms
	 */
	public static final String HASH_ALGORITHM = ( InstallationHelper.operatingSystem==OperatingSystem.WINDOWS) ? "SHA-256":"SHA256";

	/**
	 * An anonymous HashSet subclass filled by an instance initializer; its iteration order does
	 * not follow the add order.
	 */
	public static final Set<String> MAC_CCA_CERTS = new HashSet<String>() {
		{
			add("/ca-certificates/cca-2014.cer");
			add("/ca-certificates/cca-spl-2015.der");
			add("/ca-certificates/CCAIndia2015.cer");
		}
	};

}
