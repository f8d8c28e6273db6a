/*
 * Coordinates push registration in two stages. start stores push type "gcm", builds the registrars
 * and asks GCM for a registration id. The reply Intent goes to handleRegistrationIntent, which
 * forwards a received id to the smartpush registrar or, on error or unregistration, retries the
 * GCM request. The smartpush outcome returns through smartpushCallback into notifyResult, which
 * records the registered flag in PushSettings, clears pending and informs the listener. start must
 * run before handleRegistrationIntent, since it creates the registrars those paths call.
 */
package app.push2;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import listener.PushListener;
import util.PushLog;
import util.PushSettings;

public class PushManager {
    protected Context context;
    protected PushRegistrar fallbackRegistrar;
    protected PushRegistrar gcmRegistrar;
    protected PushListener listener;
    protected boolean pending = false;
    protected String registrationId;
    private int retryCount = 0;
    protected PushRegistrar smartpushRegistrar;
    private PushCallback failureCallback = new PushCallback() {
        @Override
        public void onResult(String resultCode, Object errorMessage) {
            PushManager.this.notifyResult(resultCode, errorMessage);
        }

        @Override
        public void onError(Object resultCode) {
            throw null;
        }
    };
    private PushCallback pushTypeCallback = new PushCallback() {
        @Override
        public void onResult(String result, Object error) {
            PushManager.this.notifyResult(result, error);
        }

        // The argument is read as a push type name and passed to selectPushType.
        @Override
        public void onError(Object pushType) {
            PushManager.this.selectPushType(pushType.toString());
        }
    };
    private PushCallback smartpushCallback = new PushCallback() {
        @Override
        public void onResult(String result, Object error) {
        }

        // SmartpushRegistrar delivers every server result code through onError, success "200"
        // included, so this is the path that completes a registration; codes sent to onResult here
        // are dropped.
        @Override
        public void onError(Object resultCode) {
            PushManager.this.notifyResult(resultCode.toString(), null);
        }
    };

    public PushManager(Context context) {
        this.context = context;
        this.retryCount = 0;
    }

    private boolean isPushEnabled() {
        return new PushSettings(this.context).isRegistered();
    }

    private String getPushType() {
        return new PushSettings(this.context).getPushType();
    }

    private void initRegistrars(Context context) {
        this.gcmRegistrar = new GcmRegistrar(context);
        this.smartpushRegistrar = new SmartpushRegistrar(context);
        this.smartpushRegistrar.setCallback(this.smartpushCallback);
    }

    private void updateRegistrationState(String statusCode) {
        PushSettings pushSettings = new PushSettings(this.context);
        // Only exactly "200" marks the device registered; any other code, null included, clears
        // the flag.
        if (!"200".equals(statusCode)) {
            pushSettings.setRegistered(false);
        } else {
            pushSettings.setRegistered(true);
        }
    }

    private void retryRegistration(String error) {
        Log.d("REG", " get registration id retry count=" + this.retryCount);
        // The counter is bumped before the check, so the first three failures re-request a GCM id,
        // and the fourth (count 4) reports the error code and resets to 0.
        this.retryCount++;
        if (this.retryCount > 3) {
            notifyResult(error, null);
            this.retryCount = 0;
            return;
        }
        this.gcmRegistrar.register(null);
    }

    public void savePushType(String pushType) {
        new PushSettings(this.context).setPushType(pushType);
    }

    public void handleRegistrationIntent(Intent intent) {
        String registrationId = intent.getStringExtra("registration_id");
        String error = intent.getStringExtra("error");
        // An error takes precedence over unregistered, which takes precedence over a new id; an
        // Intent with none of the three extras changes nothing and leaves pending set.
        if (error != null) {
            PushLog.log("Gcm", "registrationId error");
            onRegistrationError();
        } else if (intent.getStringExtra("unregistered") != null) {
            PushLog.log("Gcm", "registrationId unregistered");
            onUnregistered();
        } else if (registrationId != null) {
            PushLog.log("Gcm", "registrationId registrationId=" + registrationId);
            onRegistrationId(registrationId);
        }
    }

    private void onRegistrationId(String registrationId) {
        this.retryCount = 0;
        Log.i("PUSH_MANAGER", "setRegistrationResult/registration_id complete!!");
        this.registrationId = registrationId;
        Log.d("REG", " get registration id retry count reset");
        // Only the "gcm" type sends the id on to the smartpush server; any other saved type ends
        // the flow with code "001".
        if (getPushType().equals("gcm")) {
            this.smartpushRegistrar.register(this.registrationId);
        } else {
            notifyResult("001", null);
        }
    }

    private void onRegistrationError() {
        Log.i("PUSH_MANAGER", "setRegistrationResult/Registration failed, should try again later.");
        retryRegistration("0001");
    }

    private void onUnregistered() {
        Log.i("PUSH_MANAGER", "setRegistrationResult/unregistration done, new messages from the authorized sender will be rejected");
        retryRegistration("0002");
    }

    public void notifyResult(String result, Object error) {
        updateRegistrationState(result);
        this.pending = false;
        if (this.listener != null) {
            this.listener.onResult(result, error);
        }
    }

    private void selectPushType(String pushType) {
        // The old type is read before savePushType overwrites it, because the "hydro" branch
        // compares against it.
        String oldPushType = getPushType();
        savePushType(pushType);
        boolean registered = isPushEnabled();
        PushLog.log("INFO", "Mediator[selectCase] pushType=" + pushType);
        if (pushType.equals("gcm")) {
            this.gcmRegistrar.register(null);
        } else if (pushType.equals("hydro")) {
            // Re-registration is skipped only when the type was already "hydro" and the saved flag
            // says registered; in that case "200" is reported at once.
            if (oldPushType.equals("hydro")) {
                if (!registered) {
                    this.smartpushRegistrar.register(null);
                } else {
                    notifyResult("200", null);
                }
            } else {
                this.smartpushRegistrar.register(null);
            }
        } else {
            notifyResult("001", null);
        }
    }

    public void start(Context context) {
        setPending();
        savePushType("gcm");
        initRegistrars(context);
        this.gcmRegistrar.register(null);
    }

    private void setPending() {
        if (!this.pending) {
            this.pending = true;
        }
    }
}
