/*
 * Process-wide holder for the current RootTelemetryConfiguration: getInstance lazily creates one
 * shared instance, and maybeSetConfig keeps the highest version seen. getConfig returns null until
 * the first maybeSetConfig call.
 */
package play.services.common;

import com.google.android.gms.common.internal.RootTelemetryConfiguration;

public final class TelemetryConfigHolder {
    private static TelemetryConfigHolder instance;
    private static final RootTelemetryConfiguration DEFAULT_CONFIG = new RootTelemetryConfiguration(0, false, false, 0, 0);
    private RootTelemetryConfiguration telemetryConfig;

    private TelemetryConfigHolder() {
    }

    public static synchronized TelemetryConfigHolder getInstance() {
        TelemetryConfigHolder telemetryConfigHolder;
        synchronized (TelemetryConfigHolder.class) {
            if (instance == null) {
                instance = new TelemetryConfigHolder();
            }
            telemetryConfigHolder = instance;
        }
        return telemetryConfigHolder;
    }

    public RootTelemetryConfiguration getConfig() {
        return telemetryConfig;
    }

    /**
     * Null resets to the default; otherwise a new config wins only when its getVersion() is strictly
     * higher, so equal or older ones are ignored.
     */
    public final synchronized void maybeSetConfig(RootTelemetryConfiguration configuration) {
        if (configuration == null) {
            telemetryConfig = DEFAULT_CONFIG;
        } else if (telemetryConfig == null || telemetryConfig.getVersion() < configuration.getVersion()) {
            telemetryConfig = configuration;
        }
    }
}
