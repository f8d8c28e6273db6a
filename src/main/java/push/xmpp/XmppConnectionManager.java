/*
 * Background thread that keeps one XMPP push connection alive with a polling loop that ticks about
 * once per second. run counts ticks against a threshold. When the count is reached, it logs in if
 * no connection exists, asks the callback to close the connection after a network change, or
 * otherwise waits another 300 ticks. Other threads steer the loop by writing the volatile tick,
 * threshold, network-changed and running fields. The callback, listeners and retry intervals must
 * be set before start. A successful login attaches the message listener, notifies the callback and
 * sends a chat carrying the device id.
 */
package push.xmpp;

import android.content.Context;
import android.util.Log;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.SmackConfiguration;

import org.jivesoftware.smack.filter.MessageTypeFilter;

import org.jivesoftware.smack.packet.Message;

import util.PushConfig;
import util.PushSettings;

import org.jivesoftware.smack.sasl.SASLDigestMD5Mechanism;

import org.json.JSONObject;

public class XmppConnectionManager extends Thread {
	/**
	 * Loop guard; it is volatile so that setRunning from another thread is seen by run.
	 */
	private volatile boolean mIsRunning = true;
	private Context mContext = null;
	/**
	 * tick counts one-second sleeps since the last check, and threshold is the count that triggers
	 * the next check. setCheckTime(0, n) from another thread schedules a check about n seconds
	 * later.
	 */
	private volatile int tick;
	private volatile int threshold;
	private int mShortRetryTime;
	private int mLongRetryTime;
	/**
	 * Limit on consecutive failed logins. The loop stops once mRetryConnectCount exceeds it, so
	 * the default 15 allows 16 failed attempts. setRetryIntervals overwrites this default.
	 */
	private int mMaxRetryTime = 15;
	/**
	 * Set by connectivity changes and cleared by a successful login; while it is true and a
	 * connection exists, each check asks the callback to close.
	 */
	private volatile boolean mNetworkChanged = false;
	private volatile XMPPConnection mXmppConnection = null;
	/**
	 * Consecutive failed logins, reset to 0 after a success.
	 */
	private int mRetryConnectCount = 0;
	private ConnectionListener mXmppConnectionListener;
	private XmppCallback mCallback;


    private boolean mXmppConnected;
    private PacketListener mMessageListener;

    public XmppConnectionManager(Context context) {
		mContext = context;
	}

	private void notifyConnected() {
	    if (mCallback != null) {
            mCallback.onConnected();
        }
	}

