/*
 * Declares the operations an analytics measurement backend offers its callers: logging events with
 * an origin and Bundle parameters, setting, reading and clearing user properties and conditional
 * user properties, setting default event parameters, and reporting app ids, instance id, origin
 * and current time.
 */
package analytics.service;

import android.os.Bundle;

import java.util.List;
import java.util.Map;

public interface AppMeasurementApi {
    void beginAdUnitSession(String event_name);

    void clearConditionalUserProperty(String filter);

    long getCurrentTimeMillis();

    String getAppId();

    List getConditionalUserProperties(String prefix, String filter);

    int getMaxUserProperties(String origin);

    Map getUserProperties(String origin, String filter, boolean include_internal_attr);

    String getOrigin();

    String getInstanceId();

    void logEvent(String origin, String event_name, Bundle params);

    void logEventWithParams(String origin, String event_name, Bundle event);

    void setUserProperty(String origin, String field_name, Object params);

    void setDefaultEventParams(Bundle params);

    String getGmpAppId();
}
