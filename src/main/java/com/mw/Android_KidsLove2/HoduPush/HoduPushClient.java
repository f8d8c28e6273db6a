/*
 * Client for the push server. It loads server_url and project_uid from a bundled raw JSON resource
 * once, on the first getInstance call, and keeps them in a process-wide singleton. registerDevice
 * and sendCallback build map bodies and route them through post. post builds a fresh Retrofit
 * PushApi over an OkHttp client backed by the platform's default certificates and sends the
 * request asynchronously. Results reach the caller only through ResponseCallback, and exceptions
 * raised inside post before sending are printed instead. The Context from the first getInstance
 * call is kept for the life of the process.
 */
package com.mw.Android_KidsLove2.HoduPush;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;
import com.mw.Android_KidsLove2.R;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.converter.gson.GsonConverterFactory;

import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import okhttp3.OkHttpClient;

import api.PushApi;

public class HoduPushClient {

  /**
   * Created lazily under the class lock; later getInstance calls ignore their Context argument.
   */
  private static HoduPushClient instance;

  private String serverUrl = null;
  private String projectUid;

  private JSONObject config = null;

  private Context context;

  private String lastToken = null; 

  private HoduPushClient() {
	}

  /**
   * Reads the whole raw resource in one call, relying on available() reporting the full length;
   * the stream is closed afterwards.
   */
  private JSONObject readConfig(Context context) throws IOException, JSONException {
    InputStream ins = context.getResources().openRawResource(R.raw.hodu_message_config);

    try {
      byte[] buffer = new byte[ins.available()];
      ins.read(buffer);
      String json = new String(buffer);
      return new JSONObject( json );
    } finally {
      ins.close();
    }
  }

	/**
	 * instance is assigned before init runs. If init throws, the first caller gets the exception
	 * and later callers get the same object with whatever fields were set, which post and
	 * sendCallback then check for null.
	 */
	public synchronized static HoduPushClient getInstance(Context ctx) {
    if (instance == null) {
      instance = new HoduPushClient();
      instance.init(ctx);
    }

		return instance;
	}

  /**
   * Both keys are required, because JSONObject.getString throws when a key is absent; that ends
   * init before any later field is set.
   */
  private void init(Context ctx) {
    try {
      context = ctx;
      config = readConfig( context );
      serverUrl = config.getString("server_url");
      projectUid = config.getString("project_uid");

    } catch (IOException | JSONException e) {
      // rethrown unchanged without declaring it
      throw sneakyThrow(e);
    } 
  }

  /**
   * T is inferred as an unchecked type at the call site and the cast is erased, so the checked
   * IOException or JSONException leaves init as is. The RuntimeException return type is never
   * produced and only lets the caller write a throw statement.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Sent as the app_info value of the registration body. If the package lookup fails, the default
   * empty values are sent instead.
   */
  public class AppInfo {
    public String packageName = "";
    public String appLabel = "";
    public long versionCode = 0;
    public String versionName = "";
    public long firstInstallTime = 0;
    public long lastUpdateTime = 0;

    public AppInfo( Context ctx ) {
      try {
        PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        this.appLabel = ctx.getString(info.applicationInfo.labelRes);
        this.packageName = info.packageName;
        this.versionCode = info.versionCode;
        this.versionName = info.versionName;
        this.firstInstallTime = info.firstInstallTime;
        this.lastUpdateTime = info.lastUpdateTime;
      } catch (PackageManager.NameNotFoundException e) {
      }
    }
  }

  /**
   * Captured from the static Build fields when constructed and sent as device_info.
   */
  public class DeviceInfo {
    public String model = Build.MODEL;
    public String device = Build.DEVICE;
    public String buildId = Build.ID;
  }

  public static interface ResponseCallback {
    public void onResult(Response response, Throwable failure);
  }