    /**
     * Builds a configuration from PushConfig host, port and domain, connects, then logs in with
     * the device id. Returns true only when login succeeds. A connect or login failure also clears
     * the stored connection, so run stays on the login path. nThreadNum is used only in log lines.
     */
    private boolean loginXmpp(int nThreadNum) {
		SmackConfiguration.setKeepAliveInterval(0);
		Log.i("PushMessageService", "loginXmpp threadnum=" + nThreadNum);

		ConnectionConfiguration connConfig = null;
		try {
			Log.d("PushMessageService", "loginXmpp host="
					+ PushConfig.getHost(mContext) + ",port="
					+ PushConfig.getPort(mContext) + ",domain="
					+ PushConfig.getDomain(mContext));
			// A port that is not an integer makes Integer.valueOf throw NumberFormatException,
			// caught below, so the attempt fails before any network activity.
			connConfig = new ConnectionConfiguration(PushConfig.getHost(mContext),
					Integer.valueOf(PushConfig.getPort(mContext)),
					PushConfig.getDomain(mContext));
			connConfig.setReconnectionAllowed(true);
			connConfig.setSASLAuthenticationEnabled(true);
			connConfig.setCompressionEnabled(false);
			connConfig.setDebuggerEnabled(false);
			connConfig.setSendPresence(true);
		} catch (NumberFormatException ex) {
			Log.e("PushMessageService",
					"loginXmpp/connConfig NumberFormatException "
							+ ex.toString());
			return false;
		}

		// DIGEST-MD5 is registered, and then it and PLAIN are each inserted at preference index 0;
		// PLAIN is inserted last, so it ends up first.
		SASLAuthentication.registerSASLMechanism("DIGEST-MD5", SASLDigestMD5Mechanism.class);
		SASLAuthentication.supportSASLMechanism("DIGEST-MD5", 0);
		SASLAuthentication.supportSASLMechanism("PLAIN", 0);

		XMPPConnection conn = new XMPPConnection(connConfig);
		String id = null;
		String pwd = null;
		try {
			conn.connect();

		} catch (XMPPException ex) {
			if (ex.getXMPPError() != null)
				Log.e("PushMessageService",
						"loginXmpp error_code=" + ex.getXMPPError().getCode());

			Log.e("PushMessageService", "loginXmpp ex=" + ex.toString());
			setConnection(null);
			return false;
		}

		// The username is the device id with colons removed and then lower-cased. The password is
		// derived before lower-casing, so it keeps the id's original case. Example: "AA:BB" gives
		// password input "AABB" and username "aabb".
		id = PushConfig.getDeviceId(mContext);
		id = id.replace(":", "");
		pwd = PushConfig.createPassword(id);
		id = id.toLowerCase();

		try {

			// The connection listener is added before login so a later drop reaches
			// XmppController; both failure paths remove it again before disconnecting.
			if (mXmppConnectionListener != null) {
				conn.addConnectionListener(mXmppConnectionListener);
			}

			conn.login(id, pwd);
			// The connected flag and stored connection are set only after login returns, and
			// setConnection also attaches the message listener to this connection.
			setConnected(true);
			Log.i("PushMessageService", "loginXmpp user=" + id + ",threadnum="
					+ nThreadNum);
			setConnection(conn);
			// Clearing the flag here stops a network change reported before this login from
			// triggering an immediate close.
			mNetworkChanged = false;
			return true;
		} catch (XMPPException ex) {
			if (ex.getXMPPError() != null) {
				Log.e("PushMessageService",
						"loginXmpp error_code=" + ex.getXMPPError().getCode());
			}
			Log.e("PushMessageService", "loginXmpp ex=" + ex.toString()
					+ ",id=" + id);
			// The half-open connection is detached, disconnected and forgotten, so the next
			// attempt starts from scratch.
			conn.removeConnectionListener(mXmppConnectionListener);
			conn.disconnect();
			setConnection(null);
			return false;
		} catch (IllegalStateException ex) {
			Log.e("PushMessageService", "loginXmpp ex=" + ex.toString()
					+ ",id=" + id);
			conn.removeConnectionListener(mXmppConnectionListener);
			conn.disconnect();
			setConnection(null);
			return false;
		}

	}

    /**
     * Sends one chat message to the recipient from PushSettings, with a JSON body holding this
     * device's id under "deviceId". Any failure is only logged.
     */
    private void sendDummyChat() {
		Log.i("PushMessageService", "dummy chat send..");
		try {
			if(mXmppConnection != null) {
                String toId = new PushSettings(mContext).getChatRecipient();
                Message chat = new Message(toId, Message.Type.chat);
                JSONObject json = new JSONObject();
                json.put("deviceId", PushConfig.getDeviceId(mContext));
                chat.setBody(json.toString());
                mXmppConnection.sendPacket(chat);


            }
		} catch (Exception e) {
			e.printStackTrace();
			Log.w("PushMessageService", "notifyConnectionChat fail!");
		}
	}

    /**
     * Registers mMessageListener for chat-type messages only; it does nothing when no connection
     * is stored.
     */
    private void attachMessageListener() {
        if (mXmppConnection != null) {
            MessageTypeFilter filter = new MessageTypeFilter(Message.Type.chat);
            mXmppConnection.addPacketListener(mMessageListener, filter);
        }
    }

