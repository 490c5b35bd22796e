/*
 * Parcelable base for failure reasons, with a singleton Unknown variant.
 */
package com.torlatro.sdk.ui;

import android.os.Parcel;
import android.os.Parcelable;

public interface FailureReason extends Parcelable {

    public static final class Unknown implements FailureReason {
        public static final Unknown INSTANCE = new Unknown();
        public static final Parcelable.Creator<Unknown> CREATOR = new UnknownFailureReasonCreator();

        public static final class UnknownFailureReasonCreator implements Parcelable.Creator<Unknown> {
            @Override
            public final Unknown createFromParcel(Parcel parcel) {
                // The marker int written by writeToParcel is consumed here to keep the parcel
                // position aligned. The value itself is ignored, and the shared INSTANCE is
                // returned, so identity checks against Unknown.INSTANCE still hold after a round
                // trip.
                parcel.readInt();
                return Unknown.INSTANCE;
            }

            @Override
            public final Unknown[] newArray(int size) {
                return new Unknown[size];
            }
        }

        private Unknown() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            // The constant 1 carries no data and serves only as a placeholder that
            // createFromParcel reads back and discards.
            parcel.writeInt(1);
        }
    }
}
