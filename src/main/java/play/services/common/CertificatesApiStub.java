/*
 * Turns a binder into a CertificatesApi under the IGoogleCertificatesApi descriptor. A null binder
 * gives null, a same-process implementation is returned as is, and any other binder is wrapped in
 * CertificatesApiProxy.
 */
package play.services.common;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.internal.common.zzb;

public abstract class CertificatesApiStub extends zzb implements CertificatesApi {
    public static CertificatesApi asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface queryLocalInterface = binder.queryLocalInterface("com.google.android.gms.common.internal.IGoogleCertificatesApi");
        if (queryLocalInterface instanceof CertificatesApi) {
            return (CertificatesApi) queryLocalInterface;
        }
        return new CertificatesApiProxy(binder);
    }

    protected CertificatesApiStub() {
        super(null);
    }
}
