package app.transport;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public final class NamedItemList extends t2.a_2 {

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
        String name = this.name;
        // Fields are written between t2.c_2.a and t2.c_2.b, which takes the position a returned.
        // Ids 1 (name) and 2 (items) must stay stable.
        int headerPosition = t2.c_2.a(parcel);
        t2.c_2.l(parcel, 1, name, false);
        t2.c_2.o(parcel, 2, items, false);
        t2.c_2.b(parcel, headerPosition);
    }
}
