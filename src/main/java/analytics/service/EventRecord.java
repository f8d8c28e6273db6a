/*
 * Mutable holder for one event's name, origin, parameter Bundle and timestamp, with a readable
 * toString.
 */
package analytics.service;

import android.os.Bundle;

public final class EventRecord {
    public String name;
    public String origin;
    public Bundle params;
    public long timestamp;

    public EventRecord(String name, String origin, Bundle bundle, long timestamp) {
        super();
        this.name = name;
        this.origin = origin;
        // A null bundle is replaced by an empty one, so params is never null right after
        // construction.
        if(bundle == null) {
            bundle = new Bundle();
        }

        this.params = bundle;
        this.timestamp = timestamp;
    }

    @Override
    public final String toString() {
        String origin = this.origin;
        String name = this.name;
        String params = String.valueOf(this.params);
        // The capacity is only a size hint: 21 is the combined length of the labels "origin=" (7),
        // ",name=" (6) and ",params=" (8).
        return new StringBuilder(String.valueOf(origin).length() + 21 + String.valueOf(name).length() + params.length()).append("origin=").append(origin).append(",name=").append(name).append(",params=").append(params).toString();
    }
}
