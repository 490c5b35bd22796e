package com.google.android.libraries.places.compat;

import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.app.geo.maps.data.MapsServiceResponse;
import com.cyridor.driver.app.geo.maps.data.MapsServiceResult;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;

import app.mapsapi.MapsLoader;
import maps.MapsCallback;

/**
 * Stand-in for the places "compat" autocomplete library (not served): suggestions for a text come
 * from the app's maps proxy (its text query), each result a prediction with its place id and address.
 */
public class GeoDataClient {
    public Task<AutocompletePredictionBufferResponse> getAutocompletePredictions(String query, LatLngBounds bounds, AutocompleteFilter filter) {
        TaskCompletionSource<AutocompletePredictionBufferResponse> result = new TaskCompletionSource<>();
        MapsLoader maps = DriverApp.getSharedState();
        if (maps == null) {
            result.setException(new IllegalStateException("no maps proxy in this session"));
            return result.getTask();
        }
        maps.requestTileIndex(query, DriverApp.getMapsProxyMeta("places", 0), new MapsCallback() {
            @Override
            public void onResult(MapsServiceResponse response) {
                ArrayList<AutocompletePrediction> predictions = new ArrayList<>();
                for (MapsServiceResult place : response.results) {
                    predictions.add(new AutocompletePrediction(place.place_id, place.formatted_address));
                }
                result.setResult(new AutocompletePredictionBufferResponse(predictions));
            }

            @Override
            public void onError(int errorCode, int statusCode, String body) {
                result.setException(new IllegalStateException("places lookup failed: " + statusCode));
            }
        });
        return result.getTask();
    }
}
