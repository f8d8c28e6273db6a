/*
 * Rebuilds a zzao from a SafeParcel-encoded Parcel for Android's Parcelable machinery.
 * createFromParcel validates the object header to learn where this object's data ends. It then
 * reads tagged fields in whatever order they appear until that end and builds the result from the
 * collected values. newArray supplies typed zzao arrays.
 */
package analytics.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import com.google.android.gms.measurement.internal.zzan;
import com.google.android.gms.measurement.internal.zzao;

public final class EventParamsCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // validateObjectHeader returns the end offset of this object's payload, and the loop stops
        // there so any data after it is left for the caller.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        long timestamp = 0L;
        String name = null;
        zzan params = null;
        String origin = null;
        while(parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            // Fields are matched by id, not by position: 2 is the name, 3 the nested zzan
            // parameters, 4 the origin and 5 the timestamp. Any field absent from the parcel keeps
            // its null or 0 default.
            if(fieldId != 2) {
                if(fieldId != 3) {
                    if(fieldId != 4) {
                        if(fieldId != 5) {
                            // Unrecognised ids are skipped using the size in their header, so
                            // extra fields do not break parsing.
                            SafeParcelReader.skipUnknownField(parcel, header);
                        }
                        else {
                            timestamp = SafeParcelReader.readLong(parcel, header);
                        }
                    }
                    else {
                        origin = SafeParcelReader.createString(parcel, header);
                    }
                }
                else {
                    params = SafeParcelReader.createParcelable(parcel, header, zzan.CREATOR);
                }
            }
            else {
                name = SafeParcelReader.createString(parcel, header);
            }
        }

        // Throws if the read position did not land exactly on end, which catches a payload whose
        // field sizes disagree with its header.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new zzao(name, params, origin, timestamp);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzao[size];
    }
}
