/*
 * Gates all library logging behind one static switch and formats messages, appending a stack trace
 * when a throwable is given.
 */
package app.talrotix.web;

import android.util.Log;

/**
 * ARS 라이브러리 로그. enabled 일 때만 "WMP" 태그로 출력한다.
 */
public abstract class AppLog {
    public static boolean enabled = false;

    public static void log(int priority, Throwable t, String message, Object... args) {
        if (!enabled) {
            return;
        }
        // String.format runs only when args are present, so without args a message containing %
        // prints verbatim; a null message prints as empty.
        String text = message == null ? "" : (args != null && args.length > 0 ? String.format(message, args) : message);
        if (t != null) {
            text = text + "\n" + Log.getStackTraceString(t);
        }
        Log.println(priority, "WMP", text);
    }

    public static void logException(Throwable t) {
        log(Log.WARN, t, null);
    }

    public static void logError(Throwable t) {
        log(Log.ERROR, t, null);
    }
}
