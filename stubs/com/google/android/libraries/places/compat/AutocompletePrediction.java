package com.google.android.libraries.places.compat;

import android.text.style.CharacterStyle;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the places "compat" autocomplete library (not served): one suggested place.
 */
public class AutocompletePrediction {
    private final String placeId;
    private final String fullText;

    public AutocompletePrediction(String placeId, String fullText) {
        this.placeId = placeId;
        this.fullText = fullText;
    }

    public String getPlaceId() {
        return placeId;
    }

    public CharSequence getFullText(CharacterStyle matchStyle) {
        return fullText;
    }

    public List<Integer> getPlaceTypes() {
        return Collections.emptyList();
    }
}
