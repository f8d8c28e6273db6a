/*
 * Lazily created singleton that registers or unregisters a phone number and FCM token with a
 * server over HTTPS, keeps the registration state in preferences, and forwards push data while the
 * service is on. register and reregister both go through doRegistration, which runs its checks and
 * the network call on a background thread and reports a numeric result code to an ArsCallback;
 * reregister may also consult checkServerMismatch before posting. The SMART_ARS_IS_ON flag is set
 * by writeRegistrationState and cleared by clearSavedState, and it gates sendData,
 * refreshRegistration, the mismatch check and the off path. The connectionType field selects the
 * server address for both HTTP helpers; until loadConnectionType runs, requests pass -1.
 */
package talrotix;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import app.talrotix.web.AppInfo;
import app.talrotix.web.AppLog;
import app.talrotix.web.CallState;
import app.talrotix.web.HttpRequest;
import app.talrotix.web.HttpResponse;
import app.talrotix.web.LogBuilder;
import app.talrotix.web.NetworkUtil;
import app.talrotix.web.PermissionUtil;
import app.talrotix.web.PrefsHelper;
import app.talrotix.web.TextFormatter;
import app.talrotix.web.TextUtil;

import meta.BuildInfo;

import app.ars.ApiUtil;
import app.ars.ConfigManager;
import app.ars.EncryptKey;
import app.ars.ServerAddress;

import app.push3.PushNotifier;

public class TalroTixClient {

    /**
     * Single shared instance, kept in a static field once the first getInstance call creates it.
     */
    private static TalroTixClient instance;
    /**
     * Sent to the server as the package name when non-empty; while it is empty, resolvePackageName
     * derives the name from the context.
     */
    private String packageNameOverride = "";
    /**
     * Holds -1 until loadConnectionType replaces it; postParams and fetchServerStat pass it to
     * ApiUtil.getServerAddress to pick the server.
     */
    private int connectionType = -1;

    /**
     * Only logs build details; any exception from formatting the build date is logged and
     * swallowed, so construction still succeeds.
     */
    private TalroTixClient() {
        try {
            Log.i("WMP", "BUILD_TYPE: " + ("release"));
            Log.i("WMP", "BUILD_DATE: " + new SimpleDateFormat("yyyyMMdd_HHmmss").format(BuildInfo.date));
            Log.i("WMP", "LIB_PACKAGE: com.example.talrotix");
            Log.i("WMP", "LIB_VERSION: " + ("3.0.4"));
            Log.i("WMP", "LIB_VERSION_CODE: 85");
        } catch (Exception e) {
            Log.e("WMP", "init error", e);
        }
    }

    /**
     * Creates the instance on the first call and logs its identity hash on every call, so matching
     * hashes in the log show that the same object was returned.
     */
    public static TalroTixClient getInstance() {
        if(instance == null) {
            instance = new TalroTixClient();
        }
        AppLog.log(3, null, "I'm " + instance.hashCode());
        return instance;
    }

    /**
     * Sets a static flag in AppLog, so it switches logging for every AppLog caller, not just this
     * client.
     */
    public void setLogEnabled(boolean isLogEnabled) {
        AppLog.enabled = isLogEnabled;
    }

    /**
     * 서비스를 등록/해제한다.
     *
     * @param isOn 서비스 on/off
     * @param phoneNumber 전화번호
     * @param fcmToken FCM 토큰
     * @param listener 콜백
     */
    public void register(final Context context, final boolean isOn, final String phoneNumber, final String fcmToken, final ArsCallback listener) {
        // Type 1 never runs the server-mismatch check that reregister can trigger.
        doRegistration(context, isOn, phoneNumber, fcmToken, listener, 1);
    }

    /**
     * 단말에서 얻은 전화번호로 서비스를 등록/해제한다.
     *
     * @param isOn 서비스 on/off
     * @param fcmToken FCM 토큰
     * @param listener 콜백
     */
    public void registerWithDefaultToken(final Context context, final boolean isOn, final String fcmToken, final ArsCallback listener) {
        // The number is read from the device rather than supplied by the caller, then normalized
        // by formatPhoneNumber and passed to register; if the result is empty while turning the
        // service on, the callback receives 4004.
        final String rawPhoneNumber = CallState.readPhoneNumber(context);
        final String phoneNumber = CallState.formatPhoneNumber(rawPhoneNumber);
        register(context, isOn, phoneNumber, fcmToken, listener);
    }

