/*
 * Starts the push service and signals it through broadcasts. The callback sends each result code
 * to handleResult. handleResult updates the blocked flag in SharedPrefsManager, may broadcast a
 * stop, and then always calls startServiceIfNeeded with "serviceStartFromNormal". That call starts
 * the service when it is neither running nor blocked and then broadcasts the app info. started is
 * this instance's own record of whether it launched the service.
 */
package app.push4;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.daou.smartpush.pushservice.PushMessageService;

import listener.PushListener;

import prefs.SharedPrefsManager;

import util.PushLog;
import util.PushSettings;

public class PushServiceManager {

    /**
     * Set true only when this instance calls startService, and set false only in
     * stopServiceAndNotify. It does not reflect a service started by other code.
     */
    private boolean started = false;

    private Context context;

    // Passes the received result code to handleResult
    private PushListener callback = new PushListener() {

        @Override
        public void onResult(String requestKey, Object result) {
            PushServiceManager.this.handleResult(requestKey);
        }
    };

    public PushServiceManager(Context context) {
        this.context = context;
    }

    /**
     * The parameter context hides the field. The stop broadcast, and the reset of started, happen
     * only when an app key exists and the package name is non-empty; otherwise nothing changes.
     */
    public void stopServiceAndNotify(Context context) {
        String appKey = new PushSettings(context).getAppKey();

        if (appKey != null) {
            if (context != null) {
                if (context.getPackageName() != null) {
                    if (!context.getPackageName().equals("")) {
                        started = false;
                        Log.i("PUSH_MANAGER", "excuteServiceStoppingAndNotiMyStatusGCM");
                        Intent intent = new Intent("com.smartpush.BROADCAST_FROM_APP");
                        intent.putExtra("broadcastCommandType", "stopService");
                        intent.putExtra("dataAppKey", appKey);
                        intent.putExtra("dataPackageName", context.getPackageName());
                        context.sendBroadcast(intent);
                    }
                }
            }
        }
    }

    public boolean isStarted() {
        return started;
    }

    public PushListener getCallback() {
        return callback;
    }

    /**
     * Codes "200" and "201" clear the blocked flag. "502" sets it and, if this instance started
     * the service, broadcasts a stop. Any other code leaves the flag as it was. For example, after
     * "502" the restart attempt below finds the service blocked and does not start it, but the app
     * info broadcast is still sent.
     */
    public void handleResult(String type) {
        PushLog.trace();

        SharedPrefsManager sharedPrefsManager = SharedPrefsManager.getInstance();

        if (!type.equals("200") && !type.equals("201")) {
            if (type.equals("502")) {
                sharedPrefsManager.setServiceBlocked(true, context);
                if (isStarted()) {
                    stopServiceAndNotify(context);
                }
            }

        } else {
            sharedPrefsManager.setServiceBlocked(false, context);
        }

        startServiceIfNeeded(context, "serviceStartFromNormal");
    }

    public void startServiceIfNeeded(Context context, String fromWhere) {
        SharedPrefsManager sharedPrefsManager = SharedPrefsManager.getInstance();
        boolean isRunning = false;

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Every running service is checked by class name; one match is enough to treat the service
        // as already running.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.daou.smartpush.pushservice.PushMessageService".equals(service.service.getClassName())) {
                PushLog.info("ServiceStarter", "service already running.");
                isRunning = true;
            }
        }

        // The service is started only when it is not running and not blocked. Otherwise, a call
        // from "gcm" sends a retry-connect broadcast instead.
        if (!isRunning && !sharedPrefsManager.isServiceBlocked(context)) {
            PushLog.info("ServiceStarter", "push service start!");
            Intent startIntent = new Intent(context, PushMessageService.class);
            context.startService(startIntent);
            started = true;
        } else if (fromWhere.equals("gcm")) {
            PushLog.debug("ServiceStarter", "service to  retry connect broadcast message");
            Intent intent = new Intent("com.smartpush.BROADCAST_RETRY_CONNECT");
            context.sendBroadcast(intent);
        }

        PushLog.info("ServiceStarter", "pushServiceStart from=" + fromWhere);

        // Only the "serviceStartFromNormal" origin registers app info, whether or not the service
        // was started just now.
        if (fromWhere.equals("serviceStartFromNormal")) {
            PushLog.info("ServiceStarter", "pushServiceStart app info registaration to service");
            gatherAppInfo(context);
        }
    }

    /**
     * Sends the commandGatherApp broadcast under the same app key and package name checks as
     * stopServiceAndNotify.
     */
    public void gatherAppInfo(Context context) {
        String appKey = (new PushSettings(context)).getAppKey();
        if (appKey != null) {
            if (context != null) {
                if (context.getPackageName() != null) {
                    if (!context.getPackageName().equals("")) {
                        Intent intent = new Intent("com.smartpush.BROADCAST_FROM_APP");
                        intent.putExtra("broadcastCommandType", "commandGatherApp");
                        intent.putExtra("dataAppKey", appKey);
                        intent.putExtra("dataPackageName", context.getPackageName());
                        context.sendBroadcast(intent);
                        PushLog.info("ServiceStarter", "app info regisrtraton broadcast send from app to service");
                    }
                }
            }
        }
    }

}
