/*
 * Logs the user out. A successful server call (status "000") clears the static login fields on the
 * main activity, the WebView cookies, the auto-login preferences and the push preferences, then
 * starts push-token registration again. registerPushToken checks Google Play services, fetches the
 * Firebase instance-ID token asynchronously, stores it under PUSH_TOKEN and registers the device
 * with the push server. logout's result reflects only the server status, because registration
 * finishes later in callbacks.
 */
package app.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.CookieManager;

import app.security.ServerClient;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.mw.Android_KidsLove2.HoduPush.HoduFirebaseMessagingService;
import com.mw.Android_KidsLove2.HoduPush.HoduPushClient;
import com.mw.Android_KidsLove2.R;
import com.mw.Android_KidsLove2.activity.Android_KidsLove2Activity;

import org.json.JSONObject;

public abstract class LogoutHelper {

    public static boolean logout(Activity activity) {

        // Stays false unless the server returns "000", and any exception, including a null
        // response, also leaves it false.
        boolean isSuccess = false;

        /* 서버 */
        try {
            JSONObject response = ServerClient.getInstance().requestLogout();
            // optString gives "" for a missing status, which counts as failure.
            String resultCode = response.optString("status");

            if ("000".equals(resultCode)) {
                isSuccess = true;

                //로그인 정보 등 리셋
                Android_KidsLove2Activity.isLoggedIn = false;
                Android_KidsLove2Activity.isLoginSuccess = false;
                Android_KidsLove2Activity.loginType = null;
                Android_KidsLove2Activity.memberId = null;

                if (CookieManager.getInstance() != null) {
                    Log.d("TAG", "CookieManager 지우기");
                    CookieManager.getInstance().removeAllCookie();
                }

                // Passing null to putString removes "id", while autoLogin is stored as the string
                // "false", not a boolean.
                SharedPreferences autoLoginInfo =
                        activity.getSharedPreferences("setup", Activity.MODE_PRIVATE);
                //자동로그인 제거
                SharedPreferences.Editor autoLoginInfoEdit = autoLoginInfo.edit();
                autoLoginInfoEdit.putString("autoLogin", "false");
                autoLoginInfoEdit.putString("id", null);
                // commit writes synchronously, so the preferences are saved before token
                // registration starts.
                autoLoginInfoEdit.commit();

                // The same app_name-named file that registerPushToken later writes PUSH_TOKEN
                // into.
                SharedPreferences pushInfo = activity.getSharedPreferences(activity.getResources().getString(R.string.app_name), Activity.MODE_PRIVATE);
                SharedPreferences.Editor pushInfoEdit = pushInfo.edit();
                pushInfoEdit.putString("USER_ID", "");
                pushInfoEdit.putBoolean("PUSH_ENABLE", false);
                pushInfoEdit.putString("GROUP_ID", "");
                pushInfoEdit.commit();

                // Starts asynchronous work; logout returns before it completes.
                registerPushToken(activity);
                isSuccess = true;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    public static void registerPushToken(Activity activity) {
        //Google Play service 필수 체크
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int code = api.isGooglePlayServicesAvailable(activity);

        // Without Play services the user is prompted to install or update them, and no token is
        // fetched on this call.
        if(code != ConnectionResult.SUCCESS){
            api.makeGooglePlayServicesAvailable(activity);
        }else {
            // The return value is discarded.
            FirebaseMessaging.getInstance().isAutoInitEnabled();

            // The listener runs when the token task completes; on failure it only logs and stores
            // nothing.
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(Task<InstanceIdResult> task) {
                    if (!task.isSuccessful()) {
                        Log.w("", "getInstanceId failed", task.getException());
                        return;
                    }

                    // Get new Instance ID token
                    String token = task.getResult().getToken();

                    Log.d("log_tag", "onComplete: token  : "+token);

                    SharedPreferences sharedPreferences = activity.getSharedPreferences(activity.getResources().getString(R.string.app_name), Activity.MODE_PRIVATE);
                    // apply writes in the background without blocking the callback.
                    sharedPreferences.edit().putString("PUSH_TOKEN",token).apply();

                    try {
                        // Any throwable, or any HTTP status other than 200, counts as a failed
                        // registration; every outcome is only logged.
                        HoduFirebaseMessagingService.registerDevice(activity.getApplicationContext(), new HoduPushClient.ResponseCallback() {
                            @Override
                            public void onResult(final retrofit2.Response response, Throwable t) {

                                Log.d("log_tag", "onHoduPushResult: t  : "+t);
                                Log.d("log_tag", "onHoduPushResult: response  : "+response);

                                if (t != null) {
                                    Log.w("log_tag", "토큰 등록 실패");
                                    t.printStackTrace();
                                } else if (response.code() != 200) {
                                    Log.w("log_tag", "토큰 등록 실패");
                                } else {
                                    Log.w("log_tag", "토큰 등록 성공 LU");
                                }
                            }
                        });
                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                }
            });
        }
    }

}
