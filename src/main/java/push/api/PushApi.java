/*
 * Builds JSON requests for a push server, posts them through the app's HTTP layer and reports each
 * outcome to the registered PushListeners as a result code plus a payload. The public send methods
 * check their arguments, serialize them and call sendRequest. sendRequest attaches a callback,
 * tagged with the request type, from createCallback. That callback routes parsed replies through
 * handleResponse, which picks the payload for each type, and turns failures into fixed codes. A
 * listener must be registered before the reply arrives to be told of it.
 */
package push.api;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import util.PushConfig;
import app.http.EventListener;
import app.http.TaskEvent;
import app.http.HttpRequest;
import app.http.RequestConfig;
import json.JsonResponseParser;
import listener.PushListener;
import parser.ResponseParser;
import response.PushResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PUSHサービスのAPIを呼び出すためのクラスです。
 */
public class PushApi {
	/** リクエスト種別  */
	public enum RequestType {REGISTRATION,GET_PUSH_LIST,DELETE_PUSH_MESSAGE,READ_PUSH_MESSAGE,REGISTRATION_IDREQUEST,AUTH_REQUEST,AUTH_REQUEST_FOR_LIB,IS_USE_ABLE,IS_USE_ABLE_BY_SMARTPUSHMANAGER,CONFIRM_CHECK};
	/** コールバックを通知するリスト */
	private ArrayList listeners = null;


	/**
	 * HTTPリクエストの送信
	 *
	 * @param	context	アプリケーションコンテキスト
	 * @param	json	送信データ
	 * @param	url	リクエストURL
	 * @param	requestType	リクエスト種別
	 * @param	parser	レスポンスパーサー
	 * @param	userdata	ユーザ受信データ
	 */
	private void sendRequest(Context context, String json, String url, RequestType requestType, ResponseParser parser, Object userdata) {
		// Post送信データ作成
		HashMap<String,String> params = new HashMap<String,String>();
		// The whole JSON string goes in as the single parameter msg.
		params.put("msg", json);

		// リクエスト設定情報作成
		RequestConfig requestConfig = new RequestConfig();
		requestConfig.setContentType("application/json;");
		requestConfig.setCharset("UTF-8");

		// HTTPリクエスト送信
		HttpRequest httpRequest = new HttpRequest();
		// The URL is the configured server URL with the endpoint path appended, so a server URL
		// ending in /api plus /device/regist gives one ending in /api/device/regist.
		httpRequest.request(new StringBuilder(String.valueOf(PushConfig.getServerUrl(context))).append(url).toString(), params, requestConfig);
		httpRequest.setParser(parser);
		httpRequest.setListener(createCallback(requestType, userdata));
	}

	/**
	 * リスナーへコールバックを通知します。
	 *
	 * @param	resultCode	結果コード
	 * @param	payload	データ（詳細未定）
	 */
	private void notifyListeners(String resultCode, Object payload) {
	    // With no listeners registered the result is dropped, and null entries in the list are
	    // skipped below.
	    if (listeners == null || listeners.size() <= 0) return;

	    Iterator i = listeners.iterator();
	    while (i.hasNext()) {
	    	PushListener l = (PushListener) i.next();
	    	if (l != null) l.onResult(resultCode,payload);
	    }
	}

	/**
	 * リクエスト受信後の共通処理
	 *
	 * @param	requestType	API種別
	 * @param	userdata	ユーザ設定データ
	 */
	private EventListener createCallback(final RequestType requestType, final Object userdata)
	{
	  return new EventListener() {
	    @Override
	    public void onMessage(TaskEvent e) {
	      // Kind 0 is handled as a parsed reply, kinds 1 and 2 become codes 00002 and 00003
	      // carrying the event's error message, and any other kind is ignored.
	      switch (e.kind) {
	      case 0:
	        // A reply whose payload or result code is null notifies no one.
	        if ((e.payload != null) && (((PushResponse)e.payload).getResultCode() != null))
	        {
	          PushApi.this.handleResponse(requestType, e, userdata);
	        }
	        break;
	      case 1:
	    	  PushApi.this.notifyListeners("00002", e.errorMessage);
	        break;
	      case 2:
	    	  PushApi.this.notifyListeners("00003", e.errorMessage);
	      }
	    }
	  };
	}

