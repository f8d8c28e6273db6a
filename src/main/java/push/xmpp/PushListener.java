package push.xmpp;

/**
 * XmppController 가 푸시 서비스에 알리는 연결 상태.
 */
public interface PushListener {
	void onConnected();

	void onRetryLimitReached();
}
