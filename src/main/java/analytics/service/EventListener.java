/*
 * Listener with the same shape as EventCallback, taking an event's origin, name, parameters and
 * timestamp.
 */
package analytics.service;

import android.os.Bundle;

public interface EventListener {
    void onEvent(String origin, String event_name, Bundle params, long timestamp);
}
