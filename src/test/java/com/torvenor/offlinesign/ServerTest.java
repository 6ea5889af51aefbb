/*
 * Starts the HTTPS server once for all tests and calls it with java.net.http the way a browser
 * page would. The tests check the version output, CORS headers, 405 answers, the domain and
 * licence gate, and licence registration. Two tests start the desktop program: one in this JVM to
 * check its log window and restart button, and one in child JVMs to check that it refuses to start
 * beside a running instance. Port failure is tested against the live server, which must keep
 * answering afterwards.
 */
package com.torvenor.offlinesign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvenor.offlinesign.helper.ServerHelper;

import in.torvenor.licenser.LicenseManager;
import in.torvenor.licenser.license.smartclient.SmartClientFeature;
import in.torvenor.licenser.license.smartclient.SmartClientLicense;

import java.awt.EventQueue;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyPair;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.JButton;
import javax.swing.JTextArea;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The HTTPS server as the mains start it, called the way a web page calls it; the desktop start
 * needs a display (Xvfb).
 */
class ServerTest {
    /**
     * Shared by every test; trusts only the root loaded in startServer.
     */
    private static HttpClient client;

    @BeforeAll
    static void startServer() throws Exception {
        ServerHelper.load();
        // An empty PKCS12 store holding just the bundled root, so the client accepts the server's
        // certificate only if it chains to that root.
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        try (InputStream root = ServerTest.class.getResourceAsStream("/torvenor-root-public.cer")) {
            trusted.setCertificateEntry("root", CertificateFactory.getInstance("X.509").generateCertificate(root));
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, tmf.getTrustManagers(), null);
        client = HttpClient.newBuilder().sslContext(sslContext).build();
    }

    @AfterAll
    static void stopServer() {
        ServerHelper.stop();
    }

