/*
 * Callback for an Intent delivered together with the Context that received it.
 */
package analytics.service;

import android.content.Context;
import android.content.Intent;

public interface IntentReceiver {
    void onReceive(Context context, Intent intent);
}