    /**
     * 푸시 데이터를 전달한다.
     *
     * @param pData 푸시 데이터
     */
    public void sendData(Context pContext, Map pData) {
        // While the stored on-flag is false, incoming push data is dropped without reaching the
        // notifier.
        boolean isOn = PrefsHelper.getInstance().getBoolean(pContext, "SMART_ARS_IS_ON");
        if(isOn == false) {
            AppLog.log(3, null, TextUtil.appendBoolean("isOn:", isOn));
            return;
        }
        if(pData == null) {
            AppLog.log(3, null, "data is null");
            return;
        }
        // Failures inside push handling are logged and not rethrown to the caller.
        try {
            PushNotifier.getInstance(pContext).handlePush(pData);
        }catch (Exception e) {
            AppLog.logError(e);
        }
    }

    /**
     * 저장된 토큰과 전화번호로 등록을 갱신한다.
     */
    public void refreshRegistration(Context pContext) {
        // Re-sends the stored token and phone number through reregister with isOn true, so
        // needsRegistration decides whether any request goes out and the mismatch check runs
        // first; the callback only logs the result code.
        try {
            boolean isOn = PrefsHelper.getInstance().getBoolean(pContext, "SMART_ARS_IS_ON");
            if(isOn == false) {
                AppLog.log(3, null, "isOn:" + isOn);
                AppLog.log(3, null, "enableUpdate is not needed");
                return;
            }
            String fcmToken = PrefsHelper.getInstance().getString(pContext, "REGISTRATION_ID");
            final String phoneNumber = ApiUtil.getPhoneNumber(pContext);
            // If either value is missing, the refresh ends after logging and reports no result to
            // anyone.
            if(TextUtils.isEmpty(fcmToken) || TextUtils.isEmpty(phoneNumber)) {
                AppLog.log(3, null, "fcmtoken:" + fcmToken);
                AppLog.log(3, null, "fcmtoken is empty");
                return;
            }
            reregister(pContext, true, phoneNumber, fcmToken, new ArsCallback() {
                @Override
                public void onResult(int pResultCode) {
                    AppLog.log(3, null, "resultCode:" + pResultCode);
                }
            });
        } catch (Exception e) {
            AppLog.log(3, e, null);
        }
    }

    /**
     * 연결 타입을 불러온다. 저장된 값이 없으면 1을 사용한다.
     */
    public int loadConnectionType(Context pContext) {
        // -1 is the default when nothing is stored and serves as the unset marker: with nothing
        // stored the result is 1, and with a stored 2 the result is 2.
        int value = PrefsHelper.getInstance().getInt(pContext, "CONNECTION_TYPE", -1);
        AppLog.log(3, null, "key: %s, value: %s", "CONNECTION_TYPE", value );
        // The value is kept in the field so that later requests use the same server selection.
        connectionType = value;
        if(connectionType == -1) {
            connectionType = 1;
        }
        AppLog.log(3, null, "connectionType:" + connectionType);
        return connectionType;
    }

    /**
     * 현재 알림이 등록된 상태인지 알 수 있다.
     */
    public boolean isArsEnabled(Context pContext) {
        // Reads the flag that writeRegistrationState sets to true and clearSavedState sets to
        // false.
        return PrefsHelper.getInstance().getBoolean(pContext, "SMART_ARS_IS_ON");
    }

    /**
     * 장애서버 상태를 확인한 뒤 단말 등록/해제를 실행한다.
     *
     * @param isEnable true: 등록, false: 해제
     * @param phoneNumber 전화번호
     * @param fcmToken FCM 토큰
     * @param listener 콜백
     */
    public void reregister(final Context context, final boolean isEnable, final String phoneNumber, final String fcmToken, final ArsCallback listener) {
        // Type 2 makes doRegistration call isMismatchDetected before posting, but only when
        // needsRegistration says a request is needed.
        doRegistration(context, isEnable, phoneNumber, fcmToken, listener, 2);
    }

