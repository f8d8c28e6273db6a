package telemetry;

import android.content.Context;

import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import play.services.common.ClientKey;
import play.services.common.TelemetryClient;

/**
 * Stand-in for Play services' telemetry logging service (a separate host program that cannot be
 * had here). It hands nothing on and completes each send at once,
 * with the result type the real client gives.
 */
public class DefaultTelemetryClient implements TelemetryClient {
    private final Context context;
    private final ClientKey clientKey;

    public DefaultTelemetryClient(Context context, ClientKey clientKey) {
        this.context = context;
        this.clientKey = clientKey;
    }

    @Override
    public Task send(TelemetryData data) {
        return Tasks.forResult(null);
    }
}
