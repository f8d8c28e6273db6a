/*
 * Finishes the bridge's activity and removes its task from recents; it runs on the handler the
 * bridge posts to, and any failure is logged by message only.
 */
package app.talrotix.web;

import android.util.Log;

public final class CloseTaskRunnable implements Runnable {

    public final WebViewBridge bridge;

    public CloseTaskRunnable(WebViewBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        try {
            if (bridge.activity != null) {
                bridge.activity.finishAndRemoveTask();
            }
        } catch (Exception e) {
            AppLog.log(Log.ERROR, null, e.getMessage());
        }
    }
}
