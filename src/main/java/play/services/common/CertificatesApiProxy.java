/*
 * Sends certificate API calls over a Binder. Each public method builds a request Parcel with
 * zza(), sends it under a fixed transaction code through zzB and reads the reply. The two lookups
 * share one private helper and differ only in the code they pass.
 */
package play.services.common;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.zzo;
import com.google.android.gms.common.zzq;
import com.google.android.gms.common.zzs;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.internal.common.zza;
import com.google.android.gms.internal.common.zzc;

/**
 * Client side of the certificates API interface. Transaction codes: 5 verifyCaller,
 * 6 queryCertificates, 7 isGooglePackage, 8 getCertificates.
 */
public final class CertificatesApiProxy
    extends zza
    implements CertificatesApi {

  CertificatesApiProxy(IBinder binder) {
    super(binder, "com.google.android.gms.common.internal.IGoogleCertificatesApi");
  }

  @Override
  public final boolean isGooglePackage() throws RemoteException {
    Parcel reply = zzB(7, zza());
    boolean result = zzc.zzg(reply);
    // The result is read out before recycle(), because a recycled Parcel returns to the pool and
    // may be reused.
    reply.recycle();
    return result;
  }

  @Override
  public final zzq queryCertificates(zzo request) throws RemoteException {
    return lookup(6, request);
  }

  @Override
  public final zzq getCertificates(zzo request) throws RemoteException {
    return lookup(8, request);
  }

  @Override
  public final boolean verifyCaller(zzs request, IObjectWrapper wrapper) throws RemoteException {
    Parcel data = zza();
    zzc.zzd(data, request);
    zzc.zzf(data, wrapper);
    Parcel reply = zzB(5, data);
    boolean result = zzc.zzg(reply);
    reply.recycle();
    return result;
  }

  /**
   * Writes the request as the only argument, then reads a zzq back through zzq.CREATOR. The cast
   * is needed because the read helper does not return zzq directly.
   */
  private zzq lookup(int code, zzo request) throws RemoteException {
    Parcel data = zza();
    zzc.zzd(data, request);
    Parcel reply = zzB(code, data);
    zzq response = (zzq) zzc.zza(reply, zzq.CREATOR);
    reply.recycle();
    return response;
  }
}
