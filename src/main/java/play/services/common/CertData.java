/*
 * Binder interface for a certificate holder: getCertificate returns it as an IObjectWrapper and
 * getVersion returns an int.
 */
package play.services.common;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

public interface CertData extends IInterface {

  IObjectWrapper getCertificate() throws RemoteException;

  int getVersion() throws RemoteException;
}
