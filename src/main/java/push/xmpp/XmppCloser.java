/*
 * Runnable that disconnects one XMPP connection, first sending an unavailable presence, so the
 * disconnect can run off the caller's thread. setConnection must be called before the runnable
 * starts. A null or already-disconnected connection makes run do nothing beyond logging.
 */
package push.xmpp;

import android.util.Log;

import org.jivesoftware.smack.XMPPConnection;

import org.jivesoftware.smack.packet.Presence;

public class XmppCloser implements Runnable
{

    XMPPConnection connection;

    public void setConnection(XMPPConnection conn)
    {
        connection = conn;
    }

    @Override
    public void run()
    {
        Log.i("PushMessageService", "closeXmpp " + connection);
        try
        {
            if (connection != null && connection.isConnected()) {
                Presence presence = new Presence(Presence.Type.unavailable);
                connection.disconnect(presence);
            }
        } catch (Exception e) {
            Log.e("PushMessageService", "[" + connection + "]closeXmpp Exception=" + e.getMessage());
        } finally {
            Log.e("PushMessageService", "[" + connection + "]closeXmpp finally");
        }
    }

}
