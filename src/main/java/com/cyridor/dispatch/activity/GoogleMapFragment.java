/*
 * Shows the driver's position and the route of the selected job on a Google map held in a child
 * SupportMapFragment. onCreateView calls initMap, which registers this fragment for job-state and
 * GPS updates and posts createMapFragment. refreshRoute then polls every 500 ms until getMapAsync
 * has handed over the map. After that it sets up click handling once and redraws the driver
 * marker, the route line and the end markers. Location fixes move the driver marker, and job-state
 * updates redraw the route when the selected job changes. Follow mode is toggled by tapping the
 * map; it keeps the camera on the driver and locks scrolling and zooming.
 */
package com.cyridor.dispatch.activity;

import app.jobs.JobController;

import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;

import gps.GpsSource;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import util.ErrorLog;

import model.Job;
import model.JobQueue;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Polyline;

public class GoogleMapFragment extends Fragment implements JobController.StateListener, GpsSource.GpsListener {

	private SupportMapFragment mapFragment;
	private GoogleMap map;
	private View rootView;
	private TextView followTextView;
	private LinearLayout loadingView;
	private Button tryAgainButton;
	private FrameLayout failedLayout;
	private DriverApp driverApp;
	/**
	 * Static, so the follow setting is shared by every instance and survives the fragment being
	 * recreated.
	 */
	private static boolean following;
	private long selectedJobId;

	private static BitmapDescriptor fromIcon;
	private static BitmapDescriptor toIcon;
	private static BitmapDescriptor youIcon;

	private Polyline routePolyline;
	private com.google.android.gms.maps.model.Marker fromMarker;
	private com.google.android.gms.maps.model.Marker youMarker;
	private com.google.android.gms.maps.model.Marker toMarker;

