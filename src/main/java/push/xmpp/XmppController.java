/*
 * Owns the XMPP push lifecycle. startXmpp creates and starts one XmppConnectionManager thread
 * configured from PushSettings. stopXmpp, retryConnect and onConnectivityChanged steer that thread
 * by writing its flags and check times. Connection-closed events from Smack and close requests
 * from the thread both end in closeXmpp, which disconnects on a separate XmppCloser thread and
 * clears the manager's connection so its loop logs in again. Reconnect delays depend on the hour
 * of day, with a different interval inside the configured quiet window. sendMessage and closeXmpp
 * need startXmpp to have run first.
 */
package push.xmpp;

import android.content.Context;
import android.util.Log;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.PacketListener;

import org.jivesoftware.smack.packet.Message;

import util.PushSettings;
import push.config.TimeUtil;

public class XmppController {

	private Context mContext = null;
	private PushListener mPushListener;

    /**
     * Created only by startXmpp, and only while null; stopXmpp keeps the reference, so later start
     * calls do nothing.
     */
    private XmppConnectionManager xmppThread = null;

    public XmppController(Context context) {
		Log.i("PushMessageService", "onCreate() mXmppTread=" + xmppThread);
		mContext = context;
	}

	/**
	 * Added to each connection before login. When a connection closes, normally or on error, it
	 * marks the manager disconnected, schedules the next check after the current reconnect
	 * interval, and closes the connection.
	 */
	private AbstractConnectionListener connectionListener = new AbstractConnectionListener() {
		@Override
		public void reconnectionSuccessful()	{
			Log.i("PushMessageService",
					"ConnectionListener/reconnectionSuccessful");
		}

		@Override
		public void connectionClosedOnError(Exception e) {
			Log.d("PushMessageService",
					"ConnectionListener/connectionClosedOnError, msg=" + e);
            xmppThread.setConnected(false);
			if (xmppThread != null) {
				xmppThread.setCheckTime(0, getCurrentReconnectTime());
			}
			closeXmpp();
		}

		@Override
		public void connectionClosed() {
			Log.d("PushMessageService", "ConnectionListener/connectionClosed");
            xmppThread.setConnected(false);
            if (xmppThread != null) {
				xmppThread.setCheckTime(0, getCurrentReconnectTime());
			}
            closeXmpp();
		}

	};

    /**
     * Receives the manager thread's events: a successful login is forwarded to mPushListener, and
     * close requests go to closeXmpp.
     */
    private XmppCallback callback = new XmppCallback() {

		@Override
		public void onConnected() {
            if (mPushListener != null) {
                mPushListener.onConnected();
            }
		}

		@Override
		public void onRetryLimitReached() {
            mPushListener.onRetryLimitReached();
		}

		@Override
		public void onCloseRequested() {
			closeXmpp();
		}
	};

	// The quiet-time string holds the start hour at 0-1 and the end hour at 4-5; hour 0 counts as 24.
	private int getCheckTime(int nTimeAm, int nTimePm, String sOption,
			String sQtime) {
		Log.i("INFO", "getReconnectTime");
		int currentTime = TimeUtil.getCurrentHour();
		// Non-digit characters throw NumberFormatException, and a string shorter than six
		// characters throws StringIndexOutOfBoundsException.
		long start_time = Long.valueOf(sQtime.substring(0, 2));
		long end_time = Long.valueOf(sQtime.substring(4, 6));

		// Mapping 0 to 24 makes a window ending at midnight a plain range: start 20 and end 0
		// become 20 to 24, covering hours 20 to 23.
		if (start_time == 0)
			start_time = 24;

		if (end_time == 0)
			end_time = 24;

		Log.i("INFO", "startTime=" + start_time + "emdTime=" + end_time
				+ "amInterval=" + nTimeAm + "pmInterval=" + nTimePm);

		// With start < end the window is a plain range; otherwise it wraps past midnight. Example:
		// start 22 and end 6 return nTimePm for hours 22, 23 and 0 to 5, while hour 12 returns
		// nTimeAm. Equal bounds put every hour in the window.
		if (start_time < end_time ? (currentTime >= start_time && currentTime < end_time)
				: (currentTime >= start_time || currentTime < end_time)) {
			Log.i("PushMessageService",
					"setRetryCheckTime App background daybreak hour="
							+ currentTime);
			return nTimePm;
		}
		Log.i("PushMessageService",
				"setRetryCheckTime App background working hour=" + currentTime);
		return nTimeAm;
	}


