/*
 * Implements LocationManager on top of Google Play services. A SettingsClient checks whether
 * device location settings allow a low-power request, and a FusedLocationProviderClient supplies
 * periodic updates and one-shot last-known lookups. Both paths store into mLatestLocation, which
 * the getters read synchronously, so a value from an asynchronous lookup only shows up on a later
 * call. requestLocationUpdates and stopLocationUpdates are paired through mIsUpdating and the
 * single callback created in the constructor.
 */
package com.fenvevo.merchant.location;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.IntentSender;
import android.location.Location;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.fenvevo.android.logging.Log;

import java.util.Objects;

import javax.inject.Inject;

@SuppressLint("MissingPermission")
public class GoogleLocationServicesManager implements LocationManager {
	/**
	 * Two minutes, in milliseconds, as passed to setInterval.
	 */
	private static final long LOCATION_SCAN_INTERVAL = 120000;

	private SettingsClient mSettingsClient;
	private FusedLocationProviderClient mFusedLocationProviderClient;
	private Location mLatestLocation;
	private LocationCallback mLocationCallback;
	private boolean mIsUpdating;

	@Inject
	public GoogleLocationServicesManager(SettingsClient settingsClient,
										 FusedLocationProviderClient fusedLocationProviderClient) {
		mSettingsClient = settingsClient;
		mFusedLocationProviderClient = fusedLocationProviderClient;
		// Created once here so removeLocationUpdates receives the same callback instance that
		// requestLocationUpdates registered.
		setLocationCallback();
	}

	/**
	 * Shared by the settings check and the update request, so both describe the same priority and
	 * interval.
	 */
	private LocationRequest buildRequest() {
		LocationRequest request = new LocationRequest();
		// low power priority
		request.setPriority(104);
		request.setInterval(LOCATION_SCAN_INTERVAL);
		return request;
	}

	private void setLocationCallback() {
		mLocationCallback = new LocationCallback() {
			@Override
			public void onLocationResult(LocationResult locationResult) {
				if (locationResult != null) {
					// Keeps only the newest location of each delivered batch.
					mLatestLocation = locationResult.getLastLocation();
					Objects.toString(mLatestLocation);
				}
			}
		};
	}

	private void stopLocationUpdates() {
		if (mIsUpdating) {
			mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
			mIsUpdating = false;
		}
	}

	/**
	 * Chains two asynchronous tasks: availability first, then the last known location only if
	 * availability reports true. A null location leaves the cache unchanged.
	 */
	private Location updateLatestLocation() {
		Task<LocationAvailability> locationAvailability = mFusedLocationProviderClient.getLocationAvailability();
		locationAvailability.addOnSuccessListener(new OnSuccessListener<LocationAvailability>() {
			@Override
			public void onSuccess(LocationAvailability availability) {
				if (availability != null && availability.isLocationAvailable()) {
					mFusedLocationProviderClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
						@Override
						public void onSuccess(Location location) {
							if (location != null) {
								mLatestLocation = location;
							}
						}
					});
				}
			}
		});
		// Returns the cached value; a newer location is stored when the lookup completes.
		return mLatestLocation;
	}

	/**
	 * Reports through listener once on each handled path. Success reports the usable state with
	 * false. A launched resolution dialog reports false with false. A dialog that cannot be shown,
	 * a missing activity or an unresolvable failure reports false with true.
	 */
	@Override
	public void areLocationServicesEnabled(LocationStatusListener listener, Activity activity) {
		LocationSettingsRequest locationSettingsRequest =
				new LocationSettingsRequest.Builder().addLocationRequest(buildRequest()).build();
		Task<LocationSettingsResponse> locationResponse = mSettingsClient.checkLocationSettings(locationSettingsRequest);

		locationResponse.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
			@Override
			public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
				listener.onStatus(locationSettingsResponse.getLocationSettingsStates().isLocationUsable(), false);
			}
		});
		locationResponse.addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception e) {
				e.getMessage();
				if (activity != null && e instanceof ResolvableApiException) {
					// Prompt user to change location settings
					boolean couldNotShowDialog = false;
					try {
						((ResolvableApiException) e).startResolutionForResult(activity, 10);
					} catch (IntentSender.SendIntentException sendEx) {
						Log.e("Could not show dialog " + sendEx.getMessage());
						couldNotShowDialog = true;
					} finally {
						if (!couldNotShowDialog) {
							listener.onStatus(false, false);
						}
					}

					if (couldNotShowDialog) {
						listener.onStatus(false, true);
					}
				} else {
					// Location settings are not satisfied, while reason is not resolvable.
					listener.onStatus(false, true);
				}
			}
		});
	}

	@Override
	public void endLocationScanning() {
		stopLocationUpdates();
	}

	@Override
	public Location getLatestLocation() {
		// When nothing is cached, this starts a lookup and returns the cache as it stands,
		// normally still null; the found location is returned by a later call.
		return mLatestLocation != null ? mLatestLocation : updateLatestLocation();
	}

	LocationCallback getLocationCallback() {
		return mLocationCallback;
	}

	@Override
	public boolean hasRecentLocation() {
		// The lookup started here completes later, so the result reflects what was cached before
		// this call.
		updateLatestLocation();
		return mLatestLocation != null;
	}

	@Override
	public void requestLocationUpdates() {
		// The guard keeps the callback from being registered twice; endLocationScanning clears the
		// flag through stopLocationUpdates.
		if (mIsUpdating) {
			return;
		}
		mIsUpdating = true;
		LocationRequest request = buildRequest();
		mFusedLocationProviderClient.requestLocationUpdates(request, mLocationCallback, null);
	}

	@Override
	public void startLocationScanning() {
		requestLocationUpdates();
	}
}
