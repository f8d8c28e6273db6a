/*
 * Reads TelemetryData from a safe-parcel. Field id 1 is an int, and id 2 is a typed list of
 * MethodInvocation objects built with that class's CREATOR. Any other id is skipped until the
 * object's end offset.
 */
package play.services.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.MethodInvocation;
import com.google.android.gms.common.internal.TelemetryData;

import java.util.ArrayList;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class TelemetryDataCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Absent fields leave 0 and a null list, not an empty one.
        int i = 0;
        ArrayList methodInvocations = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId == 1) {
                i = SafeParcelReader.readInt(parcel, header);
            } else if (fieldId != 2) {
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                methodInvocations = SafeParcelReader.createTypedList(parcel, header, MethodInvocation.CREATOR);
            }
        }
        // Fails the parse unless reading stopped exactly at the end offset from the header.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new TelemetryData(i, methodInvocations);
    }

    @Override
    public final Object[] newArray(int i) {
        return new TelemetryData[i];
    }
}
