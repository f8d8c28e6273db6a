/*
 * Drains the confirm queue on a background thread, sending one confirm check per message with the
 * device id and the current time. When the queue is empty, it stops the service for this start id.
 */
package com.daou.smartpush.pushservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.push4.GcmConfirmQueue;
import gcm.ConfirmMessage;
import listener.PushListener;
import push.api.PushApi;
import util.PushConfig;

/**
 * GcmConfirmQueue 에 쌓인 수신 확인을 서버(/confirm/check)로 보내고 멈춘다.
 */
public class GcmConfirmService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final Context context = getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				ConfirmMessage message;
				while ((message = GcmConfirmQueue.dequeue()) != null) {
					PushApi api = new PushApi();
					api.addListener(new PushListener() {
						@Override
						public void onResult(String code, Object data) {
							Log.i("GCM_RESPONSE", "confirm check result=" + code);
						}
					});
					// Fourteen digits from year to second in the default time zone; Locale.US
					// keeps the digits ASCII.
					String time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
					api.sendConfirmCheck(message.getMsgTag(), PushConfig.getDeviceId(context), time, context);
				}
				// stopSelf(startId) stops the service only if no newer start has arrived, so a
				// later start's thread keeps it alive.
				stopSelf(startId);
			}
		}).start();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
