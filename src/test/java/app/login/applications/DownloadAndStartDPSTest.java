/*
 * Tests the launcher's refusal of arguments, its host-specific hostname verifier, and its
 * download-and-start path. For the download tests, a loopback HTTP server on port 8080 serves the
 * client jar from the build output. runLauncher starts that server, captures standard output while
 * main runs, then stops the server. It returns the line the started client printed.
 */
package app.login.applications;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.net.ssl.HostnameVerifier;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class DownloadAndStartDPSTest
{
    /**
     * runLauncher returns the first captured line with this prefix; if none appears, orElseThrow
     * fails the test with NoSuchElementException.
     */
    private static final String STAND_IN_PREFIX = "DPS stand-in started with: ";

    @Test
    void refusesArguments()
    {
        // Any non-empty argument array must be rejected; a single "x" is enough.
        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> DownloadAndStartDPS.main(new String[] {"x"}));
        assertEquals("No arguments expected", e.getMessage());
    }

    @Test
    void disablesHostnameVerificationForOneHostOnly()
    {
        DownloadAndStartDPS.disableCertificateCheckFor("self-signed.test");
        HostnameVerifier verifier = DownloadAndStartDPS.getCustomHostnameVerifier();
        // The session argument is null, so the verifier must decide from the host name alone.
        assertTrue(verifier.verify("self-signed.test", null));
        assertFalse(verifier.verify("other.test", null));
        // The launcher must also set this JVM-wide property, which stays set for later tests in
        // the same JVM.
        assertEquals("true", System.getProperty("jdk.internal.httpclient.disableHostnameVerification"));
    }

    @Test
    void startsClientWithPropertiesAndCodebase() throws Exception
    {
        // Serving the jar at the root makes the expected codebase the server root, with a trailing
        // slash.
        String line = runLauncher(serveJarAt("/app_login_client.jar"));
        assertTrue(line.contains("CODEBASE=http://localhost:8080/"), line);
        assertTrue(line.contains("LANGUAGE=en"), line);
        assertTrue(line.contains("USER.MODE=test"), line);
    }

    @Test
    void reportsMissingClientJar() throws IOException
    {
        // With no context registered, the server answers 404 to the jar request. The server is
        // left unstarted here because runLauncher starts and stops it.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8080), 0);
        IOException e = assertThrows(IOException.class, () -> runLauncher(server));
        assertTrue(e.getMessage().startsWith("Unexpected response code 404"), e.getMessage());
    }

    @Test
    void followsRedirectAndMovesCodebase() throws Exception
    {
        HttpServer server = serveJarAt("/moved/app_login_client.jar");
        server.createContext("/app_login_client.jar", exchange -> {
            exchange.getResponseHeaders().set("Location", "http://localhost:8080/moved/app_login_client.jar");
            // A length of -1 sends the 302 with no body.
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_MOVED_TEMP, -1);
            exchange.close();
        });
        boolean follow = HttpURLConnection.getFollowRedirects();
        // Automatic redirect following is a static default, so it is saved first and restored in
        // finally.
        HttpURLConnection.setFollowRedirects(false);
        try
        {
            String line = runLauncher(server);
            assertTrue(line.contains("CODEBASE=http://localhost:8080/moved/"), line);
        }
        finally
        {
            HttpURLConnection.setFollowRedirects(follow);
        }
    }

    private static HttpServer serveJarAt(String path) throws IOException
    {
        // Binding the fixed port 8080 on loopback keeps the codebase URLs asserted above valid;
        // these tests therefore fail if the port is taken.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8080), 0);
        server.createContext(path, exchange -> {
            // The jar is read afresh on every request.
            byte[] jar = Files.readAllBytes(Path.of("target", "codebase", "app_login_client.jar"));
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, jar.length);
            try (OutputStream os = exchange.getResponseBody())
            {
                os.write(jar);
            }
        });
        return server;
    }

    private static String runLauncher(HttpServer server) throws Exception
    {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        server.start();
        // Autoflush and UTF-8 match how the buffer is decoded below.
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try
        {
            DownloadAndStartDPS.main(new String[0]);
        }
        finally
        {
            // This runs even when main throws, so port 8080 is freed for the next test.
            System.setOut(out);
            server.stop(0);
        }
        return buffer.toString(StandardCharsets.UTF_8).lines()
                     .filter(l -> l.startsWith(STAND_IN_PREFIX))
                     .findFirst().orElseThrow();
    }
}
