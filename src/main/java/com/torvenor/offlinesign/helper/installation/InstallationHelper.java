package com.torvenor.offlinesign.helper.installation;

import com.torvenor.offlinesign.LoggingService;
import com.torvenor.offlinesign.errrors.SignException;
import com.torvenor.offlinesign.models.Pksc11Config;
import com.torvenor.offlinesign.models.enums.Architecture;
import com.torvenor.offlinesign.models.enums.OperatingSystem;
import com.torvenor.offlinesign.models.enums.Provider;
import com.torvenor.offlinesign.models.enums.SecurityProvider;
import com.torvenor.offlinesign.utils.SmartCardUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstallationHelper {

    private static LoggingService loggingService = LoggingService.getInstance();

    static Logger fileLogger = LoggerFactory.getLogger("SmartClient");

    public static final String CURRENT_DIRECTORY = System.getProperty("user.dir");

    public static final String JAVA_BIT = System.getProperty("sun.arch.data.model");
    public static final String JAVA_VERSION = System.getProperty("java.version");

    public static final String WINDOWS_DOWNLOAD_PATH = System.getProperty("user.home") + "\\Downloads\\";
    public static final String MAC_DOWNLOAD_PATH = "/Users/" + System.getProperty("user.name") + "/Downloads";

    private static Architecture architecture;
    public static OperatingSystem operatingSystem;

    public static boolean isDriverInstalled = false;

    public static boolean isDriverInvoked = false;
    public static boolean isDriverInstallationFailed = false;

    private static Provider provider;

    /**
     * Identify the OS and Processor architecture
     */
    static {
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("mac")) {
            operatingSystem = OperatingSystem.MAC;
        } else if (os.contains("windows")) {
            operatingSystem = OperatingSystem.WINDOWS;
            fileLogger.info("Windows " + getWindowsProcessorArchitecture());
        } else {
            operatingSystem = OperatingSystem.LINUX;
        }

        if (JAVA_BIT.contains("64")) {
            architecture = Architecture.BIT_64;
        } else {
            architecture = Architecture.BIT_32;
        }
    }

    /**
     * Reset installation flags
     */
    public static void resetStatus() {
        isDriverInstalled = false;
        isDriverInvoked = false;
        isDriverInstallationFailed = false;
    }


    /**
     * Identify the provider type; if one is found, get its configuration,
     * installing the driver if it is missing
     *
     * @return configuration for the provider
     * @throws SignException if the driver installation fails
     */
    public Pksc11Config initialise() throws SignException {
        Pksc11Config pksc11Config = new Pksc11Config();
        provider = SmartCardUtil.getProviderName();

        ProviderInstaller providerInstaller;

        if (provider != null) {
            providerInstaller = InstallationFactory.getProviderInstaller(provider);
            pksc11Config = providerInstaller.getConfig(operatingSystem, architecture);
        }
        return pksc11Config;
    }

    /**
     * Invoke driver installation process if user doesn't have any driver installed
     *
     * @param provider type of provider
     */
    public static void invokeDriverInstallation(Provider provider) {
        if (provider == null) {
            fileLogger.info("Provider cannot be null to install driver");
            return;
        }
        ProviderInstaller providerInstaller = InstallationFactory.getProviderInstaller(provider);
        try {
            providerInstaller.getConfig(operatingSystem, architecture);
            isDriverInvoked = true;
        } catch (SignException e) {
            fileLogger.info("Error while invoking driver installation");
            e.printStackTrace();
            isDriverInvoked = false;
        }
    }


    /**
     * Checks if the driver of the given provider is installed in the machine
     *
     * @param provider deviceConnected
     * @return true is driver is installed
     */
    public static boolean isDriverInstalled(Provider provider) {
        ProviderInstaller providerInstaller = InstallationFactory.getProviderInstaller(provider);
        return providerInstaller.isDriverInstalled(operatingSystem);
    }

    /**
     * This method is to identify the responsible security provider on the basis of java version and OS
     */
    public static SecurityProvider getSupportedProvider() {
        fileLogger.info("Java version " + JAVA_VERSION + ":" + JAVA_BIT);

        SecurityProvider supportedProvider = SecurityProvider.SUNPKCS11;
        if (operatingSystem == OperatingSystem.WINDOWS &&
                (JAVA_VERSION.contains("1.6") || JAVA_VERSION.contains("1.7")) &&
                JAVA_BIT.contains("64")) {
            supportedProvider = SecurityProvider.SUNMSCAPI;
        }
        return supportedProvider;
    }

    /**
     * This method is to identify the processor architecture of windows machine
     *
     * @return Basically to identify if it is 32 bit or 64 bit
     */
    public static Architecture getWindowsProcessorArchitecture() {
        Architecture architecture = Architecture.BIT_32;
        Process p = null;
        if (operatingSystem == OperatingSystem.WINDOWS) {
            try {
                ProcessBuilder builder = new ProcessBuilder(
                        "cmd.exe", "/c", "wmic OS get OSArchitecture");
                builder.redirectErrorStream(true);
                p = builder.start();
                // wmic reads its input until it ends, so the output below would never end
                p.getOutputStream().close();
                String result = getStringFromInputStream(p.getInputStream());
                if (result.contains("64")) {
                    architecture = Architecture.BIT_64;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        fileLogger.info("Windows architecture :" + architecture);
        return architecture;
    }

    /**
     * Simple method to convert inputStream to String.
     *
     * @param is stream received from command line
     * @return output of command execution
     */
    private static String getStringFromInputStream(InputStream is) {
        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            br = new BufferedReader(new InputStreamReader(is));
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }
}
