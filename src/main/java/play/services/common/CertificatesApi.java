/*
 * Binder interface for a certificates service. It offers a no-argument boolean query, two methods
 * that map a zzo request to a zzq result, and verifyCaller, which takes a zzs request plus a
 * wrapped object and returns a boolean.
 */
package play.services.common;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.common.zzo;
import com.google.android.gms.common.zzq;
import com.google.android.gms.common.zzs;

import com.google.android.gms.dynamic.IObjectWrapper;

public interface CertificatesApi extends IInterface {

    boolean isGooglePackage() throws RemoteException;

    zzq queryCertificates(zzo request) throws RemoteException;

    zzq getCertificates(zzo request) throws RemoteException;

    boolean verifyCaller(zzs request, IObjectWrapper wrapper) throws RemoteException;
}
