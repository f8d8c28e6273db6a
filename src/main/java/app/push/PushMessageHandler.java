/*
 * Handles one incoming push intent. handleMessage first requests a delivery confirmation when the
 * confirmUse extra is "y". If PushManager then reports push enabled, it replaces the msg extra
 * with its decoded form and offers the intent to the registered OnReceivePushListener. When there
 * is no listener, or it returns false, the intent is shown as a dialog activity or a notification,
 * chosen by the stored notification type.
 */
package app.push;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.daou.smartpush.pushservice.GcmConfirmService;

import app.push4.GcmConfirmQueue;
import core.NotificationHandler;
import core.PushManager;
import listener.OnReceivePushListener;
import gcm.ConfirmMessage;
import util.PushConfig;
import util.PushLog;
import util.PushSettings;

public class PushMessageHandler {

	/**
	 * Both are fixed at construction; handleMessage changes the held intent by overwriting its msg
	 * extra.
	 */
	private Context context;
	private Intent intent;

	public PushMessageHandler(Context context, Intent intent) {
		this.context = context;
		this.intent = intent;
	}

	/**
	 * Reuses the push intent itself, with all its extras, and points it at the dialog class
	 * registered in PushManager. NEW_TASK is needed because the context may not be an Activity.
	 * CLEAR_TOP brings an existing instance forward instead of stacking another. With no class
	 * registered, nothing starts and the failure is only logged.
	 */
	private void callActivity(Intent intent, Context context) {
		Class<?> clazz = PushManager.getInstance().getDialogViewClass();

		if (clazz != null) {
			intent.setClass(context, clazz);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);

		} else {
			PushLog.log("PUSH_MANAGER_HANDLER",
					"PushMessageHandler[callActivity] fail because dialogView is null");
		}
	}

	/** OnReceivePushListener interface 값이 true 일 경우 */
	private boolean dispatchToListener(OnReceivePushListener receiveListener,
			Intent intent) {
		// A missing listener counts as not handled, so the caller falls through to the dialog or
		// notification path.
		if (receiveListener != null) {
			return receiveListener.onReceivePush(intent);
		}

		return false;
	}

	/**
	 * Packs only the tag into the confirm record, and every record built here uses job type 0. A
	 * null msgTag extra yields a record with a null tag.
	 */
	private ConfirmMessage buildMessage(String msg) {
		ConfirmMessage smartPushData = new ConfirmMessage();
		smartPushData.setMsgTag(msg);
		smartPushData.setJobType(0);
		return smartPushData;
	}

	/**
	 * 푸시 Type형식(Dialog, Noti)에 맞게 구분.
	 */
	private void selectFormat(Intent intent, Context context) {
		// Any value other than "dialog" or "notification" shows nothing.
		String notiType = new PushSettings(context).getNotiType();

		PushLog.log("PUSH_MANAGER_HANDLER", "selectFormat/notiType=" + notiType);

		if (notiType.equals("dialog")) {// dialog
			Log.i("PUSH_MANAGER_HANDLER", "selectFormat/type=dialog");

			callActivity(intent, context);

		} else if (notiType.equals("notification")) {// notification
			Log.i("PUSH_MANAGER_HANDLER", "selectFormat/type=noti");
			new NotificationHandler(context).showNotification(intent);

		}
	}

	/**
	 * confirmUse 값이 y 이면 확인 서비스 실행.
	 */
	private void sendConfirmMessage(Intent intent) {
		String confirmUse;
		// A missing confirmUse extra is treated as "n", and only the exact lowercase "y" starts a
		// confirmation.
		if (this.intent.getStringExtra("confirmUse") == null) {
			confirmUse = "n";
		} else {
			confirmUse = this.intent.getStringExtra("confirmUse");
		}

		Log.i("GCM_RESPONSE", "PushMessageHandler[sendConfirmMessage] confirmUse="
				+ confirmUse);

		if (confirmUse.equals("y")) {
			Log.i("GCM_RESPONSE",
					"PushMessageHandler[sendConfirmMessage] start service");
			startConfirmService(intent);
		}
	}

	/**
	 * msgTag 를 넘기고 확인 서비스 실행
	 */
	private void startConfirmService(Intent intent) {
		// The service intent carries no extras; the message tag reaches the confirm path only
		// through GcmConfirmQueue, which is filled before startService is called.
		Intent confirmIntent = new Intent(context, GcmConfirmService.class);

		Log.i("bad", "핸들러 에서 스타트 서비스 실행함.");
		GcmConfirmQueue.enqueue(buildMessage(intent
				.getStringExtra("msgTag")));
		context.startService(confirmIntent);
	}

	/**
	 * msg 값을 변환해 반환.
	 */
	private String decodeMessage(Intent intent) {
		// Returns null when the msg extra is absent, and handleMessage then stores that null back
		// into the intent.
		if (intent.getStringExtra("msg") != null) {
			return PushConfig.decode(intent.getStringExtra("msg"));
		}
		return null;
	}

	/**
	 * 전달받은 메세지 처리.
	 */
	public void handleMessage() {
		// Read up front, only for the final log line.
		String msgTag = intent.getStringExtra("msgTag");

		// Runs before the enabled check, so a confirmation goes out even when push is disabled.
		sendConfirmMessage(intent);

		boolean isPushEnabled = PushManager.getInstance().isPushEnabled(context);
		if (isPushEnabled) {

			String msg = decodeMessage(intent);

			// Overwrites the encoded text, so the listener and the dialog or notification both see
			// the decoded message.
			intent.putExtra("msg", msg);

			OnReceivePushListener receiveListener = PushManager.getInstance().getReceivePushListener();

			// Returns early when the registered listener handles the message; otherwise selectFormat runs.
			if (dispatchToListener(receiveListener, intent)) {
				return;
			}

			// 그외의 경우에 푸시 Type형식(Dialog, Noti)에 맞게 구분
			selectFormat(intent, context);

			// Reached only when no listener consumed the message.
			PushLog.log("PUSH_MANAGER_HANDLER",
					"PushMessageHandler[handleMessage] pushType="
							+ intent.getStringExtra("type")
							+ " ,msg=" + msg + " ,msgTag=" + msgTag);

		} else {
			PushLog.log("PUSH_MANAGER_HANDLER",
					"PushMessageHandler[handleMessage] isPushEnalbe= "
							+ isPushEnabled);

		}
	}
}
