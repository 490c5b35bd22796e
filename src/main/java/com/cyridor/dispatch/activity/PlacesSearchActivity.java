/*
 * Lets the user type an address, runs place autocomplete searches after a debounce delay and
 * returns the chosen place to the caller as JSON. Each keystroke may schedule a SearchTask on
 * searchHandler; the task issues one search with a fresh id, and deliveries are accepted only when
 * their id matches the active search. The results list is guarded by synchronizing on itself and
 * is shared between the task and the delivery callback. A selected prediction is returned at once
 * if it already carries a location; otherwise a lookup resolves coordinates first while a progress
 * dialog is shown. The autocomplete client is connected in onResume and disconnected in onDestroy.
 */
package com.cyridor.dispatch.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import app.adapters.PlaceSearchAdapter;
import app.places.PlacesAutocompleteClient;

import autocomplete.PlaceAutocomplete;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.app.context.DriverAppActivity;
import com.cyridor.driver.app.geo.maps.data.MapsServiceResponse;
import com.cyridor.driver.app.geo.maps.data.MapsServiceResult;
import com.cyridor.geo.data.MapsProxyMeta;

import geocode.GeocodedAddress;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.Locale;

import maps.MapsCallback;

public class PlacesSearchActivity extends DriverAppActivity implements TextWatcher {
    /**
     * Near-world bounds, capped at ±85 degrees latitude, used when no device location is known.
     */
    private static final LatLngBounds worldBounds =
            new LatLngBounds(new LatLng(-85.0, -180.0), new LatLng(85.0, 180.0));
    /**
     * Nearby ids count down from -1 (-2, -3, …) and global ids count up (0, 1, …), so the two
     * never collide; both are static and shared by every instance of this activity.
     */
    private static int nearbySearchId = -1;
    private static int globalSearchId = -1;
    private LatLngBounds nearbyBounds = null;
    private PlaceSearchAdapter resultsAdapter;

    private EditText searchInput;
    private ListView resultsList;
    private ImageButton clearButton;

    private PlaceAutocomplete placesSearcher;

    private Button cancelButton;
    private ProgressDialog progressDialog;

