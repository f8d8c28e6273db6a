package play.services.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.RootTelemetryConfiguration;

import parcel.ParcelReader;

/**
 * Reads fields by id until the object's end offset; order on the wire does not matter.
 */
public final class RootTelemetryConfigurationCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.validateObjectHeader(parcel);
        int first = 0;
        boolean second = false;
        boolean third = false;
        int fourth = 0;
        int fifth = 0;
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            int fieldId = ParcelReader.getFieldId(header);
            if (fieldId == 1) {
                first = ParcelReader.readInt(parcel, header);
            } else if (fieldId == 2) {
                second = ParcelReader.readBoolean(parcel, header);
            } else if (fieldId == 3) {
                third = ParcelReader.readBoolean(parcel, header);
            } else if (fieldId == 4) {
                fourth = ParcelReader.readInt(parcel, header);
            } else if (fieldId != 5) {
                ParcelReader.skipUnknownField(parcel, header);
            } else {
                fifth = ParcelReader.readInt(parcel, header);
            }
        }
        // Throws if reading overran the declared object length.
        ParcelReader.ensureAtEnd(parcel, end);
        return new RootTelemetryConfiguration(first, second, third, fourth, fifth);
    }

    @Override
    public final Object[] newArray(int i) {
        return new RootTelemetryConfiguration[i];
    }
}
