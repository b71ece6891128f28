/*
 * Downloads a client jar from a server location read from a bundled resource and starts it in the
 * same JVM through a fresh class loader. main sets JVM properties, then run reads the codebase and
 * the bundled properties, downloads the jar to a temp file, installs the class loader as context
 * loader and invokes the downloaded main class reflectively. Downloads retry with another trust
 * store on Windows and, only if the user agrees, with hostname checks relaxed for the server host.
 * A 302 redirect rewrites the shared codebase field, which is what later reaches the started
 * program.
 */
package app.login.applications;

import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class DownloadAndStartDPS
{
    /**
     * Set only by disableCertificateCheckFor; volatile so a verifier installed on the launching
     * thread is visible to any thread calling getCustomHostnameVerifier. It stays null until then.
     */
    private static volatile HostnameVerifier customHostnameVerifier;
    /**
     * Starts as the first line of the codebase resource and may be replaced by the directory of a
     * redirect target during the download.
     */
    private String codebase;

    public static void main(String[] args) throws IOException, ReflectiveOperationException, InterruptedException
    {
        // The launcher takes no arguments; everything the started program needs comes from the
        // bundled resources.
        if (args.length > 0)
        {
            throw new IllegalStateException("No arguments expected");
        }

        // Runs before any window code, since these properties are read when AWT starts up.
        setSystemProperties();

        DownloadAndStartDPS app = new DownloadAndStartDPS();
        app.run();
    }

    private void run() throws IOException, ReflectiveOperationException, InterruptedException
    {
        // get codebase and properties
        codebase = getCodeBase();
        Properties props = getProperties();

        // download
        URL base = new URL(codebase);
        URL jarUrl = new URL(base, "app_login_client.jar");
        Path p = downloadFile(jarUrl);

        // start DPS
        System.err.println("app_login_client.jar is: " + p);
        URL[] urls = new URL[] {p.toUri().toURL()};
        URLClassLoader cl = new URLClassLoader(urls, DownloadAndStartDPS.class.getClassLoader());
        // delete jar on shutdown, registered first so that it also runs when starting DPS fails
        Runtime.getRuntime().addShutdownHook(new Thread(() -> cleanup(cl, p)));
        // Set before startDPS so that code loaded by the new loader finds its own resources from
        // both the main thread and the Swing thread.
        installClassLoaderContext(cl);
        startDPS(cl, codebase, props);
    }

    private static void setSystemProperties()
    {
        String osName = System.getProperty("os.name");
        if (!osName.startsWith("Mac"))
        {
            // Fixes Java2D scaling at 1.0 on every platform except macOS.
            System.setProperty("sun.java2d.uiScale", "1.0");
        }

        // use the OS networking settings (in particular proxies) for all outgoing connections
        System.setProperty("java.net.useSystemProxies", "true");

        if (osName.startsWith("Mac"))
        {
            // sets the application name shown in the dock
            System.setProperty("apple.awt.application.name", "dpSpatial");
        }
    }

    private String getCodeBase() throws IOException
    {
        try (InputStream in = DownloadAndStartDPS.class.getResourceAsStream("/codebase");
             InputStreamReader isr = new InputStreamReader(in, StandardCharsets.UTF_8);
             BufferedReader br = new BufferedReader(isr))
        {
            // Only the first line is used; an empty resource yields null.
            return br.readLine();
        }
    }

    private Properties getProperties() throws IOException
    {
        Properties props = new Properties();
        try (InputStream in = DownloadAndStartDPS.class.getResourceAsStream("/properties");
             InputStreamReader isr = new InputStreamReader(in, StandardCharsets.UTF_8);
             BufferedReader br = new BufferedReader(isr))
        {
            // Properties.load keeps the last value for a repeated key.
            props.load(br);
        }
        return props;
    }

    private Path downloadFile(URL url) throws IOException, InterruptedException, InvocationTargetException
    {
        // use WindowsRootTrustStore if possible
        if (System.getProperty("os.name").startsWith("Windows"))
        {
            // First attempt uses the Windows certificate store; on SSL failure this branch falls
            // through to the generic attempt below with the default JKS store.
            System.setProperty("javax.net.ssl.trustStoreType", "Windows-ROOT");
            try
            {
                return downloadFileInternal(url);
            }
            catch (SSLException e)
            {
                System.setProperty("javax.net.ssl.trustStoreType", "jks");

                // Registering a fresh default SSL context
                try
                {
                    // A new default context is needed because the previously created default
                    // already captured the Windows-ROOT setting, so changing the property alone
                    // would not affect new connections.
                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    sslContext.init(null, null, null);
                    SSLContext.setDefault(sslContext);
                    HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
                    System.out.println("Failed to download file with Windows-ROOT trust store, trying JKS");
                }
                catch (NoSuchAlgorithmException | KeyManagementException ex)
                {
                    ex.printStackTrace();
                }
            }
        }

        try
        {
            return downloadFileInternal(url);
        }
        catch (SSLException e)
        {
            e.printStackTrace();
            String host = url.getHost();
            // Only an explicit "Continue" from the user leads to the retry; any other answer ends
            // the JVM.
            if (wantToDownloadWithBrokenCert(host))
            {
                disableCertificateCheckFor(host);
                return downloadFileInternal(url);
            }
            else
            {
                System.exit(-1);
                // Never reached after System.exit, but required for the method to compile.
                return null;
            }
        }
    }

    private Path downloadFileInternal(final URL url) throws IOException
    {
        HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
        // HttpURLConnection follows same-protocol redirects itself, so a 302 surfaces here mainly
        // when the Location changes protocol.
        int returnCode = httpConn.getResponseCode();
        if (returnCode == HttpURLConnection.HTTP_OK)
        {
            // Each call creates a new temp file; the caller owns it and run deletes it on
            // shutdown.
            final Path tmp = Files.createTempFile("dps-", ".jar");
            byte[] buf = new byte[4096];
            try (InputStream is = httpConn.getInputStream(); OutputStream os = Files.newOutputStream(tmp))
            {
                int numRead;
                // Copies in 4096-byte chunks until end of stream; numRead bounds each write so a
                // short final read is not padded.
                while ((numRead = is.read(buf, 0, buf.length)) != -1)
                {
                    os.write(buf, 0, numRead);
                }
            }
            return tmp;
        }
        else if (returnCode == HttpURLConnection.HTTP_MOVED_TEMP)
        {
            String location = httpConn.getHeaderField("Location");
            URL redirectUrl = new URL(location);
            // adjust the codebase to handle HTTP 302
            try
            {
                URI parent = redirectUrl.toURI().resolve(".");
                this.codebase = parent.toString();
                return downloadFileInternal(redirectUrl);
            }
            catch (URISyntaxException e)
            {
                throw new IOException("Failed to handle the uri", e);
            }
        }
        else
        {
            // Any status other than 200 or 302, including 301, fails the download.
            throw new IOException("Unexpected response code " + returnCode + " for " + url);
        }
    }

    private static boolean wantToDownloadWithBrokenCert(String host) throws InterruptedException, InvocationTargetException
    {
        AtomicInteger ret = new AtomicInteger();
        // The dialog is shown on the Swing event thread and the caller blocks until the user
        // answers.
        EventQueue.invokeAndWait(() -> {
            Object[] options = { "Continue", "Cancel" };
            ret.set(JOptionPane.showOptionDialog(
                    null, "SSL exception while calling " + host + ". Continue without name verification or cancel?",
                    "SSL exception", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options,
                    options[1]
            ));
        });
        // showOptionDialog returns the chosen index, so 0 is "Continue"; closing the dialog
        // returns -1 and counts as cancel.
        return ret.get() == 0;
    }

    /**
     * This method disables hostname verification to allow using servers with invalid certificates.
     *
     * @param host the host, for which the hostname verification should be disabled
     */
    public static void disableCertificateCheckFor(final String host)
    {
        System.out.println("Installing custom hostname verifier for target: " + host + " using HttpsURLConnection");
        final HostnameVerifier fallback = HttpsURLConnection.getDefaultHostnameVerifier();
        // Creating the HostnameVerifier
        customHostnameVerifier = (hn, ssl) -> hn.equals(host) || fallback.verify(hn, ssl);
        HttpsURLConnection.setDefaultHostnameVerifier(customHostnameVerifier);
        // now disable also the HttpClient verification via system property
        System.out.println("Warning! Disabling all hostname verification for HttpClient");
        // Unlike the HttpsURLConnection verifier above, this property is not limited to one host.
        System.setProperty("jdk.internal.httpclient.disableHostnameVerification", "true");
    }

    /**
     * Set the ContextClassLoader correctly for main and swing threads
     *
     * @param cl ClassLoader to use
     */
    private static void installClassLoaderContext(ClassLoader cl)
    {
        Thread.currentThread().setContextClassLoader(cl);
        try
        {
            EventQueue.invokeAndWait(() -> {
                Thread.currentThread().setContextClassLoader(cl);
                // Swing uses the "ClassLoader" default when it loads look-and-feel and UI delegate
                // classes by name.
                UIManager.put("ClassLoader", cl);
            });
        }
        catch (InvocationTargetException | InterruptedException e)
        {
            // Failures are only printed; startup continues with the loader set on the current
            // thread only.
            e.printStackTrace();
        }
    }

    private static void startDPS(ClassLoader cl, String codebase, Properties props) throws ReflectiveOperationException
    {
        Class<?> dpsClass = cl.loadClass("app.login.applications.DPS");
        // Requires a public main(String[]) in the loaded class; invoke(null, ...) then calls it
        // statically.
        Method mainMethod = dpsClass.getMethod("main", String[].class);
        props.put("codebase", codebase);
        String[] commandLineArgs = props.entrySet().stream()
                                        .map(e -> e.getKey().toString().toUpperCase(Locale.ROOT) + "=" +
                                                  e.getValue())
                                        .toArray(String[]::new);
        System.out.println("commandLineArgs: " + Arrays.toString(commandLineArgs));
        // Wrapping the array keeps it as the single String[] argument instead of being spread as
        // varargs.
        Object[] mainArgs = {commandLineArgs};
        mainMethod.invoke(null, mainArgs);
    }

    public static HostnameVerifier getCustomHostnameVerifier()
    {
        return customHostnameVerifier;
    }

    private static void cleanup(URLClassLoader cl, Path jarFile)
    {
        try
        {
            // The loader is closed first so its handle on the jar is released before deletion; if
            // close throws, the delete is skipped.
            cl.close();
            Files.delete(jarFile);
        }
        catch (IOException e)
        {
            // best effort cleanup, errors are ignored
        }
    }
}
