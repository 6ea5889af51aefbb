/*
 * Maps each supported token family to one installer created at class load. Every lookup for a
 * family returns that same instance, so its libraryPath state is shared between callers. A
 * provider with no entry yields null.
 */
package com.torvenor.offlinesign.helper.installation;

import com.torvenor.offlinesign.models.enums.Provider;

import java.util.HashMap;
import java.util.Map;

public class InstallationFactory {

	private static Map<Provider, ProviderInstaller> factoryHolder = new HashMap<>();

	static {
		factoryHolder.put(Provider.EPASS2003, new EpassInstaller());
		factoryHolder.put(Provider.SAFENET, new SafenetInstaller());
		factoryHolder.put(Provider.WATCHDATA, new WatchDataInstaller());
		factoryHolder.put(Provider.BIT4ID, new Bit4idInstaller());
	}

	public static ProviderInstaller getProviderInstaller(Provider provider) {
		return factoryHolder.get(provider);
	}

}
