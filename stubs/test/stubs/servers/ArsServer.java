package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the smart ARS server: HTTPS on 127.0.0.1 (certificate from {@link LocalTls}).
 * POST /ars/insert.do registers a device (phonekey, device_kind, device_token, lib_version, package_name,
 * app_version, os_version) or, with device_token "talrotix_off", removes it; POST /ars/stat.do answers 200
 * for a registered device and 298 for an unknown one. Form fields may come AES-encrypted (names and values,
 * AES-128/CBC/PKCS5Padding with IV = key, Base64), as the client's AesUtil sends them. Devices are kept in
 * memory, keyed by package_name and phonekey. Run alone: {@code main [port]} (default 19443, the port of
 * assets/talrotix.txt).
 */
public final class ArsServer {

    public static final int PORT = 19443;
    static final byte[] KEY = "YOUR_AES_KEY_16B".getBytes(StandardCharsets.UTF_8);

    /** package_name + "|" + phonekey -> the registration's fields */
    public final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();
    private final HttpsServer server;

    public ArsServer(int port) throws IOException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(LocalTls.context()));
        server.createContext("/ars/insert.do", this::insert);
        server.createContext("/ars/stat.do", this::stat);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "ars-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public Map<String, String> device(String packageName, String phoneKey) {
        return devices.get(packageName + "|" + phoneKey);
    }

    private void insert(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange);
        if (form == null || isEmpty(form.get("phonekey")) || isEmpty(form.get("device_token")) || isEmpty(form.get("package_name"))) {
            reply(exchange, 400, "bad request");
            return;
        }
        String key = form.get("package_name") + "|" + form.get("phonekey");
        if ("talrotix_off".equals(form.get("device_token"))) {
            reply(exchange, 200, devices.remove(key) != null ? "removed" : "not registered");
        } else {
            devices.put(key, form);
            reply(exchange, 200, "registered");
        }
    }

    private void stat(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange);
        if (form == null || isEmpty(form.get("phonekey")) || isEmpty(form.get("package_name"))) {
            reply(exchange, 400, "bad request");
            return;
        }
        boolean known = devices.containsKey(form.get("package_name") + "|" + form.get("phonekey"));
        reply(exchange, known ? 200 : 298, known ? "registered" : "unknown device");
    }

    /** The POSTed form, decrypted when it came encrypted; null when it is not a POST or does not decrypt. */
    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            return null;
        }
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            body.write(buffer, 0, n);
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : body.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        if (form.containsKey("phonekey") || form.isEmpty()) {
            return form;
        }
        try {
            Map<String, String> plain = new HashMap<>();
            for (Map.Entry<String, String> e : form.entrySet()) {
                plain.put(decrypt(e.getKey()), decrypt(e.getValue()));
            }
            return plain;
        } catch (Exception e) {
            return null;
        }
    }

    static String decrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(KEY));
        return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        new ArsServer(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("ARS stand-in on https://127.0.0.1:" + (args.length > 0 ? args[0] : PORT));
        Thread.currentThread().join();
    }
}
