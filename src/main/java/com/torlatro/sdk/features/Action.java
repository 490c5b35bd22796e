/*
 * Defines a parcelable request that is routed by feature id and can validate itself.
 */
package com.torlatro.sdk.features;

import android.os.Parcelable;

import kotlin.Unit;

public interface Action extends Parcelable {
    String getFeatureId();

    /**
     * Callers treat a returned Result.Failure as invalid. The default returns Unit, which always
     * passes validation.
     */
    default Object validate_d1pmJ48() {
        return DefaultImpls.validate_d1pmJ48(this);
    }

    public static final class DefaultImpls {
        public static Object validate_d1pmJ48(Action $this) {
            return Unit.INSTANCE;
        }
    }
}
