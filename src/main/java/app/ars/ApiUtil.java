/*
 * Static helpers for the app's network and device code: Base64 encoding and decoding of strings,
 * AES encryption of request parameter maps through AesUtil, picking a ServerAddress out of a
 * bundled asset, reading the stored phone number, and registering receivers or vibrating. Almost
 * every method catches all exceptions, logs them through AppLog and returns null or an empty
 * string instead of throwing, so callers must check results. getPhoneNumber decodes with the same
 * NO_WRAP Base64 scheme that encodePhone encodes with.
 */
package app.ars;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import app.talrotix.web.AesUtil;
import app.talrotix.web.AppLog;
import app.talrotix.web.PrefsHelper;

public abstract class ApiUtil {
    /**
     * Returns null on bad input instead of throwing.
     */
    private static String decodeBase64(String str) {
        try {
            byte[] decode = Base64.decode(str, Base64.NO_WRAP);
            return new String(decode, StandardCharsets.UTF_8);
        } catch (Exception e) {
            AppLog.logException(e);
            return null;
        }
    }

    public static String encodePhone(String str) {
        try {
            // A null str throws on getBytes, which is caught, so the result is null; for example
            // "abc" encodes to "YWJj". The output is plain ASCII, so reading it back as UTF-8 is
            // lossless.
            byte[] encode = Base64.encode(str.getBytes(), Base64.NO_WRAP);
            return new String(encode, StandardCharsets.UTF_8);
        } catch (Exception e) {
            AppLog.logException(e);
            return null;
        }
    }

    /**
     * Both each name and each value are encrypted with the same key and stored in a new map. The
     * input map is left unchanged. A null or empty map comes back as the same reference. A failure
     * on any entry, including a non-String value failing the cast, discards the whole result and
     * returns null.
     */
    public static Map encryptParams(Map map, byte[] key) {
        try {
            if (map == null || map.size() == 0) {
                return map;
            }
            HashMap hashMap = new HashMap();
            for (String str : (Set<String>) map.keySet()) {
                String value = (String) map.get(str);
                // Logs the plain parameter name before encryption and the encrypted pair after it,
                // at level 3.
                AppLog.log(3, null, "getAESEncodeValue before name:" + str);
                String encodedName = AesUtil.encode(str, key);
                String encodedValue = AesUtil.encode(value, key);
                AppLog.log(3, null, "getAESEncodeValue after name:" + encodedName + ", value:" + encodedValue);
                hashMap.put(encodedName, encodedValue);
            }
            return hashMap;
        } catch (Exception e) {
            AppLog.log(3, null, "getAESEncodeValue() Exception return null");
            AppLog.logException(e);
            return null;
        }
    }

    /**
     * The buffer is sized from available() and filled with one read. Each call opens and closes
     * the asset again. A bad index, an undecodable line or a malformed address is caught and gives
     * null.
     */
    public static ServerAddress getServerAddress(Context context, int index) {
        InputStream stream = null;
        try {
            // Each line of the asset is one Base64-encoded ServerAddress string.
            stream = context.getAssets().open("talrotix.txt", AssetManager.ACCESS_BUFFER);
            byte[] bytes = new byte[stream.available()];
            stream.read(bytes);
            String[] split = new String(bytes, StandardCharsets.UTF_8).split("\n");
            // -1 selects the default line
            if (index == -1) {
                index = 1;
            }
            return new ServerAddress(decodeBase64(split[index]));
        } catch (Exception e) {
            AppLog.logException(e);
            return null;
        } finally {
            // Close runs on both the success and failure paths; a failed close is only logged.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    AppLog.logException(e);
                }
            }
        }
    }

    /**
     * Logs and returns a fixed version string.
     */
    public static String getLibVersion() {
        AppLog.log(3, null, "Library Version: 3.0.4");
        return "3.0.4";
    }

    /**
     * A missing or empty preference gives "". A stored value that is not valid Base64 makes
     * decodeBase64 return null, so the method then returns null rather than "".
     */
    public static String getPhoneNumber(Context context) {
        String encoded = PrefsHelper.getInstance().getString(context, "ars_phonenumber");
        String str = "";
        if (TextUtils.isEmpty(encoded)) {
            return "";
        }
        try {
            String decodeBase64 = decodeBase64(encoded);
            // The decoded number is masked as "***" in the log.
            AppLog.log(3, null, "decodeValue:" + (decodeBase64 == null ? "null" : "***"));
            str = decodeBase64;
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return str;
    }

    /**
     * Only a String passes through unchanged; null and every other type become "".
     */
    public static String asString(Object obj) {
        if (obj == null) {
            AppLog.log(3, null, "getStringFromObj() obj is null return: empty string");
            return "";
        } else if (obj instanceof String) {
            String str = (String) obj;
            AppLog.log(3, null, "getStringFromObj() return:".concat(str));
            return str;
        } else {
            AppLog.log(3, null, "getStringFromObj() return: empty string");
            return "";
        }
    }

    public static void registerReceiver(Context context, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {
        try {
            // From API 34 a runtime receiver needs an export flag.
            if (Build.VERSION.SDK_INT >= 34) {
                // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching this
                // receiver.
                context.registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(broadcastReceiver, intentFilter);
            }
        } catch (Exception e) {
            // A failed registration is only logged, so the caller cannot tell the receiver is not
            // registered.
            AppLog.logException(e);
        }
    }

    public static void vibrate(Context context) {
        try {
            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500L);
        } catch (Exception e) {
            AppLog.log(3, null, "vibrate exception");
            AppLog.logException(e);
        }
    }
}
