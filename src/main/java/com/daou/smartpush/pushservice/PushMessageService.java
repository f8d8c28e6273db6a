/*
 * Keeps an XMPP connection open through XmppController and turns each incoming chat packet's JSON
 * body into string intent extras for PushMessageHandler. A dynamically registered receiver
 * reconnects on retry broadcasts and connectivity changes, and stops the service on an app's stop
 * command. onCreate sets all this up, and onDestroy tears it down.
 */
package com.daou.smartpush.pushservice;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.Iterator;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.json.JSONException;
import org.json.JSONObject;

import app.push.PushMessageHandler;
import push.xmpp.PushListener;
import push.xmpp.XmppController;

/**
 * XMPP 상시 연결 푸시 서비스. 채팅 메시지의 JSON 본문을 intent extras 로 바꿔 PushMessageHandler 에 넘긴다.
 * 재시도 한도에 이르거나 앱이 stopService 를 보내면 멈춘다.
 */
public class PushMessageService extends Service {
	private static final String TAG = "PushMessageService";

	private XmppController xmppController;

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.smartpush.BROADCAST_RETRY_CONNECT".equals(action)) {
				xmppController.retryConnect();
			} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				// Passes true on every connectivity broadcast without checking the actual network
				// state.
				xmppController.onConnectivityChanged(true);
			} else if ("stopService".equals(intent.getStringExtra("broadcastCommandType"))) {
				Log.i(TAG, "stopService from " + intent.getStringExtra("dataPackageName"));
				stopSelf();
			} else {
				Log.i(TAG, "commandGatherApp from " + intent.getStringExtra("dataPackageName"));
			}
		}
	};

	private PacketListener messageListener = new PacketListener() {
		@Override
		public void processPacket(Packet packet) {
			Intent intent = new Intent();
			try {
				JSONObject json = new JSONObject(((Message) packet).getBody());
				Iterator<String> keys = json.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					// Every value is stored as its toString, so numbers and nested objects arrive
					// as strings: {"a":1} gives extra a = "1".
					intent.putExtra(key, json.get(key).toString());
				}
			} catch (JSONException e) {
				// Bodies that are not JSON objects are logged and dropped without reaching the
				// handler.
				Log.w(TAG, "not a push message: " + e.getMessage());
				return;
			}
			new PushMessageHandler(getApplicationContext(), intent).handleMessage();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		xmppController = new XmppController(getApplicationContext());
		xmppController.setListener(new PushListener() {
			@Override
			public void onConnected() {
				Log.i(TAG, "xmpp connected");
			}

			@Override
			public void onRetryLimitReached() {
				stopSelf();
			}
		});

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.smartpush.BROADCAST_RETRY_CONNECT");
		filter.addAction("com.smartpush.BROADCAST_FROM_APP");
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// From API 33 a receiver must state whether it is exported; EXPORTED lets other apps'
		// broadcasts, such as the stop command, arrive.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
		xmppController.startXmpp(messageListener);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed, which rebuilds
		// the connection in onCreate.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		xmppController.stopXmpp();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
