package com.torvenor.offlinesign.utils;

import com.torvenor.offlinesign.LoggingService;
import com.torvenor.offlinesign.constants.Usb4jConstants;
import com.torvenor.offlinesign.models.enums.Provider;

import org.usb4java.Context;
import org.usb4java.Device;
import org.usb4java.DeviceDescriptor;
import org.usb4java.DeviceList;
import org.usb4java.LibUsb;
import org.usb4java.LibUsbException;

public class Usb4jUtil {
	private static LoggingService loggingService = LoggingService.getInstance();

	public static Provider detectProvider() {
		Provider provider = null;

		// Create the libusb context
		Context context = new Context();

		// Initialize the libusb context
		int res = LibUsb.init(context);
		if (res != LibUsb.SUCCESS)
			throw new LibUsbException("Unable to initialize libusb.", res);

		// Read the USB device list
		DeviceList list = new DeviceList();
		// Enumerates through the context made above, fresh on each call, so a token plugged in or
		// out since the last call is seen.
		int result = LibUsb.getDeviceList(context, list);
		if (result < 0) {
			LibUsb.exit(context);
			throw new LibUsbException("Unable to get device list", result);
		}

		try {
			// Iterate over all devices until a known token vendor is found
			for (Device device : list) {
				DeviceDescriptor descriptor = new DeviceDescriptor();
				result = LibUsb.getDeviceDescriptor(device, descriptor);

				// idVendor is a short, compared as its signed decimal string. The first device in
				// enumeration order that matches wins.
				if (String.valueOf(descriptor.idVendor()).equals(Usb4jConstants.VENDOR_ID_PROXKEY)) {
					provider = Provider.WATCHDATA;
					break;
				} else if (String.valueOf(descriptor.idVendor()).equals(Usb4jConstants.VENDOR_ID_SAFENET)) {
					provider = Provider.SAFENET;
					break;
				}
				else if (String.valueOf(descriptor.idVendor()).equals(Usb4jConstants.VENDOR_ID_EPASS2003)
						|| String.valueOf(descriptor.idVendor()).equals(Usb4jConstants.VENDOR_ID_EPASSAUTO)
						|| String.valueOf(descriptor.idVendor()).equals(Usb4jConstants.VENDOR_ID_HYPE)) {
					provider = Provider.EPASS2003;
					break;
				} else if (result != LibUsb.SUCCESS)
					throw new LibUsbException("Unable to read device descriptor", result);
			}
		} finally {
			// Also unreferences every device in the list, so no Device may be used after this.
			LibUsb.freeDeviceList(list, true);
			LibUsb.exit(context);
		}

		loggingService.log("Provider Id :" + provider);
		// Null when no listed vendor is attached.
		return provider;
	}
}
