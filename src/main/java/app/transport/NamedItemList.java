/*
 * Holds a name and a list and writes them into an Android Parcel as SafeParcel fields; CREATOR is
 * the Parcelable hook Android uses to build instances when reading.
 */
package app.transport;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.List;

public final class NamedItemList extends AbstractSafeParcelable {

    public static final Parcelable.Creator<NamedItemList> CREATOR = new NamedItemListCreator();
    private final String name;
    private final List items;

    public NamedItemList(String name, List items) {
        this.name = name;
        this.items = items;
    }

    public final String getName() {
        return this.name;
    }

    public final List getItems() {
        return this.items;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // Fields are written between beginObjectHeader and finishObjectHeader, which takes the
        // position beginObjectHeader returned.
        // Ids 1 (name) and 2 (items) must stay stable.
        int headerPosition = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 1, name, false);
        // With false as the last argument, a null name or list is left out of the parcel instead
        // of being written as null.
        SafeParcelWriter.writeList(parcel, 2, items, false);
        SafeParcelWriter.finishObjectHeader(parcel, headerPosition);
    }
}
