/*
 * Measures network traffic for the current app's uid through Android TrafficStats. Each snapshot
 * records the byte counters and wall-clock time when it is built, and its getters report the
 * change since then on each call.
 */
package app.traffic;

import android.annotation.TargetApi;
import android.net.TrafficStats;
import android.os.Build;

import network.TrafficSnapshot;
import network.TrafficSource;

@TargetApi(8)
public class UidTrafficSource implements TrafficSource {

	/**
	 * Read once at class load and shared by every snapshot.
	 */
	final static int uid = android.os.Process.myUid();

	public static class UidTrafficSnapshot implements TrafficSnapshot {

		final long startTxBytes;
		final long startRxBytes;
		final long startTxPackets;
		final long startRxPackets;
		final long startTimeMillis;

		public UidTrafficSnapshot() {
			startRxBytes = TrafficStats.getUidRxBytes(uid);
			startTxBytes = TrafficStats.getUidTxBytes(uid);
			startTimeMillis = System.currentTimeMillis();

			// packet counters per uid are only available from API 12
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
				startRxPackets = TrafficStats.getUidRxPackets(uid);
				startTxPackets = TrafficStats.getUidTxPackets(uid);
			} else {
				startRxPackets = 0;
				startTxPackets = 0;
			}
		}

		@Override
		public long getTxBytes() {
			return TrafficStats.getUidTxBytes(uid) - startTxBytes;
		}

		@Override
		public long getElapsedMillis() {
			// Uses wall-clock time, so a change to the system clock shifts the result.
			return System.currentTimeMillis() - startTimeMillis;
		}

		@Override
		public long getRxBytes() {
			return TrafficStats.getUidRxBytes(uid) - startRxBytes;
		}
	}

	@Override
	public TrafficSnapshot createSnapshot() {
		return new UidTrafficSnapshot();
	}
}
