/*
 * Stand-in for Play Services' SafeParcelWriter, which no registry here serves. An object is a
 * header and its size, then each field as its id, its size and its value; SafeParcelReader reads
 * it back and skips the ids it does not know.
 */
package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcel;

import java.util.List;

public final class SafeParcelWriter {
    static final int OBJECT_HEADER = 0x4F45;

    private SafeParcelWriter() {
    }

    /** Returns the position that finishObjectHeader takes. */
    public static int beginObjectHeader(Parcel parcel) {
        return begin(parcel, OBJECT_HEADER);
    }

    public static void finishObjectHeader(Parcel parcel, int start) {
        int end = parcel.dataPosition();
        parcel.setDataPosition(start - 4);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }

    /** A null value is left out unless writeNull is set. */
    public static void writeString(Parcel parcel, int id, String value, boolean writeNull) {
        if (value != null || writeNull) {
            int start = begin(parcel, id);
            parcel.writeString(value);
            finishObjectHeader(parcel, start);
        }
    }

    /** A null list is left out unless writeNull is set. */
    public static void writeList(Parcel parcel, int id, List list, boolean writeNull) {
        if (list != null || writeNull) {
            int start = begin(parcel, id);
            parcel.writeList(list);
            finishObjectHeader(parcel, start);
        }
    }

    private static int begin(Parcel parcel, int id) {
        parcel.writeInt(id);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }
}
