/*
 * ensureOrdered forwards its v1_2 argument to s0_2.f with the fixed arguments false, 1 and null,
 * and returns that result unchanged.
 */
package comparison;

import do_.s0_2;
import do_.v1_2;

public final class SortUtilsKt {
    
    public final static v1_2 ensureOrdered(final v1_2 type) {
        return ensureOrderedInternal(type);
    }
    
    private static v1_2 ensureOrderedInternal(final v1_2 type) {
        return s0_2.f(type, false, 1, null);
    }
}
