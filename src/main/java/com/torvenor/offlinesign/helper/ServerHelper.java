/*
 * Runs the local HTTPS endpoint that the signing resources are served from, and keeps a second
 * copy of the application from starting. load picks the first bindable port from PORTS, builds a
 * TLS context from a PKCS12 keystore on the classpath, registers one handler per path and starts
 * the server on a cached thread pool. reStart and stop share the static server and
 * isServerRunning, so stop only acts after a successful load. isProcesRunningAlready is separate
 * from the server and ends the JVM when another instance is found.
 */
package com.torvenor.offlinesign.helper;

import com.torvenor.offlinesign.LoggingService;
import com.torvenor.offlinesign.helper.installation.InstallationHelper;
import com.torvenor.offlinesign.models.enums.OperatingSystem;
import com.torvenor.offlinesign.resources.HeartbeatResource;
import com.torvenor.offlinesign.resources.InvokeInstallationResource;
import com.torvenor.offlinesign.resources.RedirectResource;
import com.torvenor.offlinesign.resources.RegisterResource;
import com.torvenor.offlinesign.resources.ServerStatusResource;
import com.torvenor.offlinesign.resources.SignDataResource;
import com.torvenor.offlinesign.resources.SignHashResource;
import com.torvenor.offlinesign.resources.SignInitResource;
import com.torvenor.offlinesign.resources.SignPdfResource;
import com.torvenor.offlinesign.resources.VersionResource;
import com.torvenor.offlinesign.utils.ApplicationUtils;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerHelper {

	/**
	 * load sets this before creating the server, so it holds the chosen port even when creation
	 * fails.
	 */
	public static int port;

	private static HttpsServer server;
	private static Boolean isServerRunning = false;
	/**
	 * Candidate ports in the order they are tried.
	 */
	public static final ArrayList<String> PORTS = new ArrayList<String>() {
		{
			add("10294");
			add("11998");
			add("20883");
			add("6098");
			add("19632");
		}
	};

	private static LoggingService loggingService = LoggingService.getInstance();

	static Logger fileLogger = LoggerFactory.getLogger("Server ");

	/**
	 * Each call picks a fresh port and builds a new server. Handlers are registered only after TLS
	 * setup succeeds, because any exception there is rethrown before reaching them.
	 */
	public static void load() throws IOException {
		port = getFreePort();
		try {
			// A backlog of 0 leaves the queue length to the system default.
			server = HttpsServer.create(new InetSocketAddress(port), 0);
			server.setExecutor(Executors.newCachedThreadPool());

			SSLContext sslContext = SSLContext.getInstance("TLS");

			char[] password = "123456".toCharArray();
			KeyStore ks = KeyStore.getInstance("PKCS12");

			// If the resource is absent the stream is null, and KeyStore.load then creates an
			// empty keystore instead of failing.
			InputStream fis = ServerHelper.class.getResourceAsStream("/torvenor-certificate.pfx");

			// The same password unlocks the keystore here and its private key in kmf.init.
			ks.load(fis, password);

			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
			kmf.init(ks, password);

			TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
			tmf.init(ks);

			// A null randomness source makes the JDK use its default SecureRandom.
			sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

			// HttpsServer calls configure for each new connection, after load has returned.
			server.setHttpsConfigurator(new HttpsConfigurator(sslContext) {
				@Override
				public void configure(HttpsParameters params) {
					try {
						// initialise the SSL context
						SSLContext c = SSLContext.getDefault();
						SSLEngine engine = c.createSSLEngine();
						params.setNeedClientAuth(false);
						params.setCipherSuites(engine.getEnabledCipherSuites());
						params.setProtocols(engine.getEnabledProtocols());

						// get the default parameters
						SSLParameters defaultSSLParameters = c.getDefaultSSLParameters();
						// setSSLParameters replaces the client-auth, suite and protocol values set
						// just above with the default context's parameters.
						params.setSSLParameters(defaultSSLParameters);

					} catch (Exception ex) {
						loggingService.log("Failed to start service with error " + ex.getMessage());
					}
				}
			});
		} catch (Exception e) {
			fileLogger.error("Failed to start server with error " + e.getMessage());
			loggingService.log("Failed to start server with error " + e.getMessage());
			// Wrapping keeps IOException as the only checked failure of load for callers such as
			// reStart.
			throw new IOException(e);
		}

		server.createContext("/sign_hash", new SignHashResource());
		server.createContext("/sign_data", new SignDataResource());
		server.createContext("/sign_pdf", new SignPdfResource());
		server.createContext("/status", new ServerStatusResource());
		server.createContext("/install", new InvokeInstallationResource());
		server.createContext("/heartbeat", new HeartbeatResource());
		server.createContext("/connection", new RedirectResource());
		server.createContext("/register", new RegisterResource());
		server.createContext("/init", new SignInitResource());
		server.createContext("/version", new VersionResource());
		server.start();

		// Set only after start succeeds, so stop and reStart skip server.stop when load threw.
		isServerRunning = true;
		loggingService.log("Server started at " + port);

	}

	/**
	 * Stops at once (delay 0) and loads again, possibly on a different port. A load failure is
	 * printed, not rethrown, and leaves isServerRunning false.
	 */
	public static void reStart() {
		if (isServerRunning) {
			server.stop(0);
			isServerRunning = false;
			loggingService.log("Restarting Server");
		}

		try {
			load();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void stop() {
		if (isServerRunning) {
			server.stop(0);
			isServerRunning = false;
		}
	}

	/**
	 * Returns the first free entry of PORTS. For example, if 10294 is busy and 11998 is free,
	 * 11998 is used. When all are busy it returns 25000 without checking it.
	 */
	private static int getFreePort() throws IOException {

		int freePort = 25000;

		for (String port : PORTS) {
			Integer portNo = Integer.parseInt(port);
			boolean isTaken = checkPortTaken(portNo);
			if (!isTaken) {
				freePort = portNo;
				break;
			}
		}

		return freePort;
	}

	/**
	 * Any exception from binding counts as taken, not only address-in-use. The finally block
	 * releases the port before load binds it.
	 */
	private static boolean checkPortTaken(int port) throws IOException {
		boolean portTaken = false;
		ServerSocket socket = null;
		try {
			socket = new ServerSocket(port);

		} catch (Exception e) {
			portTaken = true;
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}

		return portTaken;
	}

	/**
	 * Returns nothing. It exits the JVM with status 0 when another instance is found.
	 */
	public static void isProcesRunningAlready() throws IOException {

		if (InstallationHelper.operatingSystem != OperatingSystem.WINDOWS) {

			// pgrep -f matches whole command lines, so it can list this JVM itself.
			String command = " pgrep -f  TorvenorSigner";
			String[] cmd = { "/bin/bash", "-c", command };
			Process pb = Runtime.getRuntime().exec(cmd);
			BufferedReader input = new BufferedReader(new InputStreamReader(pb.getInputStream()));
			String result = "";
			String line;
			// pgrep also lists this process when its own command line names the signer
			String self = String.valueOf(ProcessHandle.current().pid());

			while ((line = input.readLine()) != null) {
				if (!line.trim().equals(self)) {
					result += line;
				}
			}

			input.close();

			// Any id left after dropping this process's own pid causes the dialog and the exit. If
			// the output holds only this pid, startup continues.
			if (!result.equalsIgnoreCase("")) {
				loggingService.log("Process already running at ");
				ApplicationUtils.showAlreadyRunningDialog();
				System.exit(0);
			}

		} else {
			try {
				ProcessBuilder pb = new ProcessBuilder(System.getenv("windir") + "\\system32\\tasklist.exe", "-FI",
						"\"imagename eq digiosigner.exe\"");
				pb.redirectErrorStream(true);
				Process process = pb.start();

				BufferedReader inStreamReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				String result;
				// The first line naming the image exits with status 0 and shows no dialog.
				while ((result = inStreamReader.readLine()) != null)
					if (result.toLowerCase().contains("digiosigner.exe")) {
						loggingService.log("Process already running");
						System.exit(0);
					}
				inStreamReader.close();

			} catch (Exception e) {
				// A failure running tasklist is printed and treated as no other instance.
				e.printStackTrace();
			}
		}

	}

}
