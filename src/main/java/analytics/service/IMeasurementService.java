package analytics.service;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.measurement.internal.zzaq;
import com.google.android.gms.measurement.internal.zzkn;
import com.google.android.gms.measurement.internal.zzm;
import com.google.android.gms.measurement.internal.zzy;

import java.util.List;

/**
 * Binder interface for the measurement service; each method corresponds to one transaction code in
 * the stub.
 */
public interface IMeasurementService extends IInterface {

    void beginSession(zzm conf) throws RemoteException;

    void clearConditionalProperty(zzy event) throws RemoteException;

    List getConditionalProperties(String origin, String name, zzm app) throws RemoteException;

    List getConditionalPropertiesForOrigin(String package_name, String origin, String name) throws RemoteException;

    String getAppInstanceId(zzm app) throws RemoteException;

    /**
     * Unlike the other methods, this one declares no RemoteException.
     */
    List getUserProperties(zzm app, boolean save_events);

    List getUserPropertiesFiltered(String origin, String name, boolean skip_individual_attr, zzm app) throws RemoteException;

    List getUserPropertiesByOrigin(String package_name, String origin, String name, boolean save_events) throws RemoteException;

    /**
     * Records one event for the given app.
     */
    void logEvent(zzaq eventParams, zzm app) throws RemoteException;

    void logEventWithOrigin(zzaq event, String event_origin, String package_name) throws RemoteException;

    /**
     * Returns the event packaged as bytes for the named package.
     */
    byte[] packageEvent(zzaq event, String package_name) throws RemoteException;

    /**
     * Duration comes first, then event name, origin and package name.
     */
    void logTimedEvent(long duration, String event_name, String origin, String package_name) throws RemoteException;

    void registerApp(zzm app) throws RemoteException;

    void resetAnalyticsData(zzm app) throws RemoteException;

    void setConditionalProperty(zzy event, zzm app) throws RemoteException;

    void setUserAttribute(zzkn attribute, zzm app) throws RemoteException;

}
