/*
 * Reads a RootTelemetryConfiguration from a safe-parcel: field headers are read until the object's
 * end offset, and any id outside 1 to 5 is skipped. Ids 1 to 5 fill the version, the two telemetry
 * switches, the batch period in milliseconds and the batch size limit. Missing fields default to 0
 * or false, so an empty object matches the all-zero default in TelemetryConfigHolder.
 */
package play.services.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.RootTelemetryConfiguration;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class RootTelemetryConfigurationCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int version = 0;
        boolean methodInvocationTelemetryEnabled = false;
        boolean methodTimingTelemetryEnabled = false;
        int batchPeriodMillis = 0;
        int maxMethodInvocationsInBatch = 0;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId == 1) {
                version = SafeParcelReader.readInt(parcel, header);
            } else if (fieldId == 2) {
                methodInvocationTelemetryEnabled = SafeParcelReader.readBoolean(parcel, header);
            } else if (fieldId == 3) {
                methodTimingTelemetryEnabled = SafeParcelReader.readBoolean(parcel, header);
            } else if (fieldId == 4) {
                batchPeriodMillis = SafeParcelReader.readInt(parcel, header);
            } else if (fieldId != 5) {
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                maxMethodInvocationsInBatch = SafeParcelReader.readInt(parcel, header);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new RootTelemetryConfiguration(version, methodInvocationTelemetryEnabled, methodTimingTelemetryEnabled, batchPeriodMillis, maxMethodInvocationsInBatch);
    }

    @Override
    public final Object[] newArray(int i) {
        return new RootTelemetryConfiguration[i];
    }
}
