package com.google.android.libraries.places.compat;

/**
 * Stand-in for the places "compat" autocomplete library's filter (the library is not served):
 * restricts predictions to a type of place; TYPE_FILTER_NONE lets every place through.
 */
public class AutocompleteFilter {
    public static final int TYPE_FILTER_NONE = 0;

    private final int typeFilter;

    public AutocompleteFilter(int typeFilter) {
        this.typeFilter = typeFilter;
    }

    public int getTypeFilter() {
        return typeFilter;
    }
}
