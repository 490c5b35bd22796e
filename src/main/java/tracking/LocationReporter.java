package tracking;

import app.jobs.ZoneCheckInManager;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import model.ChatSettings;
import geo.GeoPoint;
import model.LocationReport;

import state.StateCollector;
import state.StateEntry;

import codec.ReportEncoder;
import codec.EncodedPacket;

import geo.GeoMath;

import quanetro.location.FixProvider;
import quanetro.location.LocationFix;

import payload.ReportPayload;

import transport.PacketUploader;

/**
 * Handles sending location updates to the server.
 */
public class LocationReporter {
	/**
	 * Represents an active reporting task.
	 */
	class ReportTask extends TimerTask {
		/**
		 * All three deadlines start at 0, so the first run sends a packet with device state at
		 * once.
		 */
		long nextFixTime = 0;
		long nextForceTime = 0;
		long nextHeartbeatTime = 0;

		GeoPoint lastPosition = null;
		private final StateCollector sender = new StateCollector();
		/**
		 * The settings used to report location events.
		 */
		private ChatSettings settings;
		private ReportEncoder reportEncoder;

		/**
		 * Constructor to store parameters from reporting task.
		 * @param settings The report settings
		 */
		ReportTask(ChatSettings settings) {
			this.settings = new ChatSettings(settings);
			this.reportEncoder = new ReportEncoder(settings.id, settings.key);
		}

		private void send(LocationReport report) {
			try {
				ReportPayload content = new ReportPayload(report);
				this.reportEncoder.append(content);
				EncodedPacket encryptedPacket = this.reportEncoder.finish();

				uploader.upload(encryptedPacket);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		public void reportIfDue() {
			if ((settings != null) && (reportEncoder != null)) {
				long time = System.currentTimeMillis();

				LocationFix fix = locationSource.getFix();
				GeoPoint p = null;
				if (fix != null) {
					p = new GeoPoint(fix.getLongitude(), fix.getLatitude());
				}

				// Send when the position moved noticeably or the forced interval has passed
				boolean sendPacket = false;
				// Sends at most once per 1000 ms. Within that limit it sends when the fix moved
				// more than 25.0 from the last sent one, or when 15000 ms passed since the last
				// send.
				if (time > this.nextFixTime) {
					if ((p != null) && (this.lastPosition != null) && (GeoMath.distance(p, this.lastPosition) > 25.0D)) {
						sendPacket = true;
					}
					if (sendPacket || (time > this.nextForceTime)) {
						sendPacket = true;
					}
				}
				if (sendPacket) {
					this.sender.reset();

					LocationReport report = new LocationReport();
					report.id = this.settings.id;
					// Without a fix the report carries only the id and any device state. When fix is
					// non-null, p is too.
					if (fix != null) {
						report.position.set(p.lat, p.lon);
						report.time = fix.getTime();
						report.flags = 0;

						// Bit 0x10 marks an unreliable fix: older than 60 s, accuracy above 125,
						// or exactly 0,0. Whole seconds are compared, so an age of 60999 ms still
						// counts as fresh.
						boolean isEmptyGpsFix = ((time - fix.getTime()) / 1000L > 60L) || (((fix.hasAccuracy()) && (fix.getAccuracy() > 125.0D)));
						if ((isEmptyGpsFix) || ((report.position.longitude == 0) && (report.position.latitude == 0))) {
							report.flags = ((byte) (report.flags | 0x10));
						}

						report.setSpeed(fix.getSpeed());
						report.setBearing(fix.getBearing());
						// Bit 1 means GPS and bit 2 means network. Any other source sets bit 1
						// plus the unreliable bit 0x10.
						switch (fix.getSource()) {
							case GPS:
								report.flags |= 1;
								break;
							case NET:
								report.flags |= 2;
								break;
							default:
								report.flags |= 1;
								report.flags = ((byte) (report.flags | 0x10));
								break;
						}

						// Bit 4 means speed is present and bit 8 means bearing is present.
						report.flags |= (fix.hasSpeed() ? 4 : 0);

						report.flags |= (fix.hasBearing() ? 8 : 0);
					}
					// Device state rides along at most every 120000 ms. onRefresh zeroes this
					// deadline so the next packet includes it.
					if (System.currentTimeMillis() > this.nextHeartbeatTime) {
						this.sender.add(new StateEntry(stateSource.getCheckInState()));

						this.nextHeartbeatTime = (System.currentTimeMillis() + 120000L);
					}
					report.setDeviceState(this.sender.collect());
					send(report);

					// A missing fix stores null, so the next fix can be sent only by the forced
					// interval.
					this.lastPosition = p;
					this.nextFixTime = (time + 1000L);
					this.nextForceTime = (time + 15000L);
				}
			}
		}

		@Override
		public void run()
		{
			// An exception escaping a TimerTask would end the Timer thread and stop all later
			// reports, so every Throwable is swallowed.
			try {
				reportIfDue();
			}
			catch (Throwable e) {
			}
		}
	}

	FixProvider locationSource;
	final Timer stateTimer = new Timer("DeviceStateUpdate-Timer");
	ReportTask task = null;
	private final ZoneCheckInManager stateSource;
	ZoneCheckInManager.RefreshListener listener = new ZoneCheckInManager.RefreshListener() {
		@Override
		public void onRefresh() {
			// This takes the same lock as scheduleTask, so the task cannot be swapped during the
			// write.
			synchronized (LocationReporter.this) {
				if (task != null)
					task.nextHeartbeatTime = 0;
			}
		}
	};

	private PacketUploader uploader;


	/**
	 * Constructor taking location source and control manager.
	 *
	 * @param locationSource A source of {@link LocationFix} events. See {@link FixProvider}.
	 * @param uploader Sends the encoded report packets
	 * @param manager The device state manager
	 */
	public LocationReporter(FixProvider locationSource, PacketUploader uploader, ZoneCheckInManager manager) {
		this.locationSource = locationSource;
		this.stateSource = manager;
		this.stateSource.addRefreshListener(listener);

		this.uploader = uploader;
	}

	/**
	 * Cancels the current reporting task and schedules a new one if settings are given.
	 *
	 * @param settings The report settings
	 */
	public PacketUploader getUploader() {
		return uploader;
	}

	public synchronized void scheduleTask(ChatSettings settings) {
		if (task != null) {
			// The old task is cancelled first so only one task reports. Null settings just stop
			// reporting.
			task.cancel();
			task = null;
		}
		if (settings != null) {
			task = new ReportTask(settings);
			// The first run is immediate, then one runs every 333 ms. The send limits in
			// reportIfDue do the real pacing.
			stateTimer.schedule(task, 0L, 333);
		}
	}
}
