package stubs.servers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Arrays;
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
 * Stand-in for the public TLS certificates of the outside servers: one self-signed certificate for
 * 127.0.0.1, localhost and the DNS names the code uses, made with BouncyCastle. {@link #context()}
 * makes it once per JVM (Robolectric's sandboxes share it), installs it as the JVM's default trust
 * (SSLContext and HttpsURLConnection, and javax.net.ssl.trustStore for clients that build the platform trust
 * themselves with TrustManagerFactory.init(null)) and returns the context the stand-in servers serve with.
 * Call it before any other TLS use in the test JVM (the servers call it when they start).
 */
public final class LocalTls {

    public static final String[] NAMES = {"localhost", "mcis.childcare.go.kr", "push.childcare.go.kr",
            "www.childcare.go.kr", "www.service.example", "portal.example"};

    private static final String KEY = "stubs.servers.LocalTls";

    private LocalTls() {
    }

    public static SSLContext context() {
        synchronized (System.class) {
            Object made = System.getProperties().get(KEY);
            if (made instanceof SSLContext) {
                // Each Robolectric sandbox has its own copy of the platform's TLS defaults: install them here too.
                installDefaults((SSLContext) made);
                return (SSLContext) made;
            }
            // Robolectric may put Conscrypt first among the JVM's providers; the JDK's TLS classes then fail
            // their first initialisation (EC groups), for the whole JVM. Initialise them without it.
            List<Provider> providers = Arrays.asList(Security.getProviders());
            for (Provider provider : providers) {
                if (provider.getName().contains("Conscrypt") || provider.getName().equals("AndroidOpenSSL")) {
                    Security.removeProvider(provider.getName());
                }
            }
            try {
                SSLContext context = make();
                context.createSSLEngine();
                installDefaults(context);
                System.getProperties().put(KEY, context);
                return context;
            } catch (Exception e) {
                throw new IllegalStateException("cannot make the local TLS certificate", e);
            } finally {
                for (int i = 0; i < providers.size(); i++) {
                    if (Security.getProvider(providers.get(i).getName()) == null) {
                        Security.insertProviderAt(providers.get(i), i + 1);
                    }
                }
            }
        }
    }

    /**
     * The platform defaults: SSLContext, HttpsURLConnection, and the legacy Apache client's default HTTPS socket
     * factory, which the platform makes once per process from the HttpsURLConnection default of that moment.
     */
    private static void installDefaults(SSLContext context) {
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        try {
            Class<?> holder = Class.forName("org.apache.http.conn.ssl.SSLSocketFactory$NoPreloadHolder");
            Field instance = holder.getDeclaredField("DEFAULT_FACTORY");
            instance.setAccessible(true);
            Field factory = instance.getType().getDeclaredField("socketfactory");
            factory.setAccessible(true);
            factory.set(instance.get(null), context.getSocketFactory());
        } catch (ReflectiveOperationException | RuntimeException e) {
            // not the platform's Apache client: nothing to refresh
        }
    }

    private static SSLContext make() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();

        GeneralName[] names = new GeneralName[NAMES.length + 1];
        names[0] = new GeneralName(GeneralName.iPAddress, "127.0.0.1");
        for (int i = 0; i < NAMES.length; i++) {
            names[i + 1] = new GeneralName(GeneralName.dNSName, NAMES[i]);
        }
        X500Name subject = new X500Name("CN=localhost");
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(now),
                new Date(now - 86400000L), new Date(now + 7 * 86400000L), subject, pair.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(names));
        X509Certificate cert = new JcaX509CertificateConverter()
                .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));

        char[] password = "local".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("local", pair.getPrivate(), password, new X509Certificate[]{cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, password);

        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("local", cert);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tmf.init(trust);
        File trustFile = File.createTempFile("local-tls", ".p12");
        trustFile.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(trustFile)) {
            trust.store(out, password);
        }
        System.setProperty("javax.net.ssl.trustStore", trustFile.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(password));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context;
    }
}
