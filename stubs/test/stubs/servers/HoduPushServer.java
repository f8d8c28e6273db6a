package stubs.servers;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Hodu push server that HoduPushClient posts to (res/raw/hodu_message_config:
 * https://push.childcare.go.kr/hodu/ and project "kidslove2"): POST /hodu/{project}/devices registers a device
 * (kept by token: user, groups, enable flag, platform), POST /hodu/{project}/callback records the opened push's
 * push_cb_id. JSON bodies only; an unknown project is 404, a body without token / push_cb_id is 400.
 * Served on the portal stand-in's socket (PortalServer.addHost).
 */
public final class HoduPushServer implements PortalServer.Handler {

    public static final String HOST = "push.childcare.go.kr";
    public static final String PROJECT = "kidslove2";

    public final Map<String, JsonObject> devices = new ConcurrentHashMap<>();
    public final List<String> callbacks = Collections.synchronizedList(new ArrayList<>());
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    /** Starts with the portal stand-in, on its socket. */
    public static HoduPushServer attachTo(PortalServer portal) {
        HoduPushServer hodu = new HoduPushServer();
        portal.addHost(HOST, hodu);
        return hodu;
    }

    @Override
    public void handle(PortalServer.Exchange ex) {
        String path = ex.path();
        requests.add(path);
        String type = String.valueOf(ex.header("Content-Type"));
        String[] parts = path.replaceAll("^/+", "").split("/");
        if (!"POST".equals(ex.method) || parts.length != 3 || !"hodu".equals(parts[0])) {
            PortalServer.send(ex, 404, "application/json", "{\"error\":\"not found\"}");
            return;
        }
        if (!PROJECT.equals(parts[1])) {
            PortalServer.send(ex, 404, "application/json", "{\"error\":\"unknown project\"}");
            return;
        }
        if (!type.startsWith("application/json")) {
            PortalServer.send(ex, 415, "application/json", "{\"error\":\"json only\"}");
            return;
        }
        JsonObject body = JsonParser.parseString(new String(ex.body, StandardCharsets.UTF_8))
                .getAsJsonObject();
        if ("devices".equals(parts[2])) {
            String token = body.has("token") ? body.get("token").getAsString() : "";
            if (token.isEmpty()) {
                PortalServer.send(ex, 400, "application/json", "{\"error\":\"token required\"}");
                return;
            }
            devices.put(token, body);
            PortalServer.json(ex, "{\"result\":\"ok\",\"devices\":" + devices.size() + "}");
        } else if ("callback".equals(parts[2])) {
            String id = body.has("push_cb_id") ? body.get("push_cb_id").getAsString() : "";
            if (id.isEmpty()) {
                PortalServer.send(ex, 400, "application/json", "{\"error\":\"push_cb_id required\"}");
                return;
            }
            callbacks.add(id);
            PortalServer.json(ex, "{\"result\":\"ok\"}");
        } else {
            PortalServer.send(ex, 404, "application/json", "{\"error\":\"not found\"}");
        }
    }
}
