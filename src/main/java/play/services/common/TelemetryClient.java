package play.services.common;

import com.google.android.gms.common.internal.TelemetryData;

import tasks.PendingTask;

public interface TelemetryClient {

  PendingTask send(TelemetryData data);
}