	private Handler handler = new Handler();
	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			refreshRoute();
		}
	};

	/**
	 * initialized guards the one-time setup in setupMap. mapReady records whether initMap
	 * succeeded and gates the listener callbacks, onResume and cleanup.
	 */
	private boolean initialized;
	private boolean mapReady;
	private Handler initHandler;
	private Runnable initRunnable;

	public GoogleMapFragment() {
		selectedJobId = 0;
	}

	/**
	 * Resets the selection to 0, then takes the job id of the first queue entry of type 1; the id
	 * stays 0 when no such entry exists.
	 */
	private long findSelectedJobId() {
		this.selectedJobId = 0;
		JobQueue jobQueue = driverApp.getDriverManager().getShiftState();
		for (int i = 0; i < jobQueue.entries.size(); i++) {
			// entries of type 1 carry the id of the job shown on the map
			if (jobQueue.entries.get(i).type == 1) {
				this.selectedJobId = ((JobQueue.JobEntry) jobQueue.entries.get(i)).jobId;
				break;
			}
		}
		return this.selectedJobId;
	}

	/**
	 * route.points is a flat list of alternating latitude and longitude integers in millionths of
	 * a degree, so [52500000, 13400000] becomes LatLng(52.5, 13.4), and a trailing unpaired value
	 * is skipped. The line is drawn only for two or more points, while both end markers are always
	 * added. The new objects replace the stored references, so callers clear the previous route
	 * first.
	 */
	public void drawRoute(Job job) {
		List<LatLng> points = new ArrayList<>();
		for (int i = 1; i < job.route.points.size(); i += 2) {

			points.add(new LatLng((double) job.route.points.get(i - 1) / 1e6,
					(double) job.route.points.get(i) / 1e6));
		}
		if (points.size() > 1) {
			routePolyline = map.addPolyline(new PolylineOptions().addAll(points)
					.color(Color.parseColor("#4e6b8b")).width(10).visible(true));
		}

		fromMarker = map.addMarker(new MarkerOptions()
				.visible(true)
				.position(
						new LatLng(job.route.from.lat,
								job.route.from.lon)).icon(
						fromIcon));

		toMarker = map.addMarker(new MarkerOptions()
				.visible(true)
				.position(
						new LatLng(job.route.to.lat,
								job.route.to.lon)).icon(
						toIcon));

	}

	/**
	 * Removes each drawn route object and nulls its reference, so calling it twice, or before
	 * anything is drawn, does nothing.
	 */
	public void clearRoute() {
		if (routePolyline != null) {
			routePolyline.remove();
			routePolyline = null;
		}
		if (fromMarker != null) {
			fromMarker.remove();
			fromMarker = null;
		}
		if (toMarker != null) {
			toMarker.remove();
			toMarker = null;
		}
	}

	/**
	 * Centres on the driver marker, animating when instant is true and jumping otherwise. Does
	 * nothing until both the map and the marker exist.
	 */
	public void moveCamera(boolean instant) {
		if (youMarker != null && map != null) {
			if (instant)
				map.animateCamera(CameraUpdateFactory
						.newLatLng(youMarker.getPosition()));
			else
				map.moveCamera(CameraUpdateFactory
						.newLatLng(youMarker.getPosition()));
		}

	}

	/**
	 * Initialization failures are caught, so mapReady becomes false and updateFollowUi shows the
	 * retry layout instead of the app crashing.
	 */
	public void initMap() {
		failedLayout.setVisibility(View.GONE);
		try {
			com.google.android.gms.maps.MapsInitializer.initialize(driverApp);

			if (fromIcon == null) {
				fromIcon = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.marker_from);
			}
			if (toIcon == null) {
				toIcon = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.marker_to);
			}
			if (youIcon == null) {
				youIcon = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.marker_you);
			}
			initHandler = new Handler();
			initRunnable = new Runnable() {
				@Override
				public void run() {
					createMapFragment();
				}
			};

			// Posting runs createMapFragment on a later pass of the main loop, after the calling
			// method returns. onSaveInstanceState cancels this post if it has not yet run.
			initHandler.post(initRunnable);

			driverApp.getDriverManager().addListener(this);
			driverApp.getLocationService().addListener(this);
			mapReady = true;
		} catch (Exception e) {
			ErrorLog.log("Unable to initialize Google Maps", e);
			mapReady = false;
		}

		updateFollowUi();
	}

	/**
	 * Runs once, after the map exists. Tapping the map toggles follow mode, and while following,
	 * marker taps are consumed so the default camera move and info window do not happen.
	 */
	public void setupMap() {
		if (!initialized) {
			followTextView.setVisibility(View.VISIBLE);
			map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

				@Override
				public void onMapClick(LatLng latLng) {
					toggleFollow();
				}

			});
			map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

				@Override
				public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker) {
					if (following) {

						return true;
					}
					return false;
				}
			});
			updateFollowUi();
			initialized = true;
			loadingView.setVisibility(View.GONE);
		}
	}

	/**
	 * Starts the camera at the last known fix at zoom 15, or at 0,0 at zoom 0 when there is no
	 * fix. An existing child fragment tagged map is reused, and a new one is added only while the
	 * activity exists and is not finishing.
	 */
	public void createMapFragment() {
		LatLng initomatic = new LatLng(0, 0);
		int zoom = 0;
		Location location = driverApp.getLocationTracker().getLastLocation();
		if (location != null) {
			zoom = 15;
			initomatic = new LatLng(location.getLatitude(),
					location.getLongitude());
		}

		GoogleMapOptions mapOptions = new GoogleMapOptions()
				.camera(CameraPosition.fromLatLngZoom(initomatic, zoom))
				.compassEnabled(false).mapType(
						1)
				.rotateGesturesEnabled(false).scrollGesturesEnabled(true)
				.tiltGesturesEnabled(true).zoomControlsEnabled(true)
				.zoomGesturesEnabled(true);

		if (isAdded()) {
			mapFragment = (SupportMapFragment) getChildFragmentManager()
					.findFragmentByTag("map");
		} else {
			mapFragment = null;
		}
		if (mapFragment == null
				&& getActivity() != null
				&& !getActivity().isFinishing()) {
			mapFragment = SupportMapFragment
					.newInstance(mapOptions);

			FragmentTransaction transaction = getChildFragmentManager()
					.beginTransaction();
			transaction.add(
					R.id.map_container,
					mapFragment, "map");
			transaction.commit();
		}
	}

	/**
	 * Without a working map, only the failure layout is shown. Otherwise the hint text and gesture
	 * locks follow the current mode, and entering follow mode jumps the camera to the driver.
	 */
	public void updateFollowUi() {
		if (mapReady) {
			if (following) {
				followTextView.setText(R.string.map_tap_to_disable_follow);
				moveCamera(false);
				if (map != null) {
					map.getUiSettings().setScrollGesturesEnabled(false);
					map.getUiSettings().setZoomGesturesEnabled(false);
				}
			} else {
				followTextView.setText(R.string.map_tap_to_follow);
				if (map != null) {
					map.getUiSettings().setScrollGesturesEnabled(true);
					map.getUiSettings().setZoomGesturesEnabled(true);
				}
			}
		} else {
			failedLayout.setVisibility(View.VISIBLE);
		}
	}

	public void toggleFollow() {
		following = !following;
		updateFollowUi();
	}

	public void refreshLocation() {
		Location location = driverApp.getLocationTracker().getLastLocation();
		updateYouMarker(location);
	}

	/**
	 * Fixes that are null or exactly 0,0 are dropped. The marker is created on the first fix after
	 * the map exists, then moved only when the coordinates differ, so the camera follows only real
	 * changes.
	 */
	public void updateYouMarker(Location location) {
		if (location == null
				|| (location.getLatitude() == 0 && location.getLongitude() == 0)) {
			return;
		}

		LatLng loc = new LatLng(location.getLatitude(),
				location.getLongitude());
		boolean changed = false;
		if (youMarker == null && map != null) {
			youMarker = map.addMarker(new MarkerOptions()
					.visible(true)
					.position(loc)
					.icon(youIcon));
			changed = true;
		} else if (youMarker != null && (youMarker.getPosition().latitude != loc.latitude
				|| youMarker.getPosition().longitude != loc.longitude)) {
			youMarker.setPosition(loc);
			changed = true;
		}

		// While following, each fix moves the camera to the driver (moveCamera(true) animates it).
		if (following && changed) {
			moveCamera(true);
		}
	}

	/**
	 * Until getMapAsync has delivered the map, each pass requests it again and reschedules itself
	 * 500 ms later. Once the map is set, the location and route are redrawn from the current
	 * selectedJobId; a missing job leaves the map without a route.
	 */
	protected void refreshRoute() {
		Job job = driverApp.getDispatchManager().getJobById(this.selectedJobId);
		if (this.map != null) {
			setupMap();
			refreshLocation();
			clearRoute();
			if (job != null) {
				drawRoute(job);
			}
		} else {
			if (this.mapFragment != null) {
				this.mapFragment.getMapAsync(new OnMapReadyCallback() {
					@Override
					public void onMapReady(GoogleMap map) {
						GoogleMapFragment.this.map = map;
					}
				});
			}
			handler.postDelayed(refreshRunnable, 500);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_google_map, container,
				false);


		followTextView = (TextView) rootView
				.findViewById(R.id.google_map_follow_text_view);

		loadingView = (LinearLayout) rootView
				.findViewById(R.id.google_map_loading);

		failedLayout = (FrameLayout) rootView
				.findViewById(R.id.fragment_google_map_frame_layout_failed);
		tryAgainButton = (Button) rootView
				.findViewById(R.id.fragment_google_map_button_try_again);
		tryAgainButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Calls onResume directly so that, after a successful retry, the selected job and
				// route are loaded without waiting for the lifecycle.
				initMap();
				onResume();
			}
		});

		driverApp = (DriverApp) getActivity().getApplicationContext();

		initMap();

		return rootView;
	}

	@Override
	public void onDestroyView() {
		// Listeners and the pending refresh are released only when initMap succeeded, matching the
		// case in which they were registered.
		if (mapReady) {
			driverApp.getDriverManager().removeListener(this);
			driverApp.getLocationService().removeListener(this);

			handler.removeCallbacks(refreshRunnable);
		}

		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onLocationChanged(Location location) {
		if (mapReady) {
			updateYouMarker(location);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mapReady) {
			this.findSelectedJobId();
			this.refreshRoute();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (mapReady) {
			// Cancels a createMapFragment post that has not run yet, since committing the child
			// fragment transaction after state is saved throws IllegalStateException.
			initHandler.removeCallbacks(initRunnable);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onUpdate(int typeUpdated, Object object) {
		if (mapReady) {
			switch (typeUpdated) {
				case 1:
					// The left operand is read before findSelectedJobId stores the new id, so this
					// compares the old selection with the new one and redraws only when it
					// changed.
					if (this.selectedJobId != this.findSelectedJobId()) {
						this.refreshRoute();
					}
					break;
			}
		}
	}

	@Override
	public void onDataCleared() {

	}
}
