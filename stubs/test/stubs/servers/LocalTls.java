package stubs.servers;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Stand-in for the real servers' TLS certificates: a self-signed certificate made at run time for 127.0.0.1,
 * localhost and the DNS names the code uses (mapped to 127.0.0.1 by src/test/resources/hosts), installed as the
 * test JVM's default trust (javax.net.ssl.trustStore, SSLContext.setDefault, HttpsURLConnection) so that the app's
 * own HTTPS clients (Apache HttpClient, HttpURLConnection, OkHttp with the platform trust) accept the stand-ins.
 */
public final class LocalTls {

    public static final String[] NAMES = {"localhost", "mcis.childcare.go.kr", "push.childcare.go.kr",
            "www.childcare.go.kr", "www.service.example"};
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static SSLContext serverContext;

    private LocalTls() {
    }

    /** The server side (key and certificate); the first call also installs the client trust. */
    public static synchronized SSLContext serverContext() {
        if (serverContext == null) {
            try {
                create();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return serverContext;
    }

    private static void create() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair kp = kpg.generateKeyPair();
        X500Name name = new X500Name("CN=" + NAMES[1] + ",O=Local stand-in");
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 86400000L),
                new Date(now + 30L * 86400000L), name, kp.getPublic());
        List<GeneralName> sans = new ArrayList<>();
        for (String n : NAMES) {
            sans.add(new GeneralName(GeneralName.dNSName, n));
        }
        sans.add(new GeneralName(GeneralName.iPAddress, "127.0.0.1"));
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(sans.toArray(new GeneralName[0])));
        X509Certificate cert = new JcaX509CertificateConverter()
                .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));

        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("server", kp.getPrivate(), PASSWORD, new Certificate[]{cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext server = SSLContext.getInstance("TLS");
        server.init(kmf.getKeyManagers(), null, null);

        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("local-stand-in", cert);
        File file = File.createTempFile("local-tls", ".p12");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            trust.store(out, PASSWORD);
        }
        System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(client);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
        serverContext = server;
    }

    /** Loopback address the stand-ins bind to. */
    public static InetAddress loopback() throws java.net.UnknownHostException {
        return InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
    }
}
