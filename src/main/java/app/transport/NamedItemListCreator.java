/*
 * Rebuilds a NamedItemList from a SafeParcelable parcel by walking field headers up to the
 * object's end position and keeping the name and items it finds.
 */
package app.transport;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads back what NamedItemList.writeToParcel wrote: the name under id 1, the items under id 2.
 */
final class NamedItemListCreator implements Parcelable.Creator<NamedItemList> {

    @Override
    public final NamedItemList createFromParcel(Parcel parcel) {
        // Gives the offset just past this object, which bounds the loop below.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // A field that is absent from the parcel leaves name null and items empty.
        String name = null;
        List items = new ArrayList();
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    name = SafeParcelReader.createString(parcel, header);
                    break;
                case 2:
                    SafeParcelReader.readList(parcel, header, items, NamedItemList.class.getClassLoader());
                    break;
                default:
                    // Unknown field ids are skipped by their recorded size, so extra fields from
                    // another writer do not break reading.
                    SafeParcelReader.skipUnknownField(parcel, header);
            }
        }
        // Moves to the object's end wherever the last field read stopped, so the next read of the
        // parcel starts right after this object.
        parcel.setDataPosition(end);
        return new NamedItemList(name, items);
    }

    @Override
    public final NamedItemList[] newArray(int size) {
        return new NamedItemList[size];
    }
}
