/*
 * Lists job offers broadcast to the driver, either in one combined list or in separate incoming
 * and responded lists, depending on which list views the layout provides. Each refresh loads
 * offers from the geo manager into a new list and hands it to the adapters. The adapters filter
 * the offers and sort them by pickup time or, when the auctions config asks for it, by distance
 * from the driver's last location. Refreshes run once a second while resumed and on every offer
 * event, and the listener is registered from onCreate to onDestroy. Each refresh also switches
 * between the on-shift and off-shift panels and the empty-list view.
 */
package com.cyridor.driver.broadcast.activity;

import app.jobs.JobOfferManager;
import app.offers.Offer;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.cyridor.common.data.config.DriverAppConfig;
import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.app.context.DriverAppActivity;

import driver.joboffer.ui.JobOfferAdapter;
import geo.GeoPoint;
import geo.GeoUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

public class BroadcastedJobsActivity extends DriverAppActivity implements JobOfferManager.OfferListener {
	private DriverApp driverApp;
	private LinearLayout openLayout;
	private LinearLayout closedLayout;
	private LinearLayout noJobsView;
	private ListView openList;
	private LinearLayout doubleListLayout;
	private ListView incomingList;
	private ListView respondedList;

	private JobOfferAdapter primaryAdapter;
	private JobOfferAdapter respondedAdapter;
	private boolean singleListMode = false;

