package in.torvenor.licenser.utils;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HardwareHelper {

	/**
	 * True when one of the given MAC addresses belongs to a network interface of this machine,
	 * compared without regard to case or to ':' and '-' separators.
	 */
	public static boolean isSystemMacAddressExists(List<String> macAddresses) {
		Set<String> systemMacAddresses = new HashSet<>();
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] hardwareAddress = networkInterface.getHardwareAddress();
				if (hardwareAddress != null) {
					StringBuilder sb = new StringBuilder();
					for (byte b : hardwareAddress) {
						sb.append(String.format("%02x", b));
					}
					systemMacAddresses.add(sb.toString());
				}
			}
		} catch (SocketException e) {
			return false;
		}
		for (String macAddress : macAddresses) {
			if (macAddress != null && systemMacAddresses.contains(macAddress.replaceAll("[:-]", "").toLowerCase())) {
				return true;
			}
		}
		return false;
	}
}
