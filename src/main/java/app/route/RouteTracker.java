/*
 * Records a route segment of GPS points for the active job while its status code is 3. Job, state
 * and notifier events all lead into updateState, which recomputes the tracking flag. It also
 * resets the segment when the active job changes or when the job's status is neither 3 nor 4. A
 * location update calls updateState first and adds a point only when tracking is on. Session
 * states 1 and 2 attach and detach the GPS listener.
 */
package app.route;

import app.jobs.JobController;
import app.jobs.JobManager;
import app.jobs.SessionManager;

import android.location.Location;

import com.cyridor.common.data.workshift.TraceData;

import model.Job;
import geo.GeoPoint;

import jobsource.JobSource;
import jobsource.JobSource.StateNotifierEvent;

import rentenex.AbstractQuanetro.QuanetroCommand;

import workshift.trace.RouteTraceRecorder;

import gps.GpsSource;

public class RouteTracker implements JobSource.StateNotifierListener, GpsSource.GpsListener, JobManager.JobListener, JobController.StateListener {

	private GpsSource routeSource;
	private JobManager gpsSource;
	private JobController stateSource;
	private JobSource stateNotifier;

	/**
	 * Id of the job the current segment belongs to; it stays 0 until a job is seen.
	 */
	private long lastSegmentId = 0;

	/**
	 * Set by the most recent updateState; onLocationChanged adds a point only while this is true.
	 */
	private boolean tracking;

	private RouteTraceRecorder segmenter = new RouteTraceRecorder();

	SessionManager.StateListener screenCallback = new SessionManager.StateListener() {
		@Override
		public void onStateChanged(int state, Object arg) {
			switch (state) {
				case 1:
					routeSource.addListener(RouteTracker.this);
					break;
				case 2:
					routeSource.removeListener(RouteTracker.this);
					break;
			}
		}
	};

	/**
	 * Subscribes to the job, state and notifier sources and the session at once; GPS callbacks
	 * start only after the session reports state 1.
	 */
	public RouteTracker(final SessionManager sessionManager, final GpsSource routeSource, final JobManager gpsSource, final JobController stateSource, final JobSource stateNotifier) {
		this.routeSource = routeSource;
		this.gpsSource = gpsSource;
		this.stateSource = stateSource;
		this.stateNotifier = stateNotifier;
		this.gpsSource.addListener(this);
		this.stateSource.addListener(this);
		this.stateNotifier.addListener(this);
		sessionManager.addListener(screenCallback);
	}

	public long getLastSegmentId() {
		return lastSegmentId;
	}

	/**
	 * Builds a segment from the points recorded since the last reset.
	 */
	public TraceData.RouteSegment getCurrentSegment() {
		return segmenter.toSegment();
	}


	public void updateState() {
		Job activeJob = this.stateSource.getActiveJob();

		boolean hasActiveJob = activeJob != null;
		boolean isWaitingForPassenger = false;
		boolean isWaitingForDispatch = false;
		if (hasActiveJob) {
			isWaitingForPassenger = activeJob.status.code == 3;
			isWaitingForDispatch = activeJob.status.code == 4;
		}

		// Status code 4 keeps the segment but stops new points from being added.
		this.tracking = isWaitingForPassenger;

		// A new job id discards the old points and seeds the segment with the last known location.
		// The nested onLocationChanged calls updateState again, which does not re-enter this
		// branch because lastSegmentId now matches.
		if (hasActiveJob && lastSegmentId != activeJob.id) {
			segmenter.reset();
			lastSegmentId = activeJob.id;
			this.onLocationChanged(routeSource.getLastLocation());
		}

		// No job, or a status other than 3 or 4, empties the segment on every update.
		if (!hasActiveJob || (!isWaitingForPassenger && !isWaitingForDispatch)) {
			segmenter.reset();
		}
	}

	@Override
	public void onGpsDisabled() {

	}

	@Override
	public void onJobsChanged(int jobMask) {
		updateState();
	}

	@Override
	public void onStateNotified(StateNotifierEvent event) {
		switch (event.getType()) {
			case STATE_RESET: {
				// Only a CLEAR command inside a reset event drops the points; the job state is
				// recomputed afterwards in every case.
				if (event.getData() instanceof QuanetroCommand) {
					QuanetroCommand command = (QuanetroCommand) event.getData();
					switch (command) {
						case CLEAR: {
							segmenter.reset();
							break;
						}
						default:
							break;
					}
				}
				break;
			}
			default:
				break;
		}
		updateState();
	}

	@Override
	public void onUpdate(int reason, Object event) {
		updateState();
	}

	@Override
	public void onLocationChanged(Location location) {
		// Refreshes tracking first, so a point is not added after the job has left status 3.
		updateState();
		if (!this.tracking) {
			return;
		}
		// GeoPoint takes longitude first, and the fix time is truncated to whole seconds.
		segmenter.addPoint(new GeoPoint(location.getLongitude(), location.getLatitude()), (int) (location.getTime() / 1000));
	}
}
