/*
 * Registers the device with the push server through PushApi, branching on the push type stored in
 * PushSettings. For "gcm" it sends the GCM id passed to register. resultListener then returns
 * every result code through the callback's onError and saves the id on "200", so the next call can
 * detect a repeat. For "hydro" the device's own listener handles the reply, and any other type
 * reports "001" through onResult. The gcm and fallback paths use the callback, so setCallback must
 * come before register.
 */
package app.push2;

import android.content.Context;

import device.SmartpushDevice;
import listener.PushListener;
import push.api.PushApi;
import util.PushConfig;
import util.PushLog;
import util.PushSettings;

public class SmartpushRegistrar implements PushRegistrar {
    private PushCallback callback;
    private Context context;
    private String pushType;
    private String registrationId;
    private PushListener resultListener = new PushListener() {
        @Override
        public void onResult(String result, Object data) {
            PushLog.log("INFO", "SmartpushRegistor[mDeviceRegistratinListenerFromLibrary] smartpush registration result =" + result);
            // The callback is notified before the id is saved, and the id is saved only on "200",
            // so a failed attempt leaves the stored id unchanged.
            SmartpushRegistrar.this.callback.onError(result);
            if (result.equals("200")) {
                SmartpushRegistrar.this.saveRegistrationId();
            }
        }
    };

    public SmartpushRegistrar(Context context) {
        this.context = context;
    }

    @Override
    public void setCallback(PushCallback callback) {
        this.callback = callback;
    }

    private void saveRegistrationId() {
        new PushSettings(this.context).setRegistrationId(this.registrationId);
    }

    @Override
    public void register(Object object) {
        PushSettings pushSettings = new PushSettings(this.context);
        PushApi smartpushClient = new PushApi();
        this.pushType = pushSettings.getPushType();
        String smartKey = pushSettings.getSmartKey();
        smartpushClient.setListener(this.resultListener);
        String deviceInfo = PushConfig.getDeviceId(this.context);
        SmartpushDevice smartpushDevice = new SmartpushDevice(this.context);
        String savedRegistrationId;
        String appKey;
        boolean registered;
        if (this.pushType.equals("gcm")) {
            if (!smartpushDevice.isInitialized()) {
                smartpushDevice.initialize(this.context);
            }
            savedRegistrationId = pushSettings.getRegistrationId();
            // register's argument is read only here, so the gcm path needs a non-null id, while
            // the hydro path may receive null.
            this.registrationId = object.toString();
            appKey = smartKey;
            // smartKey now holds the push type; the app key it held was moved to appKey above.
            smartKey = this.pushType;
            registered = pushSettings.isRegistered();
            // Already registered with the same id: report success without contacting the server
            if (savedRegistrationId.equals(this.registrationId) && registered) {
                this.callback.onError("200");
                return;
            } else {
                smartpushClient.sendRegistration(this.registrationId, appKey, smartKey, deviceInfo, this.context);
                return;
            }
        } else if (this.pushType.equals("hydro")) {
            smartpushClient.setListener(smartpushDevice.getRegistrationListener());
            // The device id serves as both the registration id and the device info, and smartKey
            // is passed unchanged as the app key.
            smartpushClient.sendRegistration(deviceInfo, smartKey, this.pushType, deviceInfo, this.context);
            return;
        } else {
            this.callback.onResult("001", null);
            return;
        }
    }
}
