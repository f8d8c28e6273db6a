package app.security;

import android.util.Log;

/**
 * 디버그 로그. 호출부가 토큰, 암호 등을 남기므로 "DebugLog" 태그가 DEBUG 로 켜진 경우에만 출력한다.
 */
public class DebugLog {

    private static final String TAG = "DebugLog";

    public static void log(String msg) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, String.valueOf(msg));
        }
    }
}
