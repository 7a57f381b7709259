/*
 * Stand-in for Play Services' AbstractSafeParcelable, which no registry here serves: a Parcelable
 * whose fields SafeParcelWriter writes.
 */
package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcelable;

public abstract class AbstractSafeParcelable implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }
}
