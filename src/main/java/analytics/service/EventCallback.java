/*
 * Callback that receives one logged event: its origin, name, Bundle parameters and timestamp.
 */
package analytics.service;

import android.os.Bundle;

public interface EventCallback {
    void onEvent(String origin, String event_name, Bundle params, long timestamp);
}
