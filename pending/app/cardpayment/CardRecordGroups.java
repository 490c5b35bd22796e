package app.cardpayment;

import java.util.List;

import jl.x_2;

public final class CardRecordGroups {
    private final List<List<x_2<Integer, Integer, Long>>> groups;

    /**
     * The list is stored, not copied. The cast only drops the wildcard, so later changes by the
     * caller show here.
     */
    public CardRecordGroups(List<? extends List<x_2<Integer, Integer, Long>>> groups) {
        this.groups = (List<List<x_2<Integer, Integer, Long>>>) (List) groups;
    }

    public final List<List<x_2<Integer, Integer, Long>>> getGroups() {
        return this.groups;
    }
}
