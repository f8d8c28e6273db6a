/*
 * Server-side base for CertData: a subclass supplies getCertificate and getVersion, and zza routes
 * incoming codes to them. For each handled code, zza writes a no-exception marker into the reply,
 * followed by the result.
 */
package play.services.common;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.common.zzb;
import com.google.android.gms.internal.common.zzc;
import com.google.android.gms.dynamic.IObjectWrapper;

public abstract class CertDataStub extends zzb implements CertData {

  public CertDataStub() {
    super("com.google.android.gms.common.internal.ICertData");
  }

  /**
   * Returns the local object directly when the binder lives in this process and implements
   * CertData; otherwise wraps it in a CertDataProxy.
   */
  public static CertData asInterface(IBinder binder) {
    IInterface queryLocalInterface = binder.queryLocalInterface("com.google.android.gms.common.internal.ICertData");
    if (queryLocalInterface instanceof CertData) {
      return (CertData) queryLocalInterface;
    }
    return new CertDataProxy(binder);
  }

  @Override
  protected final boolean zza(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
    IObjectWrapper certificate;
    if (code == 1) {
      certificate = getCertificate();
      reply.writeNoException();
      zzc.zzf(reply, certificate);
    } else if (code != 2) {
      return false;
    } else {
      int version = getVersion();
      reply.writeNoException();
      reply.writeInt(version);
    }
    return true;
  }
}