    /**
     * Searches issued by the current task that have not yet delivered; the adapter is updated when
     * this reaches 0.
     */
    private int pendingSearches = 0;
    /**
     * Id of the most recently issued search. Deliveries with any other id are ignored.
     */
    private int activeSearchId = -1;
    private Handler searchHandler = new Handler();
    private Handler resultHandler = new Handler();
    PlaceAutocomplete.PlacesService searchClient = null;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_places_search);

        searchInput = (EditText) this.findViewById(R.id.act_address_search_auto_tv);
        searchInput.addTextChangedListener(this);

        clearButton = (ImageButton) this.findViewById(R.id.act_address_search_btn_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                searchInput.setText("");
            }
        });

        resultsAdapter = new PlaceSearchAdapter(this);

        resultsList = (ListView) this.findViewById(R.id.act_address_search_listview);
        resultsList.setAdapter(resultsAdapter);
        resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int pos, final long id) {
                // Each list row carries its prediction as the view tag.
                PlaceAutocomplete.Prediction prediction = (PlaceAutocomplete.Prediction) view.getTag();

                // A prediction that already has a place is returned without a network lookup.
                if(prediction.place != null) {
                    final GeocodedAddress address = new GeocodedAddress();

                    address.text = prediction.fullText.toString();
                    address.coords = prediction.place.location.toFixCoords();

                    returnResult(address);
                } else {
                    // Without a location, the full text is kept for display and the primary text
                    // is passed as the lookup key.
                    selectPlace(prediction.fullText.toString(), prediction.primaryText.toString());
                }
            }
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.Finding_address));

        cancelButton = (Button) this.findViewById(R.id.act_addres_search_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        initSearcher();
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void selectPlace(final String fullText, final String placeId) {

        progressDialog.show();

        // The request is tagged with a label and the current session id.
        MapsProxyMeta mapsProxyMeta = DriverApp.getMapsProxyMeta("places-search-select", DriverApp.getInstance().getSessionManager().getSession().id);

        DriverApp.getSharedState().requestTileIndex(placeId, mapsProxyMeta, new MapsCallback() {
            @Override
            public void onResult(MapsServiceResponse response) {
                final GeocodedAddress address;

                // Only the first result is used; an empty response just closes the progress dialog
                // and leaves the screen open.
                if(response.results.size() > 0) {
                    MapsServiceResult result = response.results.get(0);
                    address = new GeocodedAddress();
                    address.text = fullText;
                    address.coords = result.location.toFixCoords();
                } else {
                    address = null;
                }

                // UI work is posted to resultHandler, which was created with the activity and so
                // runs on its thread.
                resultHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgress();
                        if(address != null) {
                            returnResult(address);
                        }
                    }
                });
            }

            @Override
            public void onError(int errorCode, int statusCode, final String body) {
                dismissProgress();
                Log.d("TEST", String.format((Locale) null, "Failed to geocode places search place id: %d, %d, %s", errorCode, statusCode, body));
            }
        });
    }

    private void initSearcher() {
        PlacesAutocompleteClient client = new PlacesAutocompleteClient(this);
        searchClient = client;
        placesSearcher = new PlaceAutocomplete(client, new PlaceAutocomplete.ResultListener() {
            @Override
            public void deliver(ArrayList<PlaceAutocomplete.Prediction> predictions, int id) {
                synchronized (results) {
                    // Late deliveries from superseded searches are dropped here.
                    if (id != activeSearchId) {
                        return;
                    }

                    // Nearby predictions are inserted at the front and global ones appended;
                    // predictions already in results are skipped.
                    if (id == nearbySearchId) {
                        for (PlaceAutocomplete.Prediction p : predictions) {
                            if (!results.contains(p)) {
                                results.add(0, p);
                            }
                        }
                    }

                    if (id == globalSearchId) {
                        for (PlaceAutocomplete.Prediction p : predictions) {
                            if (!results.contains(p)) {
                                results.add(p);
                            }
                        }
                    }

                    --pendingSearches;

                    if(pendingSearches == 0) {
                        resultsAdapter.setPlaces(predictions);
                    }
                }
            }
        });
    }

    private void returnResult(GeocodedAddress address) {
        try {
            Intent result = new Intent();
            // The caller reads the address from the "address_json" extra; if serializing fails, no
            // result is set and the screen stays open.
            result.putExtra("address_json", address.toJson().toString());
            setResult(RESULT_OK, result);
            finish();
        } catch (json.JsonException je) {
            je.printStackTrace();
        }
    }

    protected void onDestroy() {
        super.onDestroy();

        searchClient.disconnect();
    }

    protected void onResume() {
        super.onResume();

        // Reconnects on every resume; onTextChanged only schedules searches while the client is
        // connected.
        searchClient.connect();
    }

    private SearchTask pendingSearch = null;

    ArrayList<PlaceAutocomplete.Prediction> results = new ArrayList<PlaceAutocomplete.Prediction>();

    public class SearchTask implements Runnable {
        private String query;

        public SearchTask(final String query) {
            this.query = query;
        }

        @Override
        public void run() {
            // Holds the same lock as deliver, so clearing results and issuing a new id cannot
            // interleave with an incoming delivery.
            synchronized (results) {
                updateNearbyBounds();
                if (query != null && query.length() > 0) {
                    results.clear();

                    if (placesSearcher instanceof PlaceAutocomplete) {
                        pendingSearches = 0;
                        // Only one search runs per task: nearby when a location has ever been
                        // seen, otherwise world-wide. A previously computed nearbyBounds is kept
                        // even if the location is now unavailable.
                        if (nearbyBounds != null) {
                            ++pendingSearches;
                            activeSearchId = --nearbySearchId;
                            placesSearcher.search(query, nearbyBounds, null, activeSearchId);
                        } else {
                            ++pendingSearches;
                            activeSearchId = ++globalSearchId;
                            placesSearcher.search(query, worldBounds, null, activeSearchId);
                        }
                    }
                }
            }
        }
    }

    private void scheduleSearch(final String query, long delay) {
        // Debounce: any task still waiting is dropped, so only the last query typed within the
        // delay runs.
        searchHandler.removeCallbacks(pendingSearch);

        pendingSearch = new SearchTask(query);

        searchHandler.postDelayed(pendingSearch, delay);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (searchInput.getText().length() > 0) {
            clearButton.setVisibility(View.VISIBLE);
        } else {
            resultsAdapter.clear();

            // Clearing the field cancels the queued search and forgets it, so retyping the same
            // text can search again.
            searchHandler.removeCallbacks(pendingSearch);
            pendingSearch = null;

            clearButton.setVisibility(View.INVISIBLE);
        }

        String text = searchInput.getText().toString().trim();

        if(text.contains("\n")) {
            // strip newlines from the input
            searchInput.setText(text.replace("\n", ""));
            return;
        }

        // only non-digit characters count towards the search threshold
        int count_a = text.replaceAll("\\d", "").trim().length();

        if (count_a < 4) {
            return;
        }

        // Typing that ends in the same text as the last scheduled task, even one that has already
        // run, does not search again.
        if (pendingSearch != null && pendingSearch.query != null) {
            if (pendingSearch.query.compareTo(text) == 0) {
                return;
            }
        }

        long delay = 1000;

        // A counted length that is a multiple of 3 searches after 300 ms, anything else after 1000
        // ms; for example, 6 characters waits 300 ms and 7 waits 1000 ms.
        if(count_a % 3 ==0) {
            delay = 300;
        }

        if (count_a >= 4 && searchClient.isConnected()) {
            scheduleSearch(text, delay);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    private void updateNearbyBounds() {
        Location nearby = DriverApp.getInstance().getLocationTracker().getLastLocation();

        if (nearby != null) {
            // Searches near the device cover a square about 200 km wide centred on the last known
            // location.
            this.nearbyBounds = boundsAround(new LatLng(nearby.getLatitude(), nearby.getLongitude()), 100000);
        }
    }

    public LatLngBounds boundsAround(LatLng center, double distanceInMeters) {
        // The corner distance is the half-width times √2, and headings 225° and 45° give the
        // south-west and north-east corners of a square whose half-width is distanceInMeters.
        double d = distanceInMeters * Math.sqrt(2);
        LatLng southWest = SphericalUtil.computeOffset(center, d, 225);
        LatLng northEast = SphericalUtil.computeOffset(center, d, 45);
        return new LatLngBounds(southWest, northEast);
    }
}
