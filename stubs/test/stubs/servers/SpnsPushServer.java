package stubs.servers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the older push server (SPNS) that the legacy C2DM receiver posts to at https://push.childcare.go.kr/:
 * POST /device/regist/android registers a device (form: userIdentifier, deviceToken, sn, osVer, applicationVer,
 * phoneNumber; kept by deviceToken) and answers {"status":"000"}, or "100" with an errorMessage when the token is
 * missing or the Spns-Authorization header is absent; POST /mdn records a message's receipt (messageId,
 * deviceToken). Other paths of that host go on to the Hodu push stand-in, which shares it.
 */
public final class SpnsPushServer implements PortalServer.Handler {

    public final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();
    public final List<Map<String, String>> confirmations = Collections.synchronizedList(new ArrayList<>());
    private final PortalServer.Handler hodu;

    private SpnsPushServer(PortalServer.Handler hodu) {
        this.hodu = hodu;
    }

    /** Serves the SPNS paths of push.childcare.go.kr on the portal stand-in's socket, beside the Hodu stand-in. */
    public static SpnsPushServer attachTo(PortalServer portal, HoduPushServer hodu) {
        SpnsPushServer spns = new SpnsPushServer(hodu);
        portal.addHost(HoduPushServer.HOST, spns);
        return spns;
    }

    @Override
    public void handle(PortalServer.Exchange ex) throws Exception {
        String path = ex.path();
        if (!"POST".equals(ex.method) || !("/device/regist/android".equals(path) || "/mdn".equals(path))) {
            hodu.handle(ex);
            return;
        }
        Map<String, String> form = PortalServer.form(ex.body);
        String token = form.get("deviceToken");
        if (ex.header("Spns-Authorization") == null || token == null || token.isEmpty() || "null".equals(token)) {
            PortalServer.json(ex, "{\"status\":\"100\",\"errorMessage\":\"인증 정보 또는 단말 토큰이 없습니다.\"}");
        } else if ("/mdn".equals(path)) {
            confirmations.add(form);
            PortalServer.json(ex, "{\"status\":\"000\"}");
        } else {
            devices.put(token, form);
            PortalServer.json(ex, "{\"status\":\"000\"}");
        }
    }
}