    private static HttpResponse<String> send(String method, String path, String body, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("https://localhost:" + ServerHelper.port + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // HttpRequest.Builder.headers rejects an empty array, so it is called only when pairs are
        // given; they alternate name and value.
        if (headers.length > 0) {
            request.headers(headers);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static void assertRefused(HttpResponse<String> response, int status, String code) {
        assertEquals(status, response.statusCode());
        // The body is matched as JSON text, for example "code":"INVALID_LICENSE", and is shown as
        // the failure message.
        assertTrue(response.body().contains("\"code\":\"" + code + "\""), response.body());
    }

    @Test
    void versionAnswersOverHttps() throws Exception {
        HttpResponse<String> response = send("GET", "/version", null);

        assertEquals(200, response.statusCode());
        // Compared as exact text, so key order and number format matter.
        assertEquals("{\"client_version\":1.7,\"sign_data_version\":1.2,\"sign_hash_version\":1.2}", response.body());
    }

    @Test
    void desktopWindowLogsTheServerStartAndRestartServiceStartsItAgain() throws Exception {
        SmartClientMainService.main(new String[0]);
        // runs once the window is built: it waits behind the window's creation on the event thread
        EventQueue.invokeAndWait(() -> { });
        MainScreen window = (MainScreen) Arrays.stream(Frame.getFrames()).filter(MainScreen.class::isInstance).findFirst().get();
        JTextArea log = StandIns.find(window, JTextArea.class, null);
        // The start message must be the last line written so far.
        assertTrue(log.getText().endsWith("Server started at " + ServerHelper.port + "\n"), log.getText());

        String before = log.getText();
        EventQueue.invokeAndWait(() -> StandIns.find(window, JButton.class, "Restart Service").doClick());
        // A restart must add exactly these two lines and leave the server answering on the same
        // port.
        assertEquals("Restarting Server\nServer started at " + ServerHelper.port + "\n", log.getText().substring(before.length()));
        assertEquals(200, send("GET", "/version", null).statusCode());
        // Cleared so that later log lines from other tests do not go to the window disposed next.
        LoggingService.getInstance().setLoggingInterface(null);
        EventQueue.invokeAndWait(window::dispose);
    }

    @Test
    void loadFailsWhenNoPortIsFreeAndTheRunningServerStays() throws Exception {
        int running = ServerHelper.port;
        // Every port in PORTS is occupied except the running one, which the live server already
        // holds.
        List<ServerSocket> taken = new ArrayList<>();
        try {
            for (String port : ServerHelper.PORTS) {
                if (Integer.parseInt(port) != running) {
                    taken.add(new ServerSocket(Integer.parseInt(port)));
                }
            }
            taken.add(new ServerSocket(25000));
            assertThrows(IOException.class, ServerHelper::load);
        } finally {
            for (ServerSocket socket : taken) {
                socket.close();
            }
            // The port field is restored, since load may have changed it, so the check below
            // reaches the server that kept running.
            ServerHelper.port = running;
        }
        assertEquals(200, send("GET", "/version", null).statusCode());
    }

    /** Starts the desktop program in a JVM of its own whose command line names it; gives what it first logs of its start. */
    private static String desktopStartInItsOwnJvm() throws Exception {
        // The child uses this JVM's java binary, options and classpath; -Dapp=TorvenorSigner puts
        // that name on its command line.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), "-Dapp=TorvenorSigner", SmartClientMainService.class.getName()));
        Process desktop = new ProcessBuilder(command).redirectErrorStream(true).start();
        try (BufferedReader output = new BufferedReader(new InputStreamReader(desktop.getInputStream()))) {
            for (String line = output.readLine(); line != null; line = output.readLine()) {
                // The first line about the start decides; empty text means the output ended
                // without either line.
                if (line.contains("already running") || line.contains("Server started at")) {
                    return line;
                }
            }
            return "";
        } finally {
            // The child is killed in every case, so no child outlives the test.
            desktop.destroyForcibly().waitFor();
        }
    }

    @Test
    void desktopStartEndsOnlyWhenAnotherInstanceRuns() throws Exception {
        // bash's exec -a names the sleeping process TorvenorSigner, so for up to 60 seconds a
        // process with that name is running.
        Process other = new ProcessBuilder("bash", "-c", "exec -a TorvenorSigner sleep 60").start();
        try {
            assertTrue(desktopStartInItsOwnJvm().contains("Process already running"));
        } finally {
            other.destroyForcibly().waitFor();
        }
        // Once that process is gone, the same start must reach a running server.
        assertTrue(desktopStartInItsOwnJvm().contains("Server started at"));
    }

    @Test
    void preflightAndResponsesLetTheCallingPageRead() throws Exception {
        // Preflight for a POST with a content-type header. It is answered 204, with the origin
        // echoed and the requested header list allowed as sent.
        HttpResponse<String> preflight = send("OPTIONS", "/sign_hash", null, "Origin", "https://shop.example",
                "Access-Control-Request-Method", "POST", "Access-Control-Request-Headers", "content-type");
        assertEquals(204, preflight.statusCode());
        assertEquals("https://shop.example", preflight.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
        assertTrue(preflight.headers().firstValue("Access-Control-Allow-Methods").orElse("").contains("POST"));
        assertEquals("content-type", preflight.headers().firstValue("Access-Control-Allow-Headers").orElse(null));

        // A refused request still carries the origin header, so the page can read the error.
        HttpResponse<String> refused = send("GET", "/heartbeat", null, "Origin", "https://shop.example");
        assertEquals("https://shop.example", refused.headers().firstValue("Access-Control-Allow-Origin").orElse(null));

        // /version answers only GET and /register only POST, so the other method gets 405.
        assertEquals(405, send("POST", "/version", "{}").statusCode());
        assertEquals(405, send("GET", "/register", null).statusCode());
    }

    @Test
    void gateRefusesCallersWithoutRegisteredLicence() throws Exception {
        // No Origin or Referer gives INVALID_DOMAIN. A host with no registered licence gives
        // INVALID_LICENSE, whether it comes from Origin or from the Referer's URL.
        assertRefused(send("GET", "/heartbeat", null), 403, "INVALID_DOMAIN");
        assertRefused(send("GET", "/heartbeat", null, "Origin", "https://shop.example"), 403, "INVALID_LICENSE");
        assertRefused(send("GET", "/connection?redirect=https://shop.example/next", null, "Referer", "https://shop.example/page"),
                403, "INVALID_LICENSE");
        // A signing POST is refused the same way.
        assertRefused(send("POST", "/sign_hash", "{\"hash\":\"AAAA\"}", "Origin", "https://shop.example"), 403, "INVALID_LICENSE");
    }

    @Test
    void registerRefusesKeysTheEmbeddedPublicKeyDoesNotVerify() throws Exception {
        // Text that is not a licence at all fails with 400.
        assertRefused(send("POST", "/register", "{\"key\":\"not a licence\"}"), 400, "DOMAIN_REGISTRATION_FAILED");

        // A well-formed licence signed with a freshly generated key pair must still fail, since
        // the server verifies with its own public key.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        SmartClientLicense license = new SmartClientLicense();
        license.setName("Shop");
        license.setEmail("admin@shop.example");
        // Expiry lies 86,400,000 ms, that is 24 hours, ahead.
        license.setExpirationDate(new Date(System.currentTimeMillis() + 86_400_000L));
        license.setDomain(List.of("shop.example"));
        license.enableFeature(SmartClientFeature.SIGN_HASH);
        String key = IOUtils.toString(new LicenseManager(keyPair.getPublic().getEncoded(), keyPair.getPrivate().getEncoded())
                .createLicense(license), "UTF-8");

        assertRefused(send("POST", "/register", "{\"key\":\"" + key + "\"}"), 400, "DOMAIN_REGISTRATION_FAILED");
        // The domain stays refused, so the failed registration added nothing.
        assertRefused(send("GET", "/heartbeat", null, "Origin", "https://shop.example"), 403, "INVALID_LICENSE");
    }
}
