package stubs.servers;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Stand-in for the childcare portal (https://mcis.childcare.go.kr/) that ServerClient and MultipartUploader call:
 * version check (/mStart.do), ID login (/selectAppLogin.do), certificate logins (/select{Gcsl,Ncsl,Pcsl}Login.do:
 * the CMS signature is verified and its signer looked up among the registered certificates; a certificate of several
 * members answers their list, and the login with the chosen "mbrid" completes it), logout, the badge
 * count, the verifier certificate (/common/verifier.do, as the script the app unwraps) and the report upload
 * (SttemntSv.jsp). It answers from what it is sent and what the test stored (members, certificates, counts,
 * latest version). HTTPS on 127.0.0.1:443, the port the code's URLs imply; other host names (the Hodu push
 * stand-in) are served on the same socket by their Host header.
 */
public final class PortalServer {

    /** A virtual host's request handler. */
    public interface Handler {
        void handle(Exchange ex) throws Exception;
    }

    /** One HTTP/1.1 request (the raw target is kept: the portal's URLs start with "//") and its reply. */
    public static final class Exchange {
        public final String method;
        public final String target;
        public final String host;
        public final Map<String, String> headers;
        public final byte[] body;
        int status = 404;
        String type = "text/plain";
        byte[] reply = new byte[0];
        final Map<String, String> replyHeaders = new LinkedHashMap<>();

        Exchange(String method, String target, String host, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.target = target;
            this.host = host;
            this.headers = headers;
            this.body = body;
        }

        /** The target's path, with leading slashes folded into one and no query. */
        public String path() {
            String p = target.replaceAll("\\?.*$", "");
            return p.replaceAll("^/+", "/");
        }

        public String header(String name) {
            return headers.get(name.toLowerCase());
        }

        public void addHeader(String name, String value) {
            replyHeaders.put(name, value);
        }

        public void send(int status, String type, String text) {
            this.status = status;
            this.type = type;
            this.reply = text.getBytes(StandardCharsets.UTF_8);
        }
    }

    public static final String HOST = "mcis.childcare.go.kr";

    /** One request as received: path without the doubled slash, form fields, Cookie header. */
    public static final class Request {
        public final String host;
        public final String path;
        public final Map<String, String> params;
        public final String cookie;

        Request(String host, String path, Map<String, String> params, String cookie) {
            this.host = host;
            this.path = path;
            this.params = params;
            this.cookie = cookie;
        }
    }

    public final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, String> members = new ConcurrentHashMap<>();       // id -> password
    public final Map<String, String> certificates = new ConcurrentHashMap<>();  // signer subject DN -> id ("a|b": several)
    public final Map<String, Integer> counts = new ConcurrentHashMap<>();       // id -> badge count
    public final java.util.Set<String> termsPending = ConcurrentHashMap.newKeySet();  // ids still to agree to the terms
    public final List<byte[]> uploads = Collections.synchronizedList(new ArrayList<>());
    public volatile String latestVersion;
    public final X509Certificate verifierCertificate;
    public final PrivateKey verifierKey;

    private final Map<String, String> sessions = new ConcurrentHashMap<>();     // JSESSIONID -> id
    private final Map<String, Handler> hosts = new ConcurrentHashMap<>();
    private final ServerSocket server;

