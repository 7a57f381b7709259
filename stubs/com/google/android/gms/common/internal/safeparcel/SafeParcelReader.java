/*
 * Stand-in for Play Services' SafeParcelReader, which no registry here serves: reads what
 * SafeParcelWriter wrote.
 */
package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcel;

import java.util.List;

public final class SafeParcelReader {

    private SafeParcelReader() {
    }

    /** Returns the position where the object ends. */
    public static int validateObjectHeader(Parcel parcel) {
        if (parcel.readInt() != SafeParcelWriter.OBJECT_HEADER) {
            throw new IllegalArgumentException("Expected object header");
        }
        int size = parcel.readInt();
        return parcel.dataPosition() + size;
    }

    /** Returns the next field's id; its size and value follow. */
    public static int readHeader(Parcel parcel) {
        return parcel.readInt();
    }

    public static String createString(Parcel parcel) {
        parcel.readInt();
        return parcel.readString();
    }

    public static void readList(Parcel parcel, List list, ClassLoader loader) {
        parcel.readInt();
        parcel.readList(list, loader);
    }

    public static void skipUnknownField(Parcel parcel) {
        int size = parcel.readInt();
        parcel.setDataPosition(parcel.dataPosition() + size);
    }
}
