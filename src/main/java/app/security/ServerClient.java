/*
 * Sends form-encoded POST requests to one fixed server for the version check, ID/password and
 * certificate login, duplicate login, logout, count check and a PEM server certificate, and starts
 * Firebase push token registration. Each request method builds a name/value list and passes it
 * with a path to executeRequest. It then parses the returned string as a JSONObject and returns
 * null when the result is null or empty. executeRequest attaches the main activity's cookie string
 * and reads the whole body. For login paths it unwraps the nested "result" JSON, then either syncs
 * cookies or clears the stored user and push settings. Shared state includes that cookie string,
 * the activity instance and the preferences file named after the app name.
 */
package app.security;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.mw.Android_KidsLove2.HoduPush.HoduFirebaseMessagingService;
import com.mw.Android_KidsLove2.HoduPush.HoduPushClient;
import com.mw.Android_KidsLove2.R;
import com.mw.Android_KidsLove2.activity.Android_KidsLove2Activity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.InstanceIdResult;

import retrofit2.Response;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;

/**
 * 서버 통신 전용 클래스.
 * 요청 메서드는 HTTP 요청을 실행하고 결과를 반환한다.
 */
public class ServerClient {

    /**
     * Used as the log tag when executeRequest logs request parameters.
     */
    private final String tag = ServerClient.class.getSimpleName();

    private static Context lastContext;
    /**
     * Created on the first getInstance call and then reused.
     */
    private static ServerClient instance;

    // Server paths
    private final String startPath = "/mStart.do";
    /**
     * executeRequest matches the four login paths by suffix string literals, not through these
     * fields, so a changed path here must be changed there too.
     */
    private final String appLoginPath = "/selectAppLogin.do";
    private final String gcslLoginPath = "/selectGcslLogin.do";
    private final String ncslLoginPath = "/selectNcslLogin.do";
    private final String pcslLoginPath = "/selectPcslLogin.do";
    private final String appLogoutPath = "/selectAppLogout.do";
    private final String iCardSettlePath = "/mobile/app/cis/cpis/icard/ICardSettle01Mgr";
    private final String verifierPath = "/common/verifier.do";
    private final String appCountCheckPath = "/mobile/app/cis/cpis/mobileapp/AppCountCheckMgr";
    /**
     * Responses from this path and appLogoutPath have their "result" field unwrapped in
     * executeRequest.
     */
    private final String updateCertInfoPath = "/member/updateCrtfctInfo.do";

    /**
     * Sends the certificate type in requestMultiLogin.
     */
    private final String flagKey = "flag";

    /**
     * Private so that instances come only from getInstance.
     */
    private ServerClient() {}

    public static ServerClient getInstance() {
        if (instance == null) {
            instance = new ServerClient();
        }
        return instance;
    }

    // ------------------------------------------------------------------
    // Push 토큰 등록 (UI 없음 — 콜백 기반)
    // ------------------------------------------------------------------

