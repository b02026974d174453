/*
 * Prepares the test process for https traffic to MockWebServer. start opens a server with a
 * freshly generated certificate and installs process-wide defaults, so HttpsURLConnection trusts
 * that certificate and that host only. sha256 and appApk give tests the file names and bytes the
 * plugins are expected to produce or read. Tests call start in setup, before building the
 * activity, and each call replaces the previous test's defaults.
 */
package com.dalsaza.upopin;

import java.io.IOException;
import java.math.BigInteger;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;

import androidx.core.content.FileProvider;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.robolectric.util.ReflectionHelpers;

/** A local https server on loopback that the app's HttpsURLConnections trust, for a new test. */
final class LocalHttps {

    private LocalHttps() {}

    static MockWebServer start() throws IOException {
        // FileProvider keeps each authority's roots for the process; every test has new folders.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        MockWebServer server = new MockWebServer();
        // Port 0 lets the system pick a free port, and the loopback address keeps the server off
        // the network.
        server.start(InetAddress.getLoopbackAddress(), 0);
        // The certificate is self-signed and carries the server's host name as its subject
        // alternative name, so hostname checks against it can pass.
        HeldCertificate certificate = new HeldCertificate.Builder()
            .addSubjectAlternativeName(server.getHostName())
            .build();
        // The second argument, false, makes the server speak TLS directly rather than after a
        // proxy CONNECT.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        // These defaults are static, so every HttpsURLConnection opened later in the JVM trusts
        // only this certificate until the next start replaces it.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
            .addTrustedCertificate(certificate.certificate())
            .build()
            .sslSocketFactory());
        // Accepts a connection only when the requested host equals the server's host name.
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> host.equals(server.getHostName()));
        return server;
    }

    /** The lowercase hex SHA-256 of a body, as the plugins name staged and shared files. */
    static String sha256(byte[] body) throws Exception {
        // BigInteger with signum 1 reads the digest as a positive number, and %064x left-pads it
        // with zeros. A digest whose first byte is 0x00 therefore still gives 64 characters.
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(body)));
    }

    /** The build's resource APK: aapt's package of the app's manifest (com.dalsaza.upopin, versionCode 1). */
    static String appApk() throws IOException {
        Properties config = new Properties();
        try (InputStream in = LocalHttps.class.getResourceAsStream("/com/android/tools/test_config.properties")) {
            config.load(in);
        }
        return config.getProperty("android_resource_apk");
    }
}
