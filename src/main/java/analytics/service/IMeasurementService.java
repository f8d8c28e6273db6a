/*
 * Binder interface for a measurement service, where each method is one remote call that
 * MeasurementServiceStub decodes from a transaction code. Most calls carry a zzn for the calling
 * app. The ForOrigin and ByOrigin variants, logEventWithOrigin, packageEvent and logTimedEvent
 * instead take a package name and plain strings. Every method except getUserProperties declares
 * RemoteException.
 */
package analytics.service;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.measurement.internal.zzao;
import com.google.android.gms.measurement.internal.zzkh;
import com.google.android.gms.measurement.internal.zzn;
import com.google.android.gms.measurement.internal.zzw;

import java.util.List;

public interface IMeasurementService extends IInterface {

    void beginSession(zzn conf) throws RemoteException;

    void clearConditionalProperty(zzw event) throws RemoteException;

    List getConditionalProperties(String origin, String name, zzn app) throws RemoteException;

    List getConditionalPropertiesForOrigin(String package_name, String origin, String name) throws RemoteException;

    String getAppInstanceId(zzn app) throws RemoteException;

    List getUserProperties(zzn app, boolean save_events);

    List getUserPropertiesFiltered(String origin, String name, boolean skip_individual_attr, zzn app) throws RemoteException;

    List getUserPropertiesByOrigin(String package_name, String origin, String name, boolean save_events) throws RemoteException;

    void logEvent(zzao eventParams, zzn app) throws RemoteException;

    void logEventWithOrigin(zzao event, String event_origin, String package_name) throws RemoteException;

    /**
     * The returned bytes are written back to the caller unchanged by the stub.
     */
    byte[] packageEvent(zzao event, String package_name) throws RemoteException;

    /**
     * The stub reads the long first and then three strings, in the parameter order shown here.
     */
    void logTimedEvent(long duration, String event_name, String origin, String package_name) throws RemoteException;

    void registerApp(zzn app) throws RemoteException;

    void resetAnalyticsData(zzn app) throws RemoteException;

    void setConditionalProperty(zzw event, zzn app) throws RemoteException;

    void setUserAttribute(zzkh attribute, zzn app) throws RemoteException;

}
