/*
 * Describes when a permit is valid, as a validity type plus up to two bounds, and builds one from
 * a blocked span "from" to "till" in getValidityForBlockTimes. A span with from greater than till
 * wraps past the ends of the range, so the bounds are swapped and every outcome is inverted.
 * Equality compares the type and the bound array element by element, and toString prints the type
 * and each bound.
 */
package com.cyridor.driver.data.permit;

import java.util.Arrays;

public class PermitValidity {

    public enum ValidityType {
        ALWAYS,
        NEVER,
        BEFORE,
        AFTER,
        BETWEEN,
        OUTSIDE
    }

    public ValidityType type;
    /**
     * Holds no bound for ALWAYS and NEVER, one for BEFORE and AFTER, and two, low then high, for
     * BETWEEN and OUTSIDE, as built in getValidityForBlockTimes.
     */
    public int[] validityTimes;

    public PermitValidity(ValidityType type, int... validityTimes) {
        this.type = type;
        this.validityTimes = validityTimes;
    }

    public static PermitValidity getValidityForBlockTimes(int from, int till) {
        // Example: from=10, till=5 sets this flag, swaps to from=5, till=10, and returns
        // BETWEEN(5, 10); from=5, till=10 gives OUTSIDE(5, 10) instead.
        boolean validBetween = from > till;
        /* swap valid after/before depending on valid between */
        if (validBetween) {
            int tmp = from;
            from = till;
            till = tmp;
        }

        // A start at or below zero and an end at Integer.MAX_VALUE count as open ends, so from=0,
        // till=100 gives AFTER(100) and from=0, till=MAX_VALUE gives NEVER.
        boolean fromZero = from <= 0;
        boolean tillInf = till == Integer.MAX_VALUE;

        /* both values are equal */
        if (from == till) {
            return new PermitValidity(validBetween ? ValidityType.NEVER : ValidityType.ALWAYS);
        }
        /* starting at or before 0 and ending at max int */
        else if (fromZero && tillInf) {
            return new PermitValidity(validBetween ? ValidityType.ALWAYS : ValidityType.NEVER);
        }
        else if (fromZero && !tillInf) {
            return new PermitValidity(validBetween ? ValidityType.BEFORE : ValidityType.AFTER, till);
        }
        else if (!fromZero && tillInf) {
            return new PermitValidity(validBetween ? ValidityType.AFTER : ValidityType.BEFORE, from);
        }
        else if (!fromZero && !tillInf) {
            return new PermitValidity(validBetween ? ValidityType.BETWEEN : ValidityType.OUTSIDE, from, till);
        }
        else {
            // This should never happen.
            throw new IllegalStateException("This should never happen.");
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof PermitValidity) {
            PermitValidity validity = (PermitValidity)o;
            if (validity.type.equals(type) && Arrays.equals(validity.validityTimes, validityTimes)) {
                return true;
            }
        }
        return super.equals(o);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[" + super.toString() + "]");
        builder.append(" " + (type != null ? type.name() : "") + " [");
        if (validityTimes != null) {
            for (int time : validityTimes) {
                builder.append(" " + Integer.toString(time));
            }
            builder.append(" ]");
        }
        else {
            builder.append("null]");
        }
        return builder.toString();
    }

    @Override
    public int hashCode() {
        // Every instance returns the same hash, so objects that equals treats as equal also have
        // equal hashes.
        return 42;
    }
}