	/**
	 * リクエスト受信後の処理。
	 * コールバック処理を行います。
	 *
	 * @param	requestType	API種別
	 * @param	e	HTTP通信ライブラリ処理結果
	 * @param userdata	ユーザ設定データ
	 */
	private void handleResponse(RequestType requestType, TaskEvent e, Object userdata)
	{
	  // Every case logs the result code and forwards it, and the cases differ only in payload: the
	  // response data, the caller's userdata, null, or one field taken from the data.
	  switch (requestType) {
	  case REGISTRATION:
		Log.i("MODEL", "reg/resultCode=" + ((PushResponse)e.payload).getResultCode());
	    notifyListeners(((PushResponse)e.payload).getResultCode(), e.payload);
	    break;
	  case GET_PUSH_LIST:
	    Log.i("MODEL", "pushList/resultCode=" + ((PushResponse)e.payload).getResultCode());
	    notifyListeners(((PushResponse)e.payload).getResultCode(), ((PushResponse)e.payload).getData());
	    break;
	  case DELETE_PUSH_MESSAGE:
	    Log.i("MODEL", "deleteMessage/resultCode=" + ((PushResponse)e.payload).getResultCode());
	    // The payload is the userdata passed to sendRequest, not server data, and the cast
	    // requires it to be an ArrayList or null.
	    notifyListeners(((PushResponse)e.payload).getResultCode(), (ArrayList)userdata);
	    break;
	  case READ_PUSH_MESSAGE:
	    Log.i("MODEL", "readMessage/resultCode=" + ((PushResponse)e.payload).getResultCode());
	    notifyListeners(((PushResponse)e.payload).getResultCode(), (String)userdata);
	    break;
	  case REGISTRATION_IDREQUEST:
	    Log.i("MODEL", "reg_userId/resultCode=" + ((PushResponse)e.payload).getResultCode());
	    notifyListeners(((PushResponse)e.payload).getResultCode(), null);
	    break;
	  case AUTH_REQUEST:
	    Log.i("MODEL", "auth/resultCode=" + ((PushResponse)e.payload).getResultCode());
	    notifyListeners(((PushResponse)e.payload).getResultCode(), ((PushResponse)e.payload).getData());
	    break;
	  case AUTH_REQUEST_FOR_LIB:
	    Log.i("MODEL", "auth_lib/resultCode=" + ((PushResponse)e.payload).getResultCode());
	    notifyListeners(((PushResponse)e.payload).getResultCode(), ((PushResponse)e.payload).getData());
	    break;
	  case IS_USE_ABLE:
	    Log.i("MODEL", "use able/resultCode=" + ((PushResponse)e.payload).getResultCode());
	    notifyListeners(((PushResponse)e.payload).getResultCode(), ((PushResponse)e.payload).getData());
	    break;
	  case IS_USE_ABLE_BY_SMARTPUSHMANAGER:
	    Log.i("MODEL", "use able by smartpushmanager/resultCode=" + ((PushResponse)e.payload).getResultCode());
	    HashMap parameters = (HashMap)((PushResponse)e.payload).getData();
	    // Only the pushType entry is forwarded, so data holding pushType x notifies x, and a null
	    // map notifies null.
	    String pushType = (parameters != null) ? (String)parameters.get("pushType") : null;
	    notifyListeners(((PushResponse)e.payload).getResultCode(), pushType);
	    break;
	  case CONFIRM_CHECK:
		Log.i("MODEL", "confirm check/resultCode=" + ((PushResponse)e.payload).getResultCode());
		notifyListeners(((PushResponse)e.payload).getResultCode(), ((PushResponse)e.payload).getData());
		break;
	  }
	}

	/**
  	 * リクエストを送信(confirm/check)します。
  	 *
  	 * @param msgTag	プッシュメッセージのタグ
  	 * @param deviceId	デバイスID（プッシュを受けたデバイスのデバイスID)
  	 * @param time	日時
  	 * @param context	アプリケーションコンテキスト
  	 */
	public void sendConfirmCheck(String msgTag, String deviceId, String time, Context context) {
		// Any missing argument is reported as code 00004, and no request is sent.
		if (msgTag == null || deviceId == null || time == null) {
			notifyListeners("00004", null);
			return;
		}

		// If a put throws, the error is only logged, and the request still goes out with the
		// fields added before it.
		JSONObject obj = new JSONObject();
		try {
			obj.put("msgTag", msgTag);
			obj.put("deviceId", deviceId);
			obj.put("time", time);
		} catch (JSONException e) {
			Log.e("MODEL", e.getMessage());
			e.printStackTrace();
		}
		// リクエスト送信
		sendRequest(context, obj.toString(), "/confirm/check", RequestType.CONFIRM_CHECK, new JsonResponseParser(), null );
	}

	/**
	 * デバイス登録リクエストを送信します。
	 *
	 * @param deviceId	デバイスID
	 * @param appkey	appkey
	 * @param pushType	プッシュ通知方式
	 * @param uniqueId	ユニークID
	 * @param context	アプリケーションコンテキスト
	 */
	public void sendRegistration( String deviceId, String appkey, String pushType, String uniqueId, Context context) {
		// Same rule as above: all four arguments are required, and any null gives 00004 with no
		// request.
		if (deviceId == null || appkey == null || pushType == null || uniqueId == null) {
			notifyListeners("00004", null);
			return;
		}
		// Postするjson作成
		JSONObject obj = new JSONObject();
		try {
			obj.put("appkey", appkey);
			obj.put("deviceId", deviceId);
			obj.put("uniqueId", uniqueId);
			// Besides the caller's values, the body carries osType fixed to Android plus OS
			// version, library version, country and model taken from PushConfig.
			obj.put("osType", "Android");
			obj.put("pushType", pushType);
			obj.put("osVersion", PushConfig.getOsVersion());
			obj.put("clientLibVer", PushConfig.getLibraryVersion());
			obj.put("country", PushConfig.getCountry(context));
			obj.put("model", PushConfig.getModel());
		} catch (Exception e) {
			Log.e("MODEL", e.getMessage());
			e.printStackTrace();
		}

		// リクエスト送信
		sendRequest(context, obj.toString(), "/device/regist", RequestType.REGISTRATION, new JsonResponseParser(), null );
	}

	/**
	 * 登録済みのListenerを外し、このListenerだけを登録します。
	 *
	 * @param listener	コールバックリスナー
	 */
	public void setListener(PushListener listener) {
		// Dropping the list removes every earlier listener, so only the given one is notified
		// afterwards.
		listeners = null;
		addListener(listener);
	}

	/**
	 * Listenerを登録します。
	 * APIの結果を取得するためのコールバックを登録します。
	 *
	 * @param listener	コールバックリスナー
	 */
	public void addListener (PushListener listener) {
		// The list is created on the first add, a listener added twice is notified twice, and a
		// null listener is stored but skipped when notifying.
		if (listeners == null) listeners = new ArrayList();
	    listeners.add(listener);
	}

}
