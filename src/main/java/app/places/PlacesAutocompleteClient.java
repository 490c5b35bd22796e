/*
 * Serves place autocomplete searches through the Play services Places compat API. The constructor
 * builds a GoogleApiClient that reports to this object, connect and disconnect drive that client,
 * and its callbacks keep the connected flag in step. findPlaces blocks its thread until
 * predictions arrive and converts them to PlaceAutocomplete.Prediction values. When no result can
 * be had it returns null instead of throwing.
 */
package app.places;

import android.content.Context;
import android.os.Bundle;

import autocomplete.PlaceAutocomplete;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.libraries.places.compat.AutocompletePrediction;
import com.google.android.libraries.places.compat.AutocompletePredictionBufferResponse;
import com.google.android.libraries.places.compat.Places;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlacesAutocompleteClient implements PlaceAutocomplete.PlacesService, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private GoogleApiClient apiClient;
    /**
     * Set by the connection callbacks and cleared by disconnect, and isConnected reports this flag. A failed connection
     * leaves it unchanged.
     */
    boolean connected = false;
    final Context context;

    public PlacesAutocompleteClient(Context context) {
        this.context = context;
        this.apiClient = new GoogleApiClient.Builder(context)
                .addApi(Places.GEO_DATA_API)
                .addApi(Places.PLACE_DETECTION_API)
                .addApi(com.google.android.gms.location.LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    @Override
    public List<PlaceAutocomplete.Prediction> findPlaces(PlaceAutocomplete.Query query) {

        // Checks the client's own state rather than the connected flag.
        if (!this.apiClient.isConnected()) {
            return null;
        }

        Task<AutocompletePredictionBufferResponse> pending = Places.getGeoDataClient(context).getAutocompletePredictions(query.query.toString(), query.bounds, query.filter);

        AutocompletePredictionBufferResponse response = null;
        try {
            // Blocks for up to 60 seconds; a timeout, a failed task, an interrupt or a call from
            // the main thread (which Tasks.await rejects) all end in null.
            response = Tasks.await(pending, 60, TimeUnit.SECONDS);
        } catch (Exception e) {
            return null;
        }

        if (pending.isSuccessful()) {

            // The prediction objects are backed by the response buffer, so each is copied into a
            // new Prediction before the buffer is released.
            Iterator<AutocompletePrediction> it = response.iterator();
            List<PlaceAutocomplete.Prediction> result = new ArrayList(response.getCount());

            while (it.hasNext()) {
                AutocompletePrediction prediction = it.next();
                PlaceAutocomplete.Prediction prediction1 = new PlaceAutocomplete.Prediction(
                        prediction.getPlaceId(),
                        prediction.getFullText(null),
                        prediction.getPlaceTypes());
                result.add(prediction1);
            }

            // Released only after every prediction has been copied out of the buffer.
            response.release();
            return result;

        } else {
            response.release();
            return null;
        }


    }

    @Override
    public void connect() {
        this.apiClient.connect();
    }

    @Override
    public void disconnect() {
        this.apiClient.disconnect();
        // Cleared directly so that isConnected reads false as soon as disconnect returns.
        connected = false;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void onConnectionSuspended(int i) {
        connected = false;
    }

    @Override
    public void onConnected(Bundle bundle) {
        connected = true;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }
}
