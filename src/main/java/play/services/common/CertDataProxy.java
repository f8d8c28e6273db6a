package play.services.common;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import binder.BaseProxy;
import wrapper.RemoteObject;

/**
 * Client side of the cert data interface; transaction codes must match CertDataStub.
 */
public final class CertDataProxy
    extends BaseProxy
    implements CertData {

  CertDataProxy(IBinder binder) {
    super(binder, "com.google.android.gms.common.internal.ICertData");
  }

  @Override
  public final int getVersion() throws RemoteException {
    Parcel data = obtainData();
    // Code 2 is getVersion and code 1 is getCertificate; the reply is recycled after one read.
    Parcel reply = transactAndRead(2, data);
    int readInt = reply.readInt();
    reply.recycle();
    return readInt;
  }

  @Override
  public final RemoteObject getCertificate() throws RemoteException {
    Parcel data = obtainData();
    Parcel reply = transactAndRead(1, data);
    RemoteObject certificate = RemoteObject.Stub.asInterface(reply.readStrongBinder());
    reply.recycle();
    return certificate;
  }
}