	public int getRetryCount() {
		return mRetryConnectCount;
	}

	public XMPPConnection getConnection() {
		return mXmppConnection;
	}

	public boolean isConnected() {
		return mXmppConnected;
	}

	/**
	 * Called from other threads to reschedule: with tick 0 and threshold n, the loop acts after
	 * about n one-second sleeps.
	 */
	public void setCheckTime(int tick, int threshold) {
		this.tick = tick;
		this.threshold = threshold;
	}

	public void setConnectionListener(
			ConnectionListener xmppConnectionListener) {
		this.mXmppConnectionListener = xmppConnectionListener;
	}

	public void setNetworkChanged(boolean val) {
		this.mNetworkChanged = val;
	}

    public void setCallback(XmppCallback callback) {
		this.mCallback = callback;
	}

	public void setMessageListener(PacketListener messageListener) {
		this.mMessageListener = messageListener;
	}

	/**
	 * The short interval follows a network change, the long one follows a failed login, and the
	 * max caps consecutive failed logins.
	 */
	public void setRetryIntervals(int short_time, int long_time, int max_time) {
		this.mShortRetryTime = short_time;
		this.mLongRetryTime = long_time;
		this.mMaxRetryTime = max_time;
	}

	public void setRunning(boolean running) {
		this.mIsRunning = running;
	}

	/**
	 * Every call, including one with null, runs attachMessageListener, which attaches nothing when
	 * the connection is null.
	 */
	public void setConnection(XMPPConnection conn) {
		this.mXmppConnection = conn;
		attachMessageListener();
	}

	public void setConnected(boolean val) {
		this.mXmppConnected = val;
	}

	@Override
	public void run() {
		// Setting both to 100 makes the first pass act immediately, because tick >= threshold.
		threshold = 100;
		tick = 100;

		// Captured once, so every login attempt in this run logs the same number.
		int nThreadCount = mRetryConnectCount;

		Log.i("PushMessageService", "XmppConnectionManager run().... ");
		while (this.mIsRunning) {
			if (tick >= threshold) {
				if (mXmppConnection == null) {

					// Stops after too many failures. The break still reaches the final
					// onCloseRequested below, after onRetryLimitReached.
					if (mRetryConnectCount > mMaxRetryTime) {
						Log.i("PushMessageService", "mRetryConnectCount "
								+ mMaxRetryTime + " stopSelf");
						mCallback.onRetryLimitReached();
						break;
					}

					Log.i("PushMessageService",
							"XmppConnectionManager loginXmpp try.... ");
					// After a failure the next attempt waits mLongRetryTime ticks; with 60, it
					// comes about 60 seconds later. continue skips this pass's sleep, but tick is
					// now 0, so the following pass sleeps unless the threshold is 0 or less.
					if (loginXmpp(nThreadCount) == false) {
						threshold = mLongRetryTime;
						tick = 0;
						mRetryConnectCount++;
						continue;
					}
					mRetryConnectCount = 0;

					notifyConnected();
					sendDummyChat();
				} else if (mNetworkChanged == true) {
					threshold = mShortRetryTime;
					Log.d("PushMessageService",
							"network change close Xmpp from XmppConnectionManager");
					mCallback.onCloseRequested();
				} else {
					// Healthy connection: check again after about 300 seconds, unless another
					// thread resets tick or threshold first.
					threshold = 300;
				}
				tick = 0;
			}

			try {
				// An interrupt, as sent by stopXmpp, only cuts the sleep short; the loop ends when
				// mIsRunning is false.
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				Log.e("PushMessageService",
						"XmppConnectionManager InterruptedException "
								+ e.getMessage());
			}
			tick++;
		}

		// Runs on both exits from the loop, a stop or the retry limit, so the current connection
		// is handed off for closing.
		mCallback.onCloseRequested();
	}
}
