package analytics.service;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.ParcelReader;

import com.google.android.gms.measurement.internal.zzal;
import com.google.android.gms.measurement.internal.zzaq;

/**
 * Reads an event parcel field by field; unknown ids are skipped so newer writers stay readable.
 */
public final class EventParamsCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.validateObjectHeader(parcel);
        // Fields not in the parcel keep these defaults: 0 for the timestamp, null for the rest.
        long timestamp = 0L;
        String name = null;
        zzal params = null;
        String origin = null;
        while(parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            int fieldId = ParcelReader.getFieldId(header);
            // Field ids: 2 name, 3 params, 4 origin, 5 timestamp.
            if(fieldId != 2) {
                if(fieldId != 3) {
                    if(fieldId != 4) {
                        if(fieldId != 5) {
                            ParcelReader.skipUnknownField(parcel, header);
                        }
                        else {
                            timestamp = ParcelReader.readLong(parcel, header);
                        }
                    }
                    else {
                        origin = ParcelReader.createString(parcel, header);
                    }
                }
                else {
                    params = (zzal)ParcelReader.createParcelable(parcel, header, zzal.CREATOR);
                }
            }
            else {
                name = ParcelReader.createString(parcel, header);
            }
        }

        // Checks the read stopped exactly at the object's end.
        ParcelReader.ensureAtEnd(parcel, end);
        return new zzaq(name, params, origin, timestamp);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzaq[size];
    }
}
