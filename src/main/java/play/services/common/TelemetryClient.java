/*
 * Sends one TelemetryData and returns a Task for the send.
 */
package play.services.common;

import com.google.android.gms.common.internal.TelemetryData;

import com.google.android.gms.tasks.Task;

public interface TelemetryClient {

  Task send(TelemetryData data);
}