  /**
   * Any failure while setting up TLS becomes an unchecked RuntimeException. The first trust
   * manager is cast to X509TrustManager because OkHttp's sslSocketFactory overload needs one.
   */
  public static OkHttpClient.Builder createClientBuilder() {
    try {     
      // Use the platform's default trust store
      TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      trustManagerFactory.init((KeyStore) null);
      TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

      SSLContext sslContext = SSLContext.getInstance("SSL");
      sslContext.init(null, trustManagers, new SecureRandom());
      final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
      OkHttpClient.Builder builder = new OkHttpClient.Builder();

      builder.sslSocketFactory(sslSocketFactory, (X509TrustManager)trustManagers[0]);
      return  builder;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * A new Retrofit instance and HTTP client are built for every request. The path, such as
   * "devices" or "callback", is passed to PushApi.send together with the project uid to pick the
   * endpoint under server_url.
   */
  private void post(String path, Map<String, Object> body, Map<String, String> headers, final ResponseCallback callback) {
    try {
      if ( serverUrl == null ) throw new Exception( "_push_server_url == null" );
      if ( projectUid == null ) throw new Exception( "_project_uid == null" );

      PushApi api = new Retrofit.Builder()
        .baseUrl( serverUrl )
        .addCallAdapterFactory( RxJava2CallAdapterFactory.create() )
        .addConverterFactory( GsonConverterFactory.create() )
        .client( createClientBuilder().build() )
        .build()
        .create( PushApi.class);

      // Callers may pass null headers, as sendCallback does. When a map is given, Content-Type is
      // added to the caller's own map.
      if ( headers == null ) headers = new HashMap<String, String>();
      headers.put("Content-Type", "application/json");
      api.send( headers, projectUid, path, body ).enqueue(new Callback<Object>() {

          @Override
          public void onResponse(Call<Object> call, Response<Object> response) {
            // A throw from the caller's callback is printed here, so it does not escape into
            // Retrofit's callback dispatch.
            if( callback != null ) {
              try {
                callback.onResult( response, null );
              } catch(Throwable ex) {
                ex.printStackTrace();
              }
            }
          }

          @Override
          public void onFailure(Call<Object> call, Throwable ex) {
            if( callback != null ) {
              try {
                callback.onResult( null, ex );
              } catch(Throwable e) {
                e.printStackTrace();
              }
            }

            // Failures are logged even when there is no callback, as with delivery callbacks.
            Log.e("log_tag", "onFailure " + ex.getMessage() );
          }
      });
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * A null or empty token is rejected at once with an exception, before any request is built.
   */
  public void registerDevice( String token, boolean enable, String user_id, List<String> groups, boolean dev, String session_token, final ResponseCallback callback) throws Exception {
    if( token == null || token.length() < 1 ) {
      throw new Exception("token 값이 비어있습니다.");
    }

    Map<String, String> headers = new HashMap<String, String>();
    // A blank session token such as "  " is left out entirely rather than sent as an empty header.
    if (session_token != null && session_token.trim().length() > 0) headers.put("ext-session-token", session_token);

    Map<String, Object> body = new HashMap<String, Object>();
    body.put("platform", "ANDROID" );
    body.put("platformVersion", Build.VERSION.RELEASE );
    // AppInfo reads package data through the Context stored by the first getInstance call.
    body.put("app_info", new AppInfo( context ) );
    body.put("device_info", new DeviceInfo() );
    body.put("token", token );
    // Both null and "" are sent as "".
    body.put("user_id", user_id == null || user_id.length() <= 0 ? "" : user_id );
    body.put("groups", groups );
    body.put("enable", enable );
    body.put("dev", dev );
     
    Log.d("TAG","dev:"+dev);

    post( "devices", body, headers, callback);
  }

  /**
   * Repeats post's configuration checks so that a missing configuration reaches the caller as an
   * exception. A message without push_cb_id is skipped with a log line. The post has no headers
   * and no callback, so the server's answer is ignored.
   */
  public void sendCallback( RemoteMessage remoteMessage ) throws Exception {
    if ( serverUrl == null ) throw new Exception( "_push_server_url == null" );
    if ( projectUid == null ) throw new Exception( "_project_uid == null" );

    Object cb_id = remoteMessage.getData().get("push_cb_id");
    if( cb_id == null ) {
      Log.e("log_tag", "sendHoduPushCallback Error : push_cb_id == nil");
      return;
    }

    Map<String, Object> body = new HashMap<String, Object>();
    body.put( "push_cb_id", cb_id );

    post("callback", body, null, null);
  }

}
