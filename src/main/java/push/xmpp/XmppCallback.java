package push.xmpp;

/**
 * XmppConnectionManager 스레드가 XmppController 에 알리는 이벤트.
 */
public interface XmppCallback {
	void onConnected();

	void onRetryLimitReached();

	void onCloseRequested();
}