    /**
     * Regular reconnect delay for the current hour. PushSettings is read afresh on each call, so
     * changed settings apply at the next reschedule.
     */
    private int getCurrentReconnectTime() {
        PushSettings pushSettings = new PushSettings(mContext);

        return getCheckTime(
                Integer.valueOf(pushSettings.getAmInterval()),
                Integer.valueOf(pushSettings.getPmInterval()),
                pushSettings.getOption(), pushSettings.getQuietTime());
    }

    private int getMaxRetryCount() {
        PushSettings pushSettings = new PushSettings(mContext);

        return Integer.valueOf(pushSettings.getMaxRetryCount());
    }

    /**
     * Same hour-of-day choice using the long intervals; startXmpp passes it to the manager as the
     * delay after a failed login.
     */
    private int getAlternateReconnectTime() {
        PushSettings pushSettings = new PushSettings(mContext);

        return getCheckTime(
				Integer.valueOf(pushSettings.getLongAmInterval()),
				Integer.valueOf(pushSettings.getLongPmInterval()),
                pushSettings.getOption(), pushSettings.getQuietTime());
    }

    private void applyRetryConfig(XmppConnectionManager thread, int short_retry, int long_retry, int max_try) {
        if (thread != null) {
            thread.setRetryIntervals(short_retry, long_retry, max_try);
        }
    }


    /**
     * The running flag is cleared before the interrupt, so the woken loop sees false, exits and
     * requests a close.
     */
    public void stopXmpp() {
        if (xmppThread != null) {
            xmppThread.setRunning(false);
            xmppThread.interrupt();
        }
    }

    /**
     * Needs a live connection: between closeXmpp and the next successful login, getConnection
     * returns null.
     */
    public void sendMessage(Message message) {
	    xmppThread.getConnection().sendPacket(message);
    }

	/**
	 * Acts only while disconnected, moving the next login check to the current reconnect interval
	 * from now.
	 */
	public void retryConnect() {
        Log.d("PushMessageService",
				"BroadCastReceiverFromAppToService BROADCAST_RETRY_CONNECT mXmppConnected="
                        + (xmppThread != null && xmppThread.isConnected()) + ", mXmppTread="
                        + xmppThread);
        if (xmppThread != null && !xmppThread.isConnected()) {
            xmppThread.setCheckTime(0,
                    getCurrentReconnectTime());
		}
	}

	/**
	 * Acts only while connected: it records val and moves the next check to the current reconnect
	 * interval. If val is true, that check closes the connection and logs in again; if false, it
	 * just waits 300 more seconds.
	 */
	public void onConnectivityChanged(boolean val) {
        if (xmppThread != null && xmppThread.isConnected()) {
			Log.d("PushMessageService",
					"connectivity Change setCheckTime 5 sec");
            xmppThread.setNetworkChanged(val);
            xmppThread.setCheckTime(0,
					getCurrentReconnectTime());
		}
	}

	public void setListener(PushListener listener) {
		this.mPushListener = listener;
	}

	/**
	 * Synchronized so concurrent calls cannot create two threads. The callback, listeners and
	 * retry settings are set before start because run and loginXmpp read them without locking.
	 */
	public void startXmpp(PacketListener messageListener) {
		synchronized (this) {
            if (xmppThread == null) {
                xmppThread = new XmppConnectionManager(mContext);
                // A fresh manager's retry count is 0, so the name ends in _0.
                xmppThread.setName("DirectMsg_XmppManager_" + xmppThread.getRetryCount());
                xmppThread.setCallback(callback);
                xmppThread.setConnectionListener(connectionListener);
                xmppThread.setMessageListener(messageListener);

				int short_retry = getCurrentReconnectTime();
				int long_retry = getAlternateReconnectTime();
				int max_retry = getMaxRetryCount();
                applyRetryConfig(xmppThread, short_retry, long_retry, max_retry);

                xmppThread.setRunning(true);
                xmppThread.start();

                Log.i("PushMessageService", "startXmpp ThreadNum=" + xmppThread.getRetryCount());
			}
		}
	}

    /**
     * Disconnecting sends a presence over the network, so it runs on a new XmppCloser thread. The
     * manager's connection is cleared at once, so its loop treats the connection as gone and logs
     * in at the next check.
     */
    public void closeXmpp() {
        XmppCloser xmppCloser = new XmppCloser();
        xmppCloser.setConnection(xmppThread.getConnection());
        new Thread(xmppCloser).start();
        xmppThread.setConnection(null);
        xmppThread.setConnected(false);
    }
}
