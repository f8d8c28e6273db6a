package analytics.service;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.measurement.g1_2;
import com.google.android.gms.internal.measurement.s_2;
import com.google.android.gms.measurement.internal.zzaq;
import com.google.android.gms.measurement.internal.zzkn;
import com.google.android.gms.measurement.internal.zzm;
import com.google.android.gms.measurement.internal.zzy;

import java.util.List;

/**
 * Binder stub that unmarshals each transaction and dispatches to the matching method.
 */
public abstract class MeasurementServiceStub extends g1_2 implements IMeasurementService {
    public MeasurementServiceStub() {
        // The interface descriptor the base class registers for this binder.
        super("com.google.android.gms.measurement.internal.IMeasurementService");
    }

    @Override
    protected final boolean e(int event_id, Parcel request, Parcel response, int flag) throws RemoteException {
        // Arguments are read in the same order the caller wrote them; changing the order breaks
        // the protocol.
        switch(event_id) {
            case 1: {
                this.logEvent(((zzaq)s_2.a(request, zzaq.CREATOR)), ((zzm)s_2.a(request, zzm.CREATOR)));
                // Writes an empty exception header so the caller knows the call succeeded.
                response.writeNoException();
                break;
            }
            case 2: {
                this.setUserAttribute(((zzkn)s_2.a(request, zzkn.CREATOR)), ((zzm)s_2.a(request, zzm.CREATOR)));
                response.writeNoException();
                break;
            }
            case 4: {
                this.registerApp(((zzm)s_2.a(request, zzm.CREATOR)));
                response.writeNoException();
                break;
            }
            case 5: {
                this.logEventWithOrigin(((zzaq)s_2.a(request, zzaq.CREATOR)), request.readString(), request.readString());
                response.writeNoException();
                break;
            }
            case 6: {
                this.resetAnalyticsData(((zzm)s_2.a(request, zzm.CREATOR)));
                response.writeNoException();
                break;
            }
            case 7: {
                List properties = this.getUserProperties(((zzm)s_2.a(request, zzm.CREATOR)), s_2.e(request));
                response.writeNoException();
                // Lists are written after the no-exception header, in that order.
                response.writeTypedList(properties);
                break;
            }
            case 9: {
                byte[] packaged = this.packageEvent(((zzaq)s_2.a(request, zzaq.CREATOR)), request.readString());
                response.writeNoException();
                response.writeByteArray(packaged);
                break;
            }
            case 10: {
                this.logTimedEvent(request.readLong(), request.readString(), request.readString(), request.readString());
                response.writeNoException();
                break;
            }
            case 11: {
                String instanceId = this.getAppInstanceId(((zzm)s_2.a(request, zzm.CREATOR)));
                response.writeNoException();
                response.writeString(instanceId);
                break;
            }
            case 12: {
                this.setConditionalProperty(((zzy)s_2.a(request, zzy.CREATOR)), ((zzm)s_2.a(request, zzm.CREATOR)));
                response.writeNoException();
                break;
            }
            case 13: {
                this.clearConditionalProperty(((zzy)s_2.a(request, zzy.CREATOR)));
                response.writeNoException();
                break;
            }
            case 14: {
                List properties = this.getUserPropertiesFiltered(request.readString(), request.readString(), s_2.e(request), ((zzm)s_2.a(request, zzm.CREATOR)));
                response.writeNoException();
                response.writeTypedList(properties);
                break;
            }
            case 15: {
                List properties = this.getUserPropertiesByOrigin(request.readString(), request.readString(), request.readString(), s_2.e(request));
                response.writeNoException();
                response.writeTypedList(properties);
                break;
            }
            case 16: {
                List properties = this.getConditionalProperties(request.readString(), request.readString(), ((zzm)s_2.a(request, zzm.CREATOR)));
                response.writeNoException();
                response.writeTypedList(properties);
                break;
            }
            case 17: {
                List properties = this.getConditionalPropertiesForOrigin(request.readString(), request.readString(), request.readString());
                response.writeNoException();
                response.writeTypedList(properties);
                break;
            }
            case 18: {
                this.beginSession(((zzm)s_2.a(request, zzm.CREATOR)));
                response.writeNoException();
                break;
            }
            // Unknown codes return false so the base class handles them; codes 3 and 8 are not
            // handled here.
            default: {
                return false;
            }
        }

        return true;
    }

}