	private Handler handler = new Handler();
	/**
	 * Reposts itself every second. onPause removes it, and onResume removes it before posting so
	 * only one chain is ever running.
	 */
	private Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			BroadcastedJobsActivity.this.refreshList();
			handler.postDelayed(refreshTask, 1000);
		}
	};

	/**
	 * Orders offers by distance from a reference point and caches each distance by offer index.
	 * The cache is kept until updateReference moves the reference point.
	 */
	public static class DistanceComparator implements Comparator<Offer> {
		GeoPoint lastLocation = new GeoPoint();
		int moveCount = 0;
		HashMap<Integer, Double> distanceCache = new HashMap<Integer, Double>();

		@Override
		public int compare(Offer o1, Offer o2) {
			return Double.compare(distanceOf(o1), distanceOf(o2));
		}

		double distanceOf(Offer o) {
			// Keyed by index, so offers sharing an index share one cached distance until the cache
			// is cleared.
			Double distance = this.distanceCache.get(o.index);
			if (distance == null) {
				distance = GeoUtils.distance(this.lastLocation, o.job.route.from);
				this.distanceCache.put(o.index, distance);
			}
			return (distance);
		}

		public void updateReference(GeoPoint loc) {
			final double AUTO_RECALC_DISTANCE = 200;

			// Keep the cached distances for small moves, up to a limited number of calls
			if (this.moveCount <= 10 && !(GeoUtils.distance(this.lastLocation, loc) > AUTO_RECALC_DISTANCE)) {
				this.moveCount++;
			} else {
				// Reached after a move farther than 200 or once moveCount passes 10. moveCount
				// counts the small moves that kept the cache: 0 to 10, then the next call resets
				// the reference and clears all cached distances.
				this.lastLocation = loc;
				this.distanceCache.clear();
			}
		}
	};
	DistanceComparator distanceSorter = null;
	/**
	 * Earliest pickup time first.
	 */
	static Comparator<Offer> timeComparator = new Comparator<Offer>() {
		@Override
		public int compare(Offer o1, Offer o2) {
			return Long.compare(o1.job.pickupTimeMillis, o2.job.pickupTimeMillis);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		driverApp = (DriverApp) getApplicationContext();

		setContentView(R.layout.activity_broadcasted_jobs);

		openLayout = (LinearLayout) this.findViewById(R.id.broadcast_open_linear_layout);
		closedLayout = (LinearLayout) this.findViewById(R.id.broadcast_closed_linear_layout);
		noJobsView = (LinearLayout) this.findViewById(R.id.broadcast_no_jobs_view);
		openList = (ListView) this.findViewById(R.id.broadcast_list_view);
		doubleListLayout = (LinearLayout) this.findViewById(R.id.broadcast_list_view_double);
		incomingList = (ListView) this.findViewById(R.id.broadcast_list_view_incoming);
		respondedList = (ListView) this.findViewById(R.id.broadcast_list_view_responded);


		// A layout with the single list view uses one combined list; otherwise the incoming and
		// responded list views and the double layout must exist.
		singleListMode = openList != null;
		Comparator<Offer> sorter = timeComparator;

		// Sorting defaults to pickup time; distance is used only when the config, its auctions
		// feature and the DISTANCE sort method are all present.
		DriverAppConfig appConfig = this.driverApp.getSessionManager().getDriverAppConfig();
		if (appConfig != null) {
			DriverAppConfig.AuctionsFeature auctionsFeature = appConfig.features.auctions;
			if (auctionsFeature != null) {
				if (auctionsFeature.sort_method == DriverAppConfig.AuctionSortMethod.DISTANCE) {
					distanceSorter = new DistanceComparator();
					sorter = distanceSorter;
				}
			}
		}

		if (singleListMode) {
			// BOTH shows incoming and responded offers in the one list.
			this.primaryAdapter = new JobOfferAdapter(this, JobOfferAdapter.JobFilter.BOTH, sorter);
			openList.setAdapter(this.primaryAdapter);
		} else {
			this.primaryAdapter = new JobOfferAdapter(this, JobOfferAdapter.JobFilter.INCOMING, sorter);
			incomingList.setAdapter(this.primaryAdapter);

			this.respondedAdapter = new JobOfferAdapter(this, JobOfferAdapter.JobFilter.RESPONDED, sorter);
			respondedList.setAdapter(this.respondedAdapter);
		}

		this.driverApp.getGeoManager().addListener(this);

		// Fills the screen once; the periodic refresh starts only in onResume.
		this.refreshList();
	}

	public void refreshList() {
		// Driver state 1 is treated as on shift.
		boolean onShift = this.driverApp.getDriverManager().getDriverState() == 1;

		openLayout.setVisibility(onShift ? View.VISIBLE : View.GONE);
		closedLayout.setVisibility(onShift ? View.GONE : View.VISIBLE);

		// Each refresh gets a new list, and in double mode both adapters receive the same list to
		// filter.
		ArrayList<Offer> copy = new ArrayList<Offer>();
		this.driverApp.getGeoManager().loadOffers(copy);

		if (distanceSorter != null) {
			// A last location must exist whenever distance sorting is on. The reference is updated
			// before setJobs, so sorting uses the updated point.
			Location lastLocation = this.driverApp.getLocationTracker().getLastLocation();
			// GeoPoint receives longitude first, then latitude.
			GeoPoint geoloc = new GeoPoint(lastLocation.getLongitude(), lastLocation.getLatitude());
			distanceSorter.updateReference(geoloc);
		}

		int numShownJobs;
		if (singleListMode) {
			this.primaryAdapter.setJobs(copy);
			numShownJobs = this.primaryAdapter.getCount();
		} else {
			this.primaryAdapter.setJobs(copy);
			this.respondedAdapter.setJobs(copy);
			// The empty check counts offers across both lists.
			numShownJobs = this.primaryAdapter.getCount() + this.respondedAdapter.getCount();
		}
		boolean hasJobs = numShownJobs > 0;

		noJobsView.setVisibility(hasJobs ? View.GONE : View.VISIBLE);
		if (singleListMode) {
			openList.setVisibility(hasJobs ? View.VISIBLE : View.GONE);
		} else {
			doubleListLayout.setVisibility(hasJobs ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onDestroy() {
		this.driverApp.getGeoManager().removeListener(this);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the periodic refresh while the screen is not visible.
		handler.removeCallbacks(refreshTask);
	}

	@Override
	public void onResume() {
		super.onResume();
		handler.removeCallbacks(refreshTask);
		handler.post(refreshTask);
	}

	@Override
	public void onOfferEvent(int type, int ID) {
		// Type and ID are ignored; any offer event rebuilds the list.
		this.refreshList();
	}
}
