package listener;

import android.content.Intent;

/**
 * 수신한 푸시를 앱이 직접 처리하면 true.
 */
public interface OnReceivePushListener {
	boolean onReceivePush(Intent intent);
}
