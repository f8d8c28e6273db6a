/*
 * Server side of the IMeasurementService Binder interface. zza receives a transaction code with
 * request and response parcels and switches on the code. It reads the arguments from request in
 * exactly the order the client wrote them and calls the matching interface method. It then writes
 * a no-exception marker, followed by any result, to response. Subclasses supply the behaviour by
 * implementing the IMeasurementService methods.
 */
package analytics.service;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.measurement.zzc;
import com.google.android.gms.internal.measurement.zzb;
import com.google.android.gms.measurement.internal.zzao;
import com.google.android.gms.measurement.internal.zzkh;
import com.google.android.gms.measurement.internal.zzn;
import com.google.android.gms.measurement.internal.zzw;

import java.util.List;

public abstract class MeasurementServiceStub extends zzc implements IMeasurementService {
    public MeasurementServiceStub() {
        // The descriptor string names the interface this stub serves and is handed to the base
        // class.
        super("com.google.android.gms.measurement.internal.IMeasurementService");
    }

    @Override
    protected final boolean zza(int code, Parcel request, Parcel response, int flags) throws RemoteException {
        switch(code) {
            case 1: {
                // Arguments are read in call order, the zzao event first and then the zzn app;
                // swapping these reads would misparse the parcel.
                this.logEvent(zzb.zza(request, zzao.CREATOR), zzb.zza(request, zzn.CREATOR));
                // writeNoException goes before any result because a Binder caller reads the
                // exception status first and only then the data.
                response.writeNoException();
                break;
            }
            case 2: {
                this.setUserAttribute(zzb.zza(request, zzkh.CREATOR), zzb.zza(request, zzn.CREATOR));
                response.writeNoException();
                break;
            }
            case 4: {
                this.registerApp(zzb.zza(request, zzn.CREATOR));
                response.writeNoException();
                break;
            }
            case 5: {
                // Java evaluates arguments left to right, so the first readString becomes
                // event_origin and the second becomes package_name.
                this.logEventWithOrigin(zzb.zza(request, zzao.CREATOR), request.readString(), request.readString());
                response.writeNoException();
                break;
            }
            case 6: {
                this.resetAnalyticsData(zzb.zza(request, zzn.CREATOR));
                response.writeNoException();
                break;
            }
            case 7: {
                // The single-argument zzb.zza call supplies the boolean parameter, read after the
                // zzn.
                List properties = this.getUserProperties(zzb.zza(request, zzn.CREATOR), zzb.zza(request));
                response.writeNoException();
                response.writeTypedList(properties);
                break;
            }
            case 9: {
                byte[] packaged = this.packageEvent(zzb.zza(request, zzao.CREATOR), request.readString());
                response.writeNoException();
                // The packaged bytes go back as a length-prefixed array written by writeByteArray.
                response.writeByteArray(packaged);
                break;
            }
            case 10: {
                // The long duration is read before the three strings, which map in order to
                // event_name, origin and package_name.
                this.logTimedEvent(request.readLong(), request.readString(), request.readString(), request.readString());
                response.writeNoException();
                break;
            }
            case 11: {
                String instanceId = this.getAppInstanceId(zzb.zza(request, zzn.CREATOR));
                response.writeNoException();
                response.writeString(instanceId);
                break;
            }
            case 12: {
                this.setConditionalProperty(zzb.zza(request, zzw.CREATOR), zzb.zza(request, zzn.CREATOR));
                response.writeNoException();
                break;
            }
            case 13: {
                this.clearConditionalProperty(zzb.zza(request, zzw.CREATOR));
                response.writeNoException();
                break;
            }
            case 14: {
                // Here two strings come first, then the boolean, then the zzn, unlike case 7,
                // which starts with the zzn.
                List properties = this.getUserPropertiesFiltered(request.readString(), request.readString(), zzb.zza(request), zzb.zza(request, zzn.CREATOR));
                response.writeNoException();
                response.writeTypedList(properties);
                break;
            }
            case 15: {
                // Three strings and then the boolean; no zzn travels with this call.
                List properties = this.getUserPropertiesByOrigin(request.readString(), request.readString(), request.readString(), zzb.zza(request));
                response.writeNoException();
                response.writeTypedList(properties);
                break;
            }
            case 16: {
                List properties = this.getConditionalProperties(request.readString(), request.readString(), zzb.zza(request, zzn.CREATOR));
                response.writeNoException();
                response.writeTypedList(properties);
                break;
            }
            case 17: {
                // All three arguments are plain strings, read in parameter order.
                List properties = this.getConditionalPropertiesForOrigin(request.readString(), request.readString(), request.readString());
                response.writeNoException();
                response.writeTypedList(properties);
                break;
            }
            case 18: {
                this.beginSession(zzb.zza(request, zzn.CREATOR));
                response.writeNoException();
                break;
            }
            // Codes without a case, including 3 and 8, end here and leave response untouched.
            default: {
                return false;
            }
        }

        return true;
    }

}
