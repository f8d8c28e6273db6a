/*
 * Creates telemetry clients: getClient is buildClient with ClientKey.DEFAULT_KEY, and every call
 * builds a new DefaultTelemetryClient.
 */
package play.services.common;

import android.content.Context;

import telemetry.DefaultTelemetryClient;

public abstract class ClientFactory {
    public static TelemetryClient getClient(Context context) {
        return buildClient(context, ClientKey.DEFAULT_KEY);
    }

    public static TelemetryClient buildClient(Context context, ClientKey clientKey) {
        return new DefaultTelemetryClient(context, clientKey);
    }
}
