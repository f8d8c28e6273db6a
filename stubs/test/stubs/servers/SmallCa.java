package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the certification authority that the certificate SDK's core requests a certificate from
 * (requestCertificate): a form POST of ref (reference number), code (authorisation code), policy and csr
 * (Base64 PKCS#10). For a reference number it registered ({@link #register}) with that code, and a request
 * whose signature verifies, it issues a certificate for the registered subject, once, and answers
 * "0\n" + Base64 DER; otherwise "3001\n" + the reason. Keys and CA certificate are made at start (BouncyCastle).
 * It listens on 127.0.0.1 on a free port.
 */
public class SmallCa implements Closeable {
	public static final String REFUSED = "3001";
	private static final SecureRandom RANDOM = new SecureRandom();
	private final HttpServer server;
	private final KeyPair keys;
	public final X509CertificateHolder caCert;
	/** reference number -> {authorisation code, subject DN} */
	private final Map<String, String[]> registered = new ConcurrentHashMap<String, String[]>();

	public SmallCa() throws Exception {
		keys = TestCertificates.rsa(2048);
		caCert = new X509CertificateHolder(TestCertificates.selfSigned(keys, "Small CA", true));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				byte[] answer = issue(form(ex.getRequestBody())).getBytes(StandardCharsets.UTF_8);
				ex.sendResponseHeaders(200, answer.length);
				try (OutputStream out = ex.getResponseBody()) {
					out.write(answer);
				}
			}
		});
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/ca/issue";
	}

	public void close() {
		server.stop(0);
	}

	/** The CA's registration of a user: the reference number and authorisation code it hands out, and the subject. */
	public void register(String ref, String authCode, String subjectDN) {
		registered.put(ref, new String[] { authCode, subjectDN });
	}

	private String issue(Map<String, String> f) {
		String[] user = registered.get(String.valueOf(f.get("ref")));
		if (user == null || !user[0].equals(f.get("code"))) return REFUSED + "\n참조번호 또는 인가코드가 올바르지 않습니다.";
		try {
			PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64.getDecoder().decode(f.get("csr")));
			if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo())))
				return REFUSED + "\n인증서 요청의 서명이 올바르지 않습니다.";
			long now = System.currentTimeMillis();
			X509v3CertificateBuilder b = new X509v3CertificateBuilder(caCert.getSubject(), new BigInteger(64, RANDOM),
					new Date(now - 60000L), new Date(now + 365L * 86400000L), new X500Name(user[1]), csr.getSubjectPublicKeyInfo());
			String policy = f.get("policy");
			if (policy != null && policy.length() > 0)
				b.addExtension(Extension.certificatePolicies, false, new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier(policy))));
			byte[] cert = b.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded();
			registered.remove(f.get("ref"));
			return "0\n" + Base64.getEncoder().encodeToString(cert);
		} catch (Exception e) {
			return REFUSED + "\n인증서 요청을 처리할 수 없습니다.";
		}
	}

	private static Map<String, String> form(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		int n;
		while ((n = in.read(b)) > 0) buf.write(b, 0, n);
		Map<String, String> out = new HashMap<String, String>();
		for (String pair : buf.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) out.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return out;
	}
}