    private void registerPushToken(final Activity activity) {
        // Stores the Firebase instance ID token under PUSH_TOKEN in the app-name preferences.
        // Unlike initPushService, it neither checks Play services nor registers the device through
        // HoduFirebaseMessagingService.
        FirebaseApp.initializeApp(Android_KidsLove2Activity.appContext);
        FirebaseMessaging.getInstance().isAutoInitEnabled();
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                        // On failure it logs and returns, so any PUSH_TOKEN stored earlier stays
                        // in place.
                        if(!task.isSuccessful()) {
                            Log.w("", "getInstanceId failed", task.getException());
                            return;
                        }
                        String token = ((InstanceIdResult)task.getResult()).getToken();
                        DebugLog.log("token ===> "+token);
                        // apply writes asynchronously, so a read straight after this can still see
                        // the old token.
                        activity.getSharedPreferences(activity.getResources().getString(R.string.app_name), Context.MODE_PRIVATE).edit().putString("PUSH_TOKEN", token).apply();
                    }
                });
    }

    // ------------------------------------------------------------------
    // Push 초기화 (UI 없음 — 콜백 기반)
    // ------------------------------------------------------------------

    public static void initPushService(final Activity activity) {
        // A nonzero availability result only calls makeGooglePlayServicesAvailable(activity), and
        // no token is requested.
        final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int availability = apiAvailability.isGooglePlayServicesAvailable(activity);

        if ( availability != ConnectionResult.SUCCESS ) {
            // 요청 스레드에서 불리므로 확인 창은 UI 스레드에서 띄운다
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    apiAvailability.makeGooglePlayServicesAvailable(activity);
                }
            });

        } else {
            // The same token storage as registerPushToken, followed by device registration with
            // the push server.
            FirebaseApp.initializeApp(Android_KidsLove2Activity.appContext);
            FirebaseMessaging.getInstance().isAutoInitEnabled();
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener() {
                        @Override
                        public void onComplete(Task task) {
                            if (!task.isSuccessful()) {
                                Log.w("", "getInstanceId failed", task.getException());
                                return;
                            }
                            String token = ((InstanceIdResult) task.getResult()).getToken();
                            DebugLog.log("token ===> " + token);
                            activity.getSharedPreferences(activity.getResources().getString(R.string.app_name), Context.MODE_PRIVATE).edit().putString("PUSH_TOKEN", token).apply();
                            try {
                                // The registration result is only logged. A non-null Throwable or
                                // a non-200 HTTP code counts as failure, and nothing is retried or
                                // stored.
                                HoduFirebaseMessagingService.registerDevice(activity.getApplicationContext(), new HoduPushClient.ResponseCallback() {
                                    @Override
                                    public void onResult(Response response, Throwable t) {
                                        Log.d("log_tag", "onHoduPushResult: t  : " + t);
                                        Log.d("log_tag", "onHoduPushResult: response  : " + response);
                                        if (t != null) {
                                            Log.w("log_tag", "토큰 등록 실패");
                                            t.printStackTrace();
                                        } else {
                                            if (response.code() != 200) {
                                                Log.w("log_tag", "토큰 등록 실패");
                                            } else {
                                                Log.w("log_tag", "토큰 등록 성공 LU");
                                            }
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

    // ------------------------------------------------------------------
    // HTTP 요청 실행 (공통)
    // ------------------------------------------------------------------

    private String executeRequest(String path, List params, boolean secure) {

        // The path is appended directly to this base string, with no separator handling.
        final String serverUrl = "https://mcis.childcare.go.kr/";

        HttpClient client;
        // Only requestCountCheck passes true to get the client built by createHttpClient. Every
        // other caller uses a default DefaultHttpClient.
        if (secure) {
            client = createHttpClient();
        } else {
            client = new DefaultHttpClient();
        }

        // Stays null if an exception is thrown before the body has been read, and callers treat
        // null as failure.
        String result = null;
        try {
            HttpPost post = new HttpPost(serverUrl + path);

            if (params != null) {
                for (int i = 0; i < params.size(); i++){
                    // params is a raw List, so every element must be a NameValuePair. Otherwise
                    // the ClassCastException is caught below and the method returns null.
                    NameValuePair pair = (NameValuePair) params.get(i);
                    // 비밀번호는 로그에 남기지 않는다
                    Log.d(tag, pair.getName() + ":" + ("uspass".equals(pair.getName()) || "aResult".equals(pair.getName()) ? "****" : pair.getValue()));
                }
                // The parameters are form-encoded as the POST body. When params is null, no entity
                // is sent.
                post.setEntity(new UrlEncodedFormEntity(params));
            } else {
                Log.d(tag,"params:null");
            }

            HttpResponse response;

            //keep-alive(접속 유지)
            Log.d(tag, "header connection keep-alive....");
            post.addHeader("Connection", "Keep-Alive");

            if(!path.endsWith("/selectAppLogin.do") || !path.endsWith("/selectGcslLogin.do")|| !path.endsWith("/selectPcslLogin.do")) {
                //쿠키가 있고 아직 헤더에 없으면 한 번만 설정
                if (Android_KidsLove2Activity.cookieString != null) {
                    // post is new on each call, so this guards only against a Cookie header added
                    // earlier in this same method.
                    if (!post.containsHeader("Cookie")) {
                        post.addHeader("Cookie", Android_KidsLove2Activity.cookieString);
                        Log.d("TAG", "addHeader:Cookie");
                    }
                }
            }

            //Execute
            response = client.execute(post);

            InputStream is = response.getEntity().getContent();
            //response String으로 받기 (json encoding)
            BufferedReader in = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line = null;
            // readLine strips line endings and each line gets "\n" added back.
            // fetchServerCertificate depends on the "';\n" pattern this produces.
            while((line = in.readLine()) != null) {
                sb.append(line).append("\n");
            }
            in.close();
            result = sb.toString();
            Log.d("TAG", "response length:" + result.length());
            if(path.endsWith("/selectAppLogin.do") || path.endsWith("/selectGcslLogin.do") ||path.endsWith("/selectPcslLogin.do") ||path.endsWith("/selectNcslLogin.do")){
                Log.d("TAG","setcookie1");
                // If the body or its "result" field is not JSON, the exception leaves result as
                // the raw body. The caller's own JSONObject parse then fails, so it returns null.
                JSONObject jObject1 = new JSONObject(result);
                String resultString = jObject1.getString("result");
                JSONObject jObject2 = new JSONObject(resultString);
                result = resultString;
                try {
                    // If the "status" key is missing, the exception is caught by this inner try
                    // and neither branch runs. result already holds the unwrapped string. Both
                    // client branches create a DefaultHttpClient, so the cast holds.
                    if("000".equals(jObject2.getString("status"))){
                        Log.d("TAG","setcookie2");
                        Android_KidsLove2Activity.syncCookies((DefaultHttpClient) client);
                    }else{
                        //--------로그인실패시 푸시 상태를 off 로-----
                        Activity context = Android_KidsLove2Activity.getInstance();
                        // On a failed login, it clears the user ID and group ID, turns PUSH_ENABLE
                        // off and commits synchronously before initPushService registers the
                        // device again.
                        SharedPreferences.Editor pref = context.getSharedPreferences(context.getResources().getString(R.string.app_name), Context.MODE_PRIVATE).edit();
                        pref.putString("USER_ID", "");
                        pref.putBoolean("PUSH_ENABLE", false);
                        pref.putString("GROUP_ID", "");
                        pref.commit();
                        initPushService(context);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            else if (path.endsWith(updateCertInfoPath) || path.endsWith(appLogoutPath)) {
                JSONObject jObject1 = new JSONObject(result);
                String resultString = jObject1.getString("result");
                // 내부 결과가 JSON 형식인지 확인
                new JSONObject(resultString);
                result = resultString;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Each call builds its own client and shuts down its connection manager here, so no
            // connection outlives one request.
            client.getConnectionManager().shutdown();
        }

        return result;
    }

    // ------------------------------------------------------------------
    // Public: 버전 체크 + 앱 시작
    // ------------------------------------------------------------------

    public JSONObject requestVersionCheck(String versionName) {
        final String os = "android";
        Log.d("TAG", "versionCheck");
        List params = new ArrayList();
        params.add(new BasicNameValuePair("os", os));
        params.add(new BasicNameValuePair("version", versionName));

        JSONObject jObject = null;
        try {
            // Sends os=android and the version name to startPath without a cookie-specific step,
            // since startPath is not a login path.
            String result = executeRequest(startPath, params, false);

            DebugLog.log("string result ===> "+result);

            com.google.gson.JsonObject json = new com.google.gson.JsonObject();
            json.addProperty("message", "");
            json.addProperty("update", "N");
            json.addProperty("title", "");
            // A null or empty result leaves jObject null. This is what the caller receives when
            // the server could not be reached.
            if(!TextUtils.isEmpty(result)){
                jObject = new JSONObject(result);
            }

            // Reached only when parsing succeeded or the result was empty. A non-JSON body throws
            // on the line above and skips token registration.
            registerPushToken(Android_KidsLove2Activity.getInstance());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jObject;
    }

    // ------------------------------------------------------------------
    // Public: 일반 로그인 (아이디/비밀번호)
    // ------------------------------------------------------------------

    public JSONObject requestLogin(String id, String password, String encryptFlag) {
        final String agentFlag = "A";
        Log.d("TAG", "login");
        List params = new ArrayList();
        params.add(new BasicNameValuePair("agentFlag", agentFlag));
        params.add(new BasicNameValuePair("mbrid", id));
        // executeRequest logs this value as "****", and aResult is masked the same way.
        params.add(new BasicNameValuePair("uspass", password));
        params.add(new BasicNameValuePair("encrypt", "N"));

        JSONObject jObject = null;
        try {
            String result = executeRequest(appLoginPath, params, false);

            if(!TextUtils.isEmpty(result)){
                jObject = new JSONObject(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jObject;
    }

    // ------------------------------------------------------------------
    // Public: 공동인증서 로그인
    // ------------------------------------------------------------------

    public JSONObject requestCertLogin(String aResult, String certType) {
        Log.d("TAG", "certLogin");
        List params = new ArrayList();
        params.add(new BasicNameValuePair("aResult", aResult));

        JSONObject jObject = null;
        try {
            String path = gcslLoginPath;
            // "GCSl" selects gcslLoginPath, "NCSl" selects ncslLoginPath, and any other value,
            // null included, selects pcslLoginPath. The match is exact and case-sensitive.
            if ("GCSl".equals(certType)) {
                path = gcslLoginPath;
            } else if ("NCSl".equals(certType)) {
                path = ncslLoginPath;
            } else {
                path = pcslLoginPath;
            }

            // All three paths are login paths, so executeRequest syncs cookies or clears
            // preferences depending on the returned status.
            String result = executeRequest(path, params, false);

            if(!TextUtils.isEmpty(result)){
                jObject = new JSONObject(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jObject;
    }

    // ------------------------------------------------------------------
    // Public: 중복 로그인 처리
    // ------------------------------------------------------------------

    public JSONObject requestMultiLogin(String aResult, String certType, String id) {
        Log.d("TAG", "multiLogin");
        List params = new ArrayList();
        params.add(new BasicNameValuePair("aResult", aResult));
        params.add(new BasicNameValuePair(flagKey, certType));
        params.add(new BasicNameValuePair("mbrid", id));

        JSONObject jObject = null;
        try {
            // Always uses pcslLoginPath whatever the certificate type, and sends the type in the
            // flag parameter instead.
            String result = executeRequest(pcslLoginPath, params, false);
            if(!TextUtils.isEmpty(result)){
                jObject = new JSONObject(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jObject;
    }

    // ------------------------------------------------------------------
    // Public: 로그아웃
    // ------------------------------------------------------------------

    public JSONObject requestLogout() {
        Log.d("TAG", "logout");
        List params = new ArrayList();

        JSONObject jObject = null;
        try {
            String result = executeRequest(appLogoutPath, params, false);

            if(!TextUtils.isEmpty(result)){
                jObject = new JSONObject(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs after the request whether it succeeded or not, so local user and push settings are
        // cleared even when the server call failed. This part is outside the try block.
        Activity context = Android_KidsLove2Activity.getInstance();
        lastContext = Android_KidsLove2Activity.getAppContext();
        SharedPreferences.Editor pref = context.getSharedPreferences(context.getResources().getString(R.string.app_name), Context.MODE_PRIVATE).edit();
        pref.putString("USER_ID", "");
        pref.putBoolean("PUSH_ENABLE", false);
        pref.putString("GROUP_ID", "");
        pref.commit();
        // Registers the device with the push server again after the stored user has been cleared.
        initPushService(context);

        return jObject;
    }

    // ------------------------------------------------------------------
    // Public: 카운트 체크
    // ------------------------------------------------------------------

    public JSONObject requestCountCheck() {
        Log.d("TAG","countCheck");
        List params = new ArrayList();
        JSONObject jObject = null;
        try {
            // The only request that uses the client from createHttpClient.
            String result = executeRequest(appCountCheckPath, params, true);

            if(!TextUtils.isEmpty(result)){
                jObject = new JSONObject(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jObject;
    }

    // ------------------------------------------------------------------
    // Public: HTTPS 클라이언트 생성
    // ------------------------------------------------------------------

    public HttpClient createHttpClient() {
        HttpClient mHttpClient = null;
        try {
            // Loading with a null stream initialises an empty key store of the default type, which
            // is handed to KeyStoreSocketFactory.
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);
            KeyStoreSocketFactory sf = new KeyStoreSocketFactory(trustStore);
            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            // Plain sockets serve http on port 80, and the custom factory serves https on port
            // 443.
            registry.register(new Scheme("https", sf, 443));

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            // The thread-safe connection manager and the UTF-8, HTTP/1.1 params are both given to
            // the client.
            mHttpClient = new DefaultHttpClient(ccm, params);

        } catch(Exception e) {
            Log.e("TAG", e.getMessage());
			// If setup fails, it falls back to a DefaultHttpClient with the default scheme
			// registry.
			mHttpClient = new DefaultHttpClient();
        }

        return mHttpClient;
    }

    // ------------------------------------------------------------------
    // Public: 서버 인증서 조회
    // ------------------------------------------------------------------

    public String fetchServerCertificate() {
        Log.d("TAG","getServerCertificate");
        // With null params, executeRequest logs "params:null" and posts no body.
        String result = executeRequest(verifierPath, null, false);

        if (result == null) {
            return null;
        }

        // The response is script that builds a string line by line. For example, the line s +=
        // '-----BEGIN CERTIFICATE-----\n'; plus the newline added by executeRequest first loses
        // its trailing "';" and newline. Its literal backslash-n then becomes a real newline, and
        // finally the "s += '" prefix is removed, leaving the header line. This order is needed
        // because the "';\n" removal depends on the newline that executeRequest appended.
        result = result.replace("var s = '';", "");
        result = result.replace("s += '';", "");
        result = result.replace("';\n", "");
        result = result.replace("\\n", "\n");
        result = result.replace("s += '", "");
        result = result.trim() + "\n";

        // Only text that starts with a PEM certificate header is returned. Anything else gives
        // null.
        if(result.startsWith("-----BEGIN CERTIFICATE-----") == true) {
            return result;
        }

        return null;
    }
}
