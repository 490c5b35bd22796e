/*
 * Holds groups of integer, integer and long triples, and returns the same list reference it was
 * given without copying it.
 */
package app.cardpayment;

import java.util.List;

import kotlin.Triple;

public final class CardRecordGroups {
    private final List<List<Triple<Integer, Integer, Long>>> groups;

    public CardRecordGroups(List<? extends List<Triple<Integer, Integer, Long>>> groups) {
        // An unchecked cast widens the wildcard list type; no element is checked.
        this.groups = (List<List<Triple<Integer, Integer, Long>>>) (List) groups;
    }

    public final List<List<Triple<Integer, Integer, Long>>> getGroups() {
        return this.groups;
    }
}
