/*
 * Requests a GCM registration id by starting the Google Play services REGISTER service, passing
 * the app's identity and the sender id stored in PushSettings.
 */
package app.push2;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import util.PushLog;
import util.PushSettings;

public class GcmRegistrar implements PushRegistrar {
    Context context;

    public GcmRegistrar(Context context) {
        this.context = context;
    }

    /**
     * Ignores the callback, so this registrar reports nothing through PushCallback; register also
     * ignores its entity argument.
     */
    @Override
    public void setCallback(PushCallback callback) {
    }

    @Override
    public void register(Object entity) {
        PushLog.log("INFO", "GcmRegistor[excuteRegistProc] request registration id to google");
        PushSettings pushSettings = new PushSettings(this.context);
        Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
        intent.putExtra("app", PendingIntent.getBroadcast(this.context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        intent.putExtra("sender", pushSettings.getSenderId());
        intent.setPackage("com.google.android.gms");
        this.context.startService(intent);
    }
}
