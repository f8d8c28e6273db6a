package play.services.common;

import android.os.IInterface;
import android.os.RemoteException;

import wrapper.RemoteObject;

/**
 * Gives a certificate handle and a version number across a binder.
 */
public interface CertData extends IInterface {

  RemoteObject getCertificate() throws RemoteException;

  int getVersion() throws RemoteException;
}