    /**
     * 서버와의 상태 불일치(장애서버) 여부를 확인한다.
     *
     * @return boolean
     */
    public boolean isMismatchDetected(Context context) {
        return checkServerMismatch(context);
    }

    /**
     * 서버와의 상태 불일치(장애서버) 여부를 확인한다.
     *
     * @return boolean
     */
    public boolean checkServerMismatch(Context context) {
        // 0. config 사용 여부 확인
        boolean compareWithServer = ConfigManager.getInstance().compareWithServer(context);
        AppLog.log(3, null, TextUtil.appendBoolean("compareWithServer: ", compareWithServer));
        // With comparison disabled by config, the method returns false before it reads any saved
        // state or contacts the server.
        if(compareWithServer == false) {
            return false;
        }

        // 1. 장애서버 상태 이전에 저장된 상태인지 확인한다.
        boolean mismatch = PrefsHelper.getInstance().getBoolean(context, "IS_MISMATCH_WITH_SERVER");
        AppLog.log(3, null, TextUtil.appendBoolean("isMismatchSaved: ", mismatch));
        // A mismatch saved earlier returns true at once, without a network call; only
        // writeRegistrationState resets the flag, after a successful registration.
        if(mismatch) {
            return true;
        }

        // 2. 서비스가 ON 상태인지 확인한다.
        boolean isOn = isArsEnabled(context);
        AppLog.log(3, null, TextUtil.appendBoolean("isEnable: ", isOn));
        // There is nothing to compare when the app does not consider itself registered.
        if(isOn == false) {
            return false;
        }

        // 3. 서버와 비교하여 장애서버 상태인지 확인한다. (= 서버에 단말이 없는 상태인지 확인한다.)
        final int serverStat = fetchServerStat(context);
        AppLog.log(3, null, "serverStat: " + serverStat);
        // fetchServerStat blocks this thread until the HTTP request ends and yields -1 on any
        // failure, so only a status of exactly 298 records a mismatch; every other status,
        // including -1, returns false.
        if(serverStat == 298) {

            // 3-1. 장애서버 상태로 인해 앱의 단말 등록 상태를 해제한다.
            this.clearSavedState(context);

            // 3-2. 서버와의 상태 불일치를 저장한다. (이후부터는 2와 3 과정이 생략된다.)
            PrefsHelper.getInstance().putBoolean(context, "IS_MISMATCH_WITH_SERVER", true);
            // From now on step 1 returns true directly. Because clearSavedState also turned the
            // on-flag off, sendData and refreshRegistration stop as well until a new registration
            // succeeds.
            return true;
        }

        return false;
    }

