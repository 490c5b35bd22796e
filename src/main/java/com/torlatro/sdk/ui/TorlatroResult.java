/*
 * Defines the result an SDK activity returns, which is one of three kinds: cancelled, completed or
 * failed. The cancelled kind is a parcelable singleton, and the completed and failed kinds are
 * left for features to implement.
 */
package com.torlatro.sdk.ui;

import android.os.Parcel;
import android.os.Parcelable;

public interface TorlatroResult extends Parcelable {

    public interface Cancelled extends TorlatroResult {
        /**
         * Lets callers compare against TorlatroResult.Cancelled.CANCELLED instead of the nested
         * Companion.
         */
        Companion CANCELLED = Companion.INSTANCE;

        public static final class Companion implements Cancelled {
            static final Companion INSTANCE = new Companion();
            public static final Parcelable.Creator<Companion> CREATOR = new CancelledCompanionCreator();

            public static final class CancelledCompanionCreator implements Parcelable.Creator<Companion> {
                @Override
                public final Companion createFromParcel(Parcel parcel) {
                    // The marker int is read and discarded so the parcel stays aligned, and the
                    // shared singleton is returned, which keeps identity comparison valid after
                    // unparcelling.
                    parcel.readInt();
                    return Companion.INSTANCE;
                }

                @Override
                public final Companion[] newArray(int size) {
                    return new Companion[size];
                }
            }

            private Companion() {
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel parcel, int flags) {
                parcel.writeInt(1);
            }
        }
    }

    /**
     * The type parameter names the parcelable payload that a completed result carries.
     */
    public interface Completed<T extends Parcelable> extends TorlatroResult {
    }

    public interface Failed extends TorlatroResult {
    }
}