    private PortalServer(int port) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair kp = kpg.generateKeyPair();
        X500Name name = new X500Name("CN=verifier,O=Local portal stand-in");
        long now = System.currentTimeMillis();
        X509CertificateHolder holder = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(now - 86400000L),
                new Date(now + 30L * 86400000L), name, kp.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate()));
        verifierCertificate = new JcaX509CertificateConverter().getCertificate(holder);
        verifierKey = kp.getPrivate();

        server = LocalTls.context().getServerSocketFactory().createServerSocket(port, 50,
                InetAddress.getByAddress(new byte[]{127, 0, 0, 1}));
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket socket = server.accept();
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        }, "portal-stand-in");
                        t.setDaemon(true);
                        t.start();
                    } catch (IOException e) {
                        // closed
                    }
                }
            }
        }, "portal-stand-in-accept");
        accept.setDaemon(true);
        accept.start();
    }

    /** One request per connection (the reply says Connection: close). */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] line = readLine(in).split(" ");
            Map<String, String> headers = new LinkedHashMap<>();
            for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
                int colon = h.indexOf(':');
                if (colon > 0) {
                    headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
                }
            }
            byte[] body;
            if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (int n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16); n > 0;
                     n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) {
                    out.write(readFully(in, n));
                    readLine(in);
                }
                // Only one line is read after the zero-size last chunk, so the trailer fields that
                // HTTP/1.1 allows at the end of a chunked body are not read or parsed as headers
                // here, and only a body sent without them is consumed in full.
                readLine(in);
                body = out.toByteArray();
            } else {
                body = readFully(in, Integer.parseInt(headers.getOrDefault("content-length", "0")));
            }
            String host = String.valueOf(headers.get("host")).replaceAll(":\\d+$", "");
            Exchange ex = new Exchange(line[0], line.length > 1 ? line[1] : "/", host, headers, body);
            try {
                Handler other = hosts.get(host);
                if (other != null) {
                    other.handle(ex);
                } else {
                    portal(ex, host);
                }
            } catch (Exception e) {
                ex.send(500, "text/plain", String.valueOf(e));
            }
            StringBuilder head = new StringBuilder("HTTP/1.1 " + ex.status + " " + (ex.status < 400 ? "OK" : "Error") + "\r\n");
            head.append("Content-Type: ").append(ex.type).append("\r\nContent-Length: ").append(ex.reply.length)
                    .append("\r\nConnection: close\r\n");
            for (Map.Entry<String, String> h : ex.replyHeaders.entrySet()) {
                head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
            }
            OutputStream out = s.getOutputStream();
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(ex.reply);
            out.flush();
        } catch (Exception e) {
            // connection dropped
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    private static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        for (int off = 0; off < n; ) {
            int r = in.read(b, off, n - off);
            if (r < 0) {
                throw new IOException("short body");
            }
            off += r;
        }
        return b;
    }

    /** Starts on 127.0.0.1:443. */
    public static PortalServer start() throws Exception {
        return new PortalServer(443);
    }

    /** Serves another host name (e.g. the Hodu push stand-in) on the same socket. */
    public void addHost(String host, Handler handler) {
        hosts.put(host, handler);
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** Paths received so far, in order. */
    public List<String> paths() {
        List<String> paths = new ArrayList<>();
        synchronized (requests) {
            for (Request r : requests) {
                paths.add(r.path);
            }
        }
        return paths;
    }

    private void portal(Exchange ex, String host) throws Exception {
        String path = ex.path();
        byte[] body = ex.body;
        String type = String.valueOf(ex.header("Content-Type"));
        Map<String, String> params = type.startsWith("multipart/") ? new LinkedHashMap<>() : form(body);
        String cookie = ex.header("Cookie");
        requests.add(new Request(host, path, params, cookie));
        String user = sessions.get(sessionId(cookie));

        switch (path) {
            case "/mStart.do": {
                String latest = latestVersion;
                boolean update = latest != null && compareVersions(params.get("version"), latest) < 0;
                json(ex, "{\"update\":\"" + (update ? "Y" : "N") + "\",\"message\":\""
                        + (update ? "새 버전(" + latest + ")이 있습니다." : "") + "\",\"title\":\"" + (update ? "업데이트" : "") + "\"}");
                return;
            }
            case "/selectAppLogin.do": {
                String id = params.get("mbrid");
                String pw = members.get(String.valueOf(id));
                if (pw != null && pw.equals(params.get("uspass"))) {
                    login(ex, id);
                } else {
                    json(ex, wrap("{\"status\":\"100\",\"message\":\"아이디 또는 비밀번호가 일치하지 않습니다.\"}"));
                }
                return;
            }
            case "/selectGcslLogin.do":
            case "/selectNcslLogin.do":
            case "/selectPcslLogin.do": {
                String id = certificateMember(params.get("aResult"));
                String chosen = params.get("mbrid");
                if (id != null && chosen != null) {
                    id = ("|" + id + "|").contains("|" + chosen + "|") ? chosen : null; // the ID chosen of several (flag MR*CSl)
                }
                if (id != null && id.contains("|")) {
                    json(ex, wrap("{\"status\":\"000\",\"mbrid\":\"" + id + "\",\"idCnt\":\"" + id.split("\\|").length
                            + "\",\"arname\":\"" + id + "\",\"message\":\"\"}"));
                } else if (id != null) {
                    login(ex, id);
                } else {
                    json(ex, wrap("{\"status\":\"200\",\"message\":\"등록되지 않은 인증서입니다.\"}"));
                }
                return;
            }
            case "/selectAppLogout.do":
                sessions.remove(sessionId(cookie));
                json(ex, wrap("{\"status\":\"000\"}"));
                return;
            case "/mobile/app/cis/cpis/mobileapp/AppCountCheckMgr":
                json(ex, user == null ? "{\"status\":\"100\",\"cnt\":0}"
                        : "{\"status\":\"000\",\"cnt\":" + counts.getOrDefault(user, 0) + "}");
                return;
            case "/common/verifier.do": {
                String pem = "-----BEGIN CERTIFICATE-----\n"
                        + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(verifierCertificate.getEncoded())
                        + "\n-----END CERTIFICATE-----";
                StringBuilder script = new StringBuilder("var s = '';\n");
                for (String line : pem.split("\n")) {
                    script.append("s += '").append(line).append("\\n';\n");
                }
                send(ex, 200, "text/javascript; charset=UTF-8", script.toString());
                return;
            }
            case "/community/sttemntcnter2/SttemntSv.jsp":
                if (body.length > 5 * 1024 * 1024) {
                    send(ex, 200, "text/plain", "0");
                } else {
                    uploads.add(body);
                    send(ex, 200, "text/plain", "https://" + HOST + "//community/sttemntcnter2/SttemntView.jsp?no=" + uploads.size());
                }
                return;
            default:
                send(ex, 200, "text/html; charset=UTF-8", "<html><body>" + path + "</body></html>");
        }
    }

    private void login(Exchange ex, String id) {
        String sid = new BigInteger(64, new SecureRandom()).toString(16);
        sessions.put(sid, id);
        ex.addHeader("Set-Cookie", "JSESSIONID=" + sid + "; Path=/");
        json(ex, wrap("{\"status\":\"000\",\"mbrid\":\"" + id + "\",\"usgb\":\"1\",\"STPLATMTCHYN\":\"" + (termsPending.contains(id) ? "N" : "Y") + "\",\"idCnt\":null,\"message\":\"\"}"));
    }

    /** The member registered for the certificate that signed aResult (a Base64 CMS SignedData), or null. */
    private String certificateMember(String aResult) {
        try {
            CMSSignedData signed = new CMSSignedData(Base64.getMimeDecoder().decode(aResult));
            for (SignerInformation signer : signed.getSignerInfos().getSigners()) {
                for (Object match : signed.getCertificates().getMatches(signer.getSID())) {
                    X509CertificateHolder cert = (X509CertificateHolder) match;
                    if (signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert))) {
                        return certificates.get(cert.getSubject().toString());
                    }
                }
            }
        } catch (Exception e) {
            // not a signature: no member
        }
        return null;
    }

    private static String wrap(String inner) {
        return "{\"result\":\"" + inner.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
    }

    private static String sessionId(String cookie) {
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                String p = part.trim();
                if (p.startsWith("JSESSIONID=")) {
                    return p.substring("JSESSIONID=".length());
                }
            }
        }
        return "";
    }

    static int compareVersions(String a, String b) {
        String[] x = String.valueOf(a).split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? number(x[i]) : 0;
            int q = i < y.length ? number(y[i]) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static Map<String, String> form(byte[] body) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return params;
    }

    static void json(Exchange ex, String text) {
        ex.send(200, "application/json; charset=UTF-8", text);
    }

    static void send(Exchange ex, int status, String type, String text) {
        ex.send(status, type, text);
    }
}