    /**
     * 단말 등록/삭제을 실행한다.
     *
     * @param isOn true: 등록, false: 삭제
     * @param phoneNumber 전화번호
     * @param fcmToken FCM 토큰
     * @param listener 콜백
     * @param type 1: 일반, 2: 장애서버 체크
     */
    private void doRegistration(final Context context, final boolean isOn, final String phoneNumber, final String fcmToken, final ArsCallback listener, final int type) {

        // A null listener ends the call before any background work starts, so nothing is sent and
        // no result is reported.
        if(listener == null) {
            AppLog.log(3, null, "listener is null");
            return;
        }

        AppLog.log(3, null, "setType:" + type);

        // All checks, permission handling and HTTP calls run inside this task on a worker thread;
        // every return path reports one result code through notifyResult.
        Callable<Void> callable = new Callable<Void>() {
            @Override
            public Void call() {

                // Runs on the worker thread, so its polling sleep delays the request and not the
                // UI; it does nothing unless the context is an Activity.
                requestPhonePermission(context);

                // The checks run in the order phone number, network, token, so a call with no
                // number and no network reports 4004, not 4001.
                if (isOn) {

                    // 비어있는지 체크
                    if(TextUtils.isEmpty(phoneNumber)) {
                        AppLog.log(3, null, "phoneNumber is empty");
                        notifyResult(context, listener, 4004);
                        return null;
                    }

                    // 네트워크 접속 상태 확인
                    if (NetworkUtil.isWifiOrCellularConnected(context) == false) {
                        AppLog.log(3, null, "network connection error");
                        notifyResult(context, listener, 4001);
                        return null;
                    }

                    // FCM 토큰 체크
                    if (TextUtils.isEmpty(fcmToken)) {
                        AppLog.log(3, null, "fcmToken is empty");
                        notifyResult(context, listener, 4003);
                        return null;
                    }

                    // Insert가 필요한지 확인 한다. = 등록 상태에서 정보가 변경된 경우를 체크한다.
                    if (needsRegistration(context, phoneNumber, fcmToken)) {

                        // Reached only when a request is about to be sent; if nothing changed
                        // since the last registration, the mismatch check is skipped and the
                        // result is 0.
                        if (type == 2) { // 장애서버 체크

                            // 장애인경우 일 경우 알림을 리턴하고 작업을 중지 한다.
                            if (isMismatchDetected(context)) {
                                // A detected mismatch ends the task with 4007 before any
                                // registration request is sent.
                                notifyResult(context, listener, 4007);
                                return null;
                            }
                        }

                        // 등록 API 호출
                        Map<String, String> params = buildRegisterParams(context, phoneNumber, fcmToken);

                        // Null means postParams caught an exception; a response with any status is
                        // passed through unchanged.
                        HttpResponse responseVo = postParams(context, params);
                        if (responseVo == null) {
                            notifyResult(context, listener, 4005);
                            return null;
                        }

                        // 결과 처리
                        int responseCode = responseVo.statusCode;
                        AppLog.log(3, null, "responseCode:" + responseCode);
                        // Only status 200 counts as success; the body is decoded and logged but
                        // does not affect the result.
                        if (responseCode == 200) {
                            byte[] responseBody = responseVo.body;
                            String bodyString = "";
                            if (responseBody != null && responseBody.length > 0) {
                                try {
                                    bodyString = new String(responseBody, "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    AppLog.logError(e);
                                }
                            }
                            // State is saved before the callback, so a listener that reads
                            // isArsEnabled sees true; the number is normalized by
                            // formatPhoneNumber before writeRegistrationState encodes it.
                            AppLog.log(3, null, "body:" + bodyString);

                            // 등록 상태 저장
                            writeRegistrationState(context, fcmToken, CallState.formatPhoneNumber(phoneNumber));

                            // 결과 콜백
                            notifyResult(context, listener, 0);
                            return null;

                        } else {
                            // Any status other than 200 leaves the saved state untouched.
                            notifyResult(context, listener, 4002);
                            return null;
                        }

                    }

                    // Insert 불필요! 등록 상태를 유지한다 = 그대로 리턴
                    AppLog.log(3, null, "Insert is not needed");
                    // Reached when needsRegistration found nothing changed, so no request is sent
                    // and the saved state stays as it is.
                    notifyResult(context, listener, 0);
                    return null;

                } else {

                    // 기존 상태를 확인하여 서버에 삭제 요청
                    if (isArsSwitchedOn(context)) {
                        // The off request is sent only when the saved flag says the service is on.
                        // Its response is ignored, postParams swallows any failure, and local
                        // state is cleared either way, so the result is 0 even if the server never
                        // received the request.
                        Map<String, String> params = buildOffParams(context, phoneNumber);
                        postParams(context, params);

                        // 상태 저장을 삭제한다
                        clearSavedState(context);

                        // 결과 콜백!
                        notifyResult(context, listener, 0);
                        return null;
                    }

                    // 결과 콜백!
                    notifyResult(context, listener, 0);

                    // 상태 저장을 삭제한다
                    clearSavedState(context);

                }

                // Reached only from the off branch when the service was already off; there the
                // callback fires before clearSavedState, the reverse of the order used when an off
                // request is sent.
                return null;
            }
        };
        // The work runs on a fresh single-thread executor that is shut down after submission, so the callback
        // arrives asynchronously and never on the calling thread unless the UI thread is used.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(callable);
        executor.shutdown();
    }

    /**
     * 결과를 콜백으로 전달한다.
     * 액티비티 컨텍스트이면 UI 스레드에서 호출한다.
     */
    private void notifyResult(Context pContext, final ArsCallback pListener, final int pResultCode) {

        // A non-Activity context gets the callback directly on the calling thread, which inside
        // doRegistration is the worker thread.
        if(pContext instanceof Activity == false) {
            pListener.onResult(pResultCode);
            return;
        }

        Activity activity = (Activity) pContext;

        // For an Activity, the callback is posted to the UI thread, so the listener may run after
        // doRegistration's task has already finished.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pListener.onResult(pResultCode);
            }
        });
    }

    /**
     * Fetch server stat.
     *
     * @return 응답 코드, 실패하면 -1
     */
    private int fetchServerStat(final Context context) {

        // Stays -1 if anything fails. A failed future.get leaves data null, unboxing that null
        // throws, and the outer catch logs the exception and keeps -1.
        int responseCode = -1;

        try {
            Callable<Integer> callable = new Callable<Integer>() {
                @Override
                public Integer call() {
                    // Carries only the phone key, device kind and package name, encrypted when
                    // config enables it.
                    Map params = buildPhoneParams(context);

                    ServerAddress serverAddress = ApiUtil.getServerAddress(context, connectionType);
                    AppLog.log(3, null, serverAddress.toString());

                    String path = ConfigManager.getInstance().getFetchStatPath(context);
                    String url = "https://" + serverAddress.getHost() + ":" + serverAddress.getPort() + path;

                    AppLog.log(3, null, "url:%s", url);
                    AppLog.log(3, null, "params:%s", params);
                    HttpRequest httpRequest = new HttpRequest(url, params);

                    // custom user-agent
                    if (httpRequest.headers == null) {
                        // The header map can be null after construction, so it is created before
                        // the User-Agent is set.
                        httpRequest.headers = new HashMap<String, String>();
                    }
                    AppLog.log(3, null, "save property %s : %s", "User-Agent", "SMART IVR Client");
                    httpRequest.headers.put("User-Agent", "SMART IVR Client");

                    // Only the status code is used. Any exception here surfaces as an
                    // ExecutionException from future.get.
                    return httpRequest.send().statusCode;
                }
            };

            ExecutorService threadPool = Executors.newSingleThreadExecutor();
            // Every call builds a new single-thread executor and shuts it down after submitting, and the
            // caller blocks in future.get() until the request finishes.
            Future<Integer> future = threadPool.submit(callable); // 테스크백그라운드에서 callable 수행
            threadPool.shutdown();
            Integer data = null;
            try {
                // Blocks the calling thread. When reached through reregister, that thread is
                // doRegistration's worker thread.
                data = future.get(); // 테스크데이터를 가져올 때 까지 대기
            }catch(ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
            responseCode = data;
        } catch (Exception e) {
            AppLog.logError(e);
        }

        return responseCode;
    }

    /**
     * Phone 정보로 등록이 되었는지 확인하기 위해 phone 정보를 포함한 파라미터를 구성한다.
     *
     * @return the map
     */
    private Map buildPhoneParams(Context context) {
        Map params = new HashMap();
        // The phone key comes from ApiUtil.getPhoneNumber, not from a number supplied by the
        // caller.
        params.put("phonekey", ApiUtil.getPhoneNumber(context));
        params.put("device_kind", "android");
        params.put("package_name", this.resolvePackageName(context));
        boolean isEncrypt = ConfigManager.getInstance().isEncryptEnabled(context);
        AppLog.log(3, null, TextUtil.appendBoolean("isEncrypt:", isEncrypt));
        if (isEncrypt) {
            // Encryption returns a map that replaces the plain one.
            params = ApiUtil.encryptParams(params, EncryptKey.key);
        }
        return params;
    }

    /**
     * Determines whether or not register state.
     *
     * @param phoneNumber
     * @param token
     * @return the boolean
     */
    private boolean needsRegistration(Context context, String phoneNumber, String token) {

        // Any difference from the last successful registration returns true. The checks run in the
        // order on-flag, phone number, token, and then, only when version checking is enabled,
        // library, app and OS versions.
        boolean isOn = PrefsHelper.getInstance().getBoolean(context, "SMART_ARS_IS_ON");
        if(isOn == false) {
            AppLog.log(3, null, "It is not inserted");
            AppLog.log(3, null, "isNeedOn:true");
            return true;
        }

        // compare phone number
        String savedNumber = PrefsHelper.getInstance().getString(context, "ars_phonenumber");
        AppLog.log(3, null, "savedNumber l:" + savedNumber.length());
        // writeRegistrationState stores the number encoded, so the new number is encoded the same
        // way before the comparison.
        String encodedNumber = ApiUtil.encodePhone(phoneNumber);
        AppLog.log(3, null, LogBuilder.logAndStart(3, null, "savedNumber:" + savedNumber, new Object[0], "encodedNumber:").append(encodedNumber).toString());
        if(encodedNumber.equals(savedNumber) == false) {
            AppLog.log(3, null, "phone number changed");
            AppLog.log(3, null, "isNeedOn:true");
            return true;
        }

        // compare token
        String savedToken = PrefsHelper.getInstance().getString(context, "REGISTRATION_ID");
        // The token is non-empty here because doRegistration rejects an empty token before calling
        // this method.
        if(token.equals(savedToken) == false) {
            AppLog.log(3, null, "fcm token is changed");
            AppLog.log(3, null, "isNeedOn:true");
            return true;
        }

        // With version checking off, an upgraded app, library or OS does not on its own trigger
        // re-registration.
        if(ConfigManager.getInstance().isVersionCheckEnabled(context)) {
            // compare lib version
            String libVersion = ApiUtil.getLibVersion();
            String savedLibVersion = PrefsHelper.getInstance().getString(context, "LIB_VERSION");
            if(libVersion.equals(savedLibVersion) == false) {
                AppLog.log(3, null, "lib version is changed");
                AppLog.log(3, null, "isNeedOn:true");
                return true;
            }

            // compare app version
            String appVersion = AppInfo.getVersion(context);
            String savedAppVersion = PrefsHelper.getInstance().getString(context, "APP_VERSION");
            if (appVersion.equals(savedAppVersion) == false) {
                AppLog.log(3, null, "app version is changed");
                AppLog.log(3, null, "isNeedOn:true");
                return true;
            }

            // compare os Version
            String osVersion = String.valueOf(android.os.Build.VERSION.SDK_INT);
            String savedOsVersion = PrefsHelper.getInstance().getString(context, "OS_VERSION");
            if (osVersion.equals(savedOsVersion) == false) {
                AppLog.log(3, null, "os version is changed");
                AppLog.log(3, null, "isNeedOn:true");
                return true;
            }
        }

        AppLog.log(3, null, "isNeedOn:false");
        return false;
    }

    /**
     * 서비스 해제를 위한 파라메터를 조립한다.
     *
     * @param phoneNumber
     * @return the map
     */
    private Map buildOffParams(Context context, String phoneNumber) {
        Map<String, String> params = new HashMap<>();
        // The phone number is sent as given, unlike buildPhoneParams, which reads it from ApiUtil.
        params.put("phonekey", phoneNumber);
        params.put("device_kind", "android");
        // The literal "talrotix_off" in place of a real token marks this request as an unregister
        // to the server.
        params.put("device_token", "talrotix_off");
        params.put("lib_version", ApiUtil.getLibVersion());
        params.put("package_name", this.resolvePackageName(context));
        params.put("app_version", AppInfo.getVersion(context));
        params.put("os_version", Integer.toString(android.os.Build.VERSION.SDK_INT));

        boolean isEncrypt = ConfigManager.getInstance().isEncryptEnabled(context);
        AppLog.log(3, null, TextUtil.appendBoolean("isEncrypt:", isEncrypt));
        // When enabled, encryption uses the same key as the other request builders.
        if (isEncrypt) {
            params = ApiUtil.encryptParams(params, EncryptKey.key);
        }

        return params;
    }

    /**
     * 등록을 위한 파라메터를 조립한다.
     *
     * @param phoneNumber
     * @param token
     * @return the map
     */
    private Map buildRegisterParams(Context context, String phoneNumber, String token) {
        // Same fields as buildOffParams, except that device_token carries the real FCM token.
        Map<String, String> params = new HashMap<String, String>();
        params.put("phonekey", phoneNumber);
        params.put("device_kind", "android");
        params.put("device_token", token);
        params.put("lib_version", ApiUtil.getLibVersion());
        params.put("package_name", this.resolvePackageName(context));
        params.put("app_version", AppInfo.getVersion(context));
        params.put("os_version", Integer.toString(android.os.Build.VERSION.SDK_INT));

        boolean isEncrypt = ConfigManager.getInstance().isEncryptEnabled(context);
        AppLog.log(3, null, TextUtil.appendBoolean("isEncrypt:", isEncrypt));
        if (isEncrypt) {
            params = ApiUtil.encryptParams(params, EncryptKey.key);
        }

        return params;
    }

    /**
     * ars 서비스가 활성화 되었는지 확인한다.
     *
     * @return the boolean
     */
    private boolean isArsSwitchedOn(Context pContext) {
        // Same flag as isArsEnabled; the log label reflects that true means an off request must be
        // sent.
        boolean isSet = PrefsHelper.getInstance().getBoolean(pContext, "SMART_ARS_IS_ON");
        AppLog.log(3, null, TextUtil.appendBoolean("isNeedOff:", isSet));
        return isSet;
    }

    /**
     * ars 서비스 등록을 해지한다
     */
    private void clearSavedState(Context context) {

        // 서비스 동작 상태
        PrefsHelper.getInstance().putBoolean(context, "SMART_ARS_IS_ON", false);

        // FCM Token
        PrefsHelper.getInstance().putString(context, "REGISTRATION_ID", "");

        // 전화번호
        PrefsHelper.getInstance().putString(context, "ars_phonenumber", "");

        // lib version
        PrefsHelper.getInstance().putString(context, "LIB_VERSION", "");

        // app version
        PrefsHelper.getInstance().putString(context, "APP_VERSION", "");

        // os version
        PrefsHelper.getInstance().putString(context, "OS_VERSION", "");

        // After every key that writeRegistrationState sets is blanked, except
        // IS_MISMATCH_WITH_SERVER, a separate preferences file is cleared as well.
        resetPreferences(context);
    }

    /**
     * Set up registration state.
     *
     * @param fcmToken
     * @param phoneNumber
     */
    private void writeRegistrationState(Context context, String fcmToken, String phoneNumber) {

        // 서비스 동작 상태
        PrefsHelper.getInstance().putBoolean(context, "SMART_ARS_IS_ON", true);

        // FCM Token
        PrefsHelper.getInstance().putString(context, "REGISTRATION_ID", fcmToken);

        // 전화번호 저장
        PrefsHelper.getInstance().putString(context, "ars_phonenumber", ApiUtil.encodePhone(phoneNumber));

        // lib version
        PrefsHelper.getInstance().putString(context, "LIB_VERSION", ApiUtil.getLibVersion());

        // app version
        PrefsHelper.getInstance().putString(context, "APP_VERSION", AppInfo.getVersion(context));

        // os version
        PrefsHelper.getInstance().putString(context, "OS_VERSION", String.valueOf(android.os.Build.VERSION.SDK_INT));

        // 장애서버 상태를 false로 설정한다.
        PrefsHelper.getInstance().putBoolean(context, "IS_MISMATCH_WITH_SERVER", false);
    }

    /**
     * wisemobile_preference 에 저장된 등록 정보를 초기화한다.
     */
    private void resetPreferences(Context context) {
        // A separate private preferences file. commit writes synchronously before it returns, on
        // whichever thread called clearSavedState.
        SharedPreferences prefs = context.getSharedPreferences("wisemobile_preference", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("personal_infomation_flag", false);
        editor.putString("REGISTRATION_ID", "");
        editor.commit();
    }

    /**
     * 서버에 요청한다.
     *
     * @param params
     * @return 응답, 실패하면 null
     */
    private HttpResponse postParams(Context context, Map<String, String> params) {
        try {
            // Uses the connectionType field as set by loadConnectionType, or -1 if that method has
            // not run.
            ServerAddress serverAddress = ApiUtil.getServerAddress(context, this.connectionType);
            AppLog.log(3, null, serverAddress.toString());

            String path = ConfigManager.getInstance().getSendPath(context);

            String url = "https://" + serverAddress.getHost() + ":" + serverAddress.getPort() + path;

            AppLog.log(3, null, "url:%s", url);
            AppLog.log(3, null, "params:%s", params);
            HttpRequest httpRequest = new HttpRequest(url, params);

            // custom user-agent
            if (httpRequest.headers == null) {
                httpRequest.headers = new HashMap<String, String>();
            }
            AppLog.log(3, null, "save property %s : %s", "User-Agent", "SMART IVR Client");
            httpRequest.headers.put("User-Agent", "SMART IVR Client");

            // Any HTTP status is returned; only exceptions, such as a failed connection, are
            // turned into null by the catch below.
            return httpRequest.send();
        } catch (Exception e) {
            AppLog.logError(e);
            return null;
        }
    }

    /**
     * 사용자가 허용하지 않으면 해당 퍼미션을 요청한다.
     */
    private void requestPhonePermission(Context context) {
        try {

            Activity activity = null;
            if(context instanceof Activity) { // 권한은 액티비티 컨텍스트만 요청 가능하다.
                activity = (Activity)context;
            }else {
                return;
            }

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) { // Android 11 (R 버전) 미만이면 요청하지 않는다.
                return;
            }

            String[] phoneStatePermissions = {android.Manifest.permission.READ_PHONE_STATE};

            String[] phoneNumbersPermissions = {android.Manifest.permission.READ_PHONE_NUMBERS};

            // READ_PHONE_NUMBERS is requested only when READ_PHONE_STATE is already granted;
            // without that grant the method returns without prompting.
            boolean hasPhoneState = PermissionUtil.hasAllPermissions(context, phoneStatePermissions);
            if(hasPhoneState == false) {
                return;
            }

            boolean hasPhoneNumbers = PermissionUtil.hasAllPermissions(context, phoneNumbersPermissions);
            if(hasPhoneNumbers) {
                return;
            }

            int REQUEST_CODE = 10001;
            AppLog.log(3, null, "request permission READ_PHONE_NUMBERS");
            // The permission request is asynchronous, so the loop polls the grant up to 5 times
            // with 500 ms pauses, waiting at most about 2.5 seconds before going on either way.
            ActivityCompat.requestPermissions(activity, phoneNumbersPermissions, REQUEST_CODE);
            int count = 5;
            for(int i=0; i<count; i++) {
                hasPhoneNumbers = PermissionUtil.hasAllPermissions(activity, phoneNumbersPermissions);
                if(hasPhoneNumbers == false) {
                    AppLog.log(3, null, "wait try " + i);
                    Thread.sleep(500);
                }else {
                    break;
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 서버에 전달할 package name 을 구한다.
     */
    private String resolvePackageName(Context pContext) {
        String packageName = "";

        // A non-empty override is returned unchanged. Otherwise the context package is used with
        // the configured suffix appended; for example, package a.b with suffix .dev gives a.b.dev.
        if(TextUtils.isEmpty(this.packageNameOverride)) {

            boolean hasPackageSuffix = ConfigManager.getInstance().hasPackageSuffix(pContext);

            if(hasPackageSuffix) {
                String packageSuffix = ConfigManager.getInstance().getPackageSuffix(pContext);
                packageName = pContext.getPackageName() + packageSuffix;
                AppLog.log(3, null, TextFormatter.format("add suffix package:",packageName));
            }else {
                packageName = pContext.getPackageName();
                AppLog.log(3, null, TextFormatter.format("context package:",packageName));
            }
        }else {
            packageName = this.packageNameOverride;
            AppLog.log(3, null, "inserted packageName package:" + packageName);
        }

        return packageName;
    }
}
