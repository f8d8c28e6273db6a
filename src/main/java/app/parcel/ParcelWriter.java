/*
 * Serializes fields into an Android Parcel using a tagged layout. Each field starts with an int
 * whose low 16 bits hold the caller's field id and whose high 16 bits hold the payload size.
 * Fixed-size values write their size, 4 or 8, directly. Variable-length values use the 0xffff
 * marker followed by a length int, which starts as a placeholder and is patched once the payload
 * is written. A whole object is framed the same way: the position returned by beginObjectHeader
 * must be passed to finishObjectHeader after all its fields. In the nullable writers, a null value
 * is omitted unless isRequired, in which case only a size-0 header is written.
 */
package app.parcel;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public abstract class ParcelWriter {
    // The object header uses the fixed id 20293
    public static int beginObjectHeader(Parcel parcel) {
        // Returns the position just past the length placeholder; pass it to finishObjectHeader
        // once every field is written, or the object's length stays 0.
        return beginVariableHeader(parcel, 20293);
    }

    public static void finishObjectHeader(Parcel parcel, int startPos) {
        finishVariableHeader(parcel, startPos);
    }

    /**
     * A boolean takes a full 4-byte int, 1 for true and 0 for false, so its header size is 4.
     */
    public static void writeBoolean(Parcel parcel, int parcelableId, boolean value) {
        writeHeader(parcel, parcelableId, 4);
        parcel.writeInt(value ? 1 : 0);
    }

    /**
     * Keeps an absent Boolean distinct from false: null with isRequired writes only a size-0
     * header, null without it writes nothing, and a non-null value is encoded like writeBoolean.
     */
    public static void writeBooleanObject(Parcel parcel, int parcelableId, Boolean value, boolean isRequired) {
        if (value == null) {
            if (isRequired) {
                writeHeader(parcel, parcelableId, 0);
            }
            return;
        }
        writeHeader(parcel, parcelableId, 4);
        parcel.writeInt(value.booleanValue() ? 1 : 0);
    }

    public static void writeBundle(Parcel parcel, int parcelableId, Bundle value, boolean isRequired) {
        if (value == null) {
            if (isRequired) {
                writeHeader(parcel, parcelableId, 0);
                return;
            }
            return;
        }
        // The Bundle's encoded size is not known beforehand, so it is framed with a variable
        // header and measured after writing.
        int startPos = beginVariableHeader(parcel, parcelableId);
        parcel.writeBundle(value);
        finishVariableHeader(parcel, startPos);
    }

    public static void writeDouble(Parcel parcel, int parcelableId, double value) {
        writeHeader(parcel, parcelableId, 8);
        parcel.writeDouble(value);
    }

    public static void writeDoubleObject(Parcel parcel, int parcelableId, Double value, boolean isRequired) {
        if (value == null) {
            if (isRequired) {
                writeHeader(parcel, parcelableId, 0);
            }
            return;
        }
        writeHeader(parcel, parcelableId, 8);
        parcel.writeDouble(value.doubleValue());
    }

    public static void writeFloat(Parcel parcel, int parcelableId, float value) {
        writeHeader(parcel, parcelableId, 4);
        parcel.writeFloat(value);
    }

    public static void writeFloatObject(Parcel parcel, int parcelableId, Float value, boolean isRequired) {
        if (value == null) {
            if (isRequired) {
                writeHeader(parcel, parcelableId, 0);
            }
            return;
        }
        writeHeader(parcel, parcelableId, 4);
        parcel.writeFloat(value.floatValue());
    }

    public static void writeIBinder(Parcel parcel, int parcelableId, IBinder value, boolean isRequired) {
        if (value == null) {
            if (isRequired) {
                writeHeader(parcel, parcelableId, 0);
                return;
            }
            return;
        }
        int startPos = beginVariableHeader(parcel, parcelableId);
        parcel.writeStrongBinder(value);
        finishVariableHeader(parcel, startPos);
    }

    public static void writeInt(Parcel parcel, int parcelableId, int value) {
        writeHeader(parcel, parcelableId, 4);
        parcel.writeInt(value);
    }

    public static void writeIntArray(Parcel parcel, int parcelableId, int[] value, boolean isRequired) {
        if (value == null) {
            if (isRequired) {
                writeHeader(parcel, parcelableId, 0);
                return;
            }
            return;
        }
        int startPos = beginVariableHeader(parcel, parcelableId);
        parcel.writeIntArray(value);
        finishVariableHeader(parcel, startPos);
    }

    public static void writeLong(Parcel parcel, int parcelableId, long value) {
        writeHeader(parcel, parcelableId, 8);
        parcel.writeLong(value);
    }

    public static void writeLongObject(Parcel parcel, int parcelableId, Long value, boolean isRequired) {
        if (value == null) {
            if (isRequired) {
                writeHeader(parcel, parcelableId, 0);
            }
            return;
        }
        writeHeader(parcel, parcelableId, 8);
        parcel.writeLong(value.longValue());
    }

    public static void writeParcel(Parcel parcel, int parcelableId, Parcel value, boolean isRequired) {
        if (value == null) {
            if (isRequired) {
                writeHeader(parcel, parcelableId, 0);
                return;
            }
            return;
        }
        int startPos = beginVariableHeader(parcel, parcelableId);
        // Copies the whole data range of value, from offset 0 to its dataSize, into this parcel
        // rather than nesting it as a Parcelable.
        parcel.appendFrom(value, 0, value.dataSize());
        finishVariableHeader(parcel, startPos);
    }

    public static void writeParcelable(Parcel parcel, int parcelableId, Parcelable value, int flags, boolean isRequired) {
        if (value == null) {
            if (isRequired) {
                writeHeader(parcel, parcelableId, 0);
                return;
            }
            return;
        }
        int startPos = beginVariableHeader(parcel, parcelableId);
        // The Parcelable writes itself directly inside the variable header with the given flags;
        // no count or type name is added around it.
        value.writeToParcel(parcel, flags);
        finishVariableHeader(parcel, startPos);
    }

    public static void writeShort(Parcel parcel, int parcelableId, short value) {
        // A short is widened to a 4-byte int, so its header size is 4, not 2.
        writeHeader(parcel, parcelableId, 4);
        parcel.writeInt(value);
    }

    public static void writeString(Parcel parcel, int parcelableId, String value, boolean isRequired) {
        if (value == null) {
            if (isRequired) {
                writeHeader(parcel, parcelableId, 0);
                return;
            }
            return;
        }
        int startPos = beginVariableHeader(parcel, parcelableId);
        parcel.writeString(value);
        finishVariableHeader(parcel, startPos);
    }

    public static void writeStringArray(Parcel parcel, int parcelableId, String[] value, boolean isRequired) {
        if (value == null) {
            if (isRequired) {
                writeHeader(parcel, parcelableId, 0);
                return;
            }
            return;
        }
        int startPos = beginVariableHeader(parcel, parcelableId);
        parcel.writeStringArray(value);
        finishVariableHeader(parcel, startPos);
    }

    public static void writeStringList(Parcel parcel, int parcelableId, List<String> value, boolean isRequired) {
        if (value == null) {
            if (isRequired) {
                writeHeader(parcel, parcelableId, 0);
                return;
            }
            return;
        }
        int startPos = beginVariableHeader(parcel, parcelableId);
        parcel.writeStringList(value);
        finishVariableHeader(parcel, startPos);
    }

    public static void writeParcelableArray(Parcel parcel, int parcelableId, Parcelable[] value, int flags, boolean isRequired) {
        if (value == null) {
            if (isRequired) {
                writeHeader(parcel, parcelableId, 0);
                return;
            }
            return;
        }
        int startPos = beginVariableHeader(parcel, parcelableId);
        // Layout is the element count, then per element either 0 for null or a length-prefixed
        // body from writeParcelableInternal; e.g. [a, null] gives 2, then a's length and bytes,
        // then 0.
        int N = value.length;
        parcel.writeInt(N);
        for (int i = 0; i < N; i++) {
            Parcelable t = value[i];
            if (t == null) {
                parcel.writeInt(0);
            } else {
                writeParcelableInternal(parcel, t, flags);
            }
        }
        finishVariableHeader(parcel, startPos);
    }

    public static <T extends Parcelable> void writeParcelableList(Parcel parcel, int parcelableId, List<T> value, boolean isRequired) {
        if (value == null) {
            if (isRequired) {
                writeHeader(parcel, parcelableId, 0);
                return;
            }
            return;
        }
        int startPos = beginVariableHeader(parcel, parcelableId);
        int N = value.size();
        parcel.writeInt(N);
        for (int i = 0; i < N; i++) {
            T t = value.get(i);
            if (t == null) {
                parcel.writeInt(0);
            } else {
                // Unlike writeParcelableArray, list elements are always written with flags 0.
                writeParcelableInternal(parcel, t, 0);
            }
        }
        finishVariableHeader(parcel, startPos);
    }

    // Writes the id with a 0xffff size marker and a placeholder length that finishVariableHeader fills in
    private static int beginVariableHeader(Parcel parcel, int parcelableId) {
        parcel.writeInt(parcelableId | 0xffff0000);
        parcel.writeInt(0);
        // The returned position is just past the placeholder, which finishVariableHeader relies on
        // by stepping back 4 bytes to patch it.
        return parcel.dataPosition();
    }

    private static void finishVariableHeader(Parcel parcel, int startPos) {
        // Worked example: the header at 0 and the placeholder at 4 give startPos 8. A 12-byte
        // payload ends at 20, so the code seeks to 4, writes 12, and returns to 20 so later writes
        // append after the payload.
        int endPos = parcel.dataPosition();
        parcel.setDataPosition(startPos - 4);
        parcel.writeInt(endPos - startPos);
        parcel.setDataPosition(endPos);
    }

    // Packs the field id into the low 16 bits and the fixed size into the high 16 bits
    private static void writeHeader(Parcel parcel, int parcelableId, int size) {
        // parcelableId must fit in the low 16 bits or it overlaps the size bits; e.g. id 3 with
        // size 8 gives 0x00080003.
        parcel.writeInt(parcelableId | (size << 16));
    }

    private static void writeParcelableInternal(Parcel parcel, Parcelable value, int flags) {
        // Length-prefixes one non-null element. The 1 is a placeholder, overwritten with the byte
        // count from valuePos to endPos; e.g. a 16-byte body leaves 16. The position then returns
        // to the end so writing continues after the body.
        int startPos = parcel.dataPosition();
        parcel.writeInt(1);
        int valuePos = parcel.dataPosition();
        value.writeToParcel(parcel, flags);
        int endPos = parcel.dataPosition();
        parcel.setDataPosition(startPos);
        parcel.writeInt(endPos - valuePos);
        parcel.setDataPosition(endPos);
    }
}
