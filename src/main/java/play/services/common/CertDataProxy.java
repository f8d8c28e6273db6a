/*
 * Client-side CertData that forwards calls through the binder it is given, under the ICertData
 * descriptor. Each method takes a request parcel from zza and passes it to zzB with a code that
 * matches the one CertDataStub dispatches on: 1 for the certificate, 2 for the version. It then
 * reads the result from the reply and recycles the reply.
 */
package play.services.common;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.common.zza;
import com.google.android.gms.dynamic.IObjectWrapper;

public final class CertDataProxy
    extends zza
    implements CertData {

  CertDataProxy(IBinder binder) {
    super(binder, "com.google.android.gms.common.internal.ICertData");
  }

  @Override
  public final int getVersion() throws RemoteException {
    Parcel data = zza();
    Parcel reply = zzB(2, data);
    int readInt = reply.readInt();
    reply.recycle();
    return readInt;
  }

  @Override
  public final IObjectWrapper getCertificate() throws RemoteException {
    Parcel data = zza();
    Parcel reply = zzB(1, data);
    IObjectWrapper certificate = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
    reply.recycle();
    return certificate;
  }
}
