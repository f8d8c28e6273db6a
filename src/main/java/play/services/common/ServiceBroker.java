/*
 * Binder interface with one call, which passes a GetServiceRequest together with a
 * ServiceCallbacks instance.
 */
package play.services.common;

import android.os.IInterface;

import com.google.android.gms.common.internal.GetServiceRequest;

public interface ServiceBroker extends IInterface {

  void getService(ServiceCallbacks callbacks, GetServiceRequest request);
}
