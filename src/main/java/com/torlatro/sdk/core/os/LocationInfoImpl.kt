/*
 * Tracks whether the app may use device location and serves the current position. start and stop
 * are reference-counted on the dispatcher. While active, a broadcast receiver for location mode
 * changes refreshes stateFlow, and on Marshmallow and later a 250 ms polling loop does the same. A
 * location read tries a non-stale GPS fix, then a network fix, then a blocking single-update
 * request of up to 3 s through LocationReceiver, which hands the result from the callback thread
 * to the waiting thread under a lock.
 */
package com.torlatro.sdk.core.os

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import java.util.concurrent.TimeUnit
import app.logging.Logger
import app.observable.MutableValue
import app.sdk.info.ApiLevel
import app.sdk.info.BluetoothConfig
import app.sdk.info.Clock
import log.location.Location2
import log.location.LocationLogger
import app.thread.Dispatcher

internal class LocationInfoImpl(
    private val context: Context,
    private val environment: BluetoothConfig,
    private val scheduler: Dispatcher
) : BroadcastReceiver(), LocationInfo, lifecycle.Service2 {

    private val locationManager: LocationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * The initial state is computed at construction, before start is called. The update function
     * ignores its argument, so state depends only on the current permission and system setting.
     */
    val stateFlow: MutableValue<LocationInfo.State> = MutableValue.create(getCurrentState())
    /**
     * Counts nested start calls and is changed only inside scheduler posts. The receiver and
     * polling loop are set up when the count goes from 0 to 1 and torn down when it goes from 1 to
     * 0.
     */
    private var activeCount = 0

    private var lastLocation: Location2? = null
    /**
     * Keeps the cached value when a read fails, so a failed read never erases a known location. A
     * read can block for about 3 s while waiting for a fresh fix.
     */
    override val location: Location2?
        get() {
            readLastLocation()?.let { location ->
                lastLocation = location
            }
            return lastLocation
        }

    private fun doCheckPermission() {
        stateFlow.update(::getCurrentState)
        // Reposting itself creates a 250 ms polling loop that runs until stop cancels the tag.
        schedulePermissionCheck()
    }

    /**
     * Permission is checked first, so NoPermission is reported even when location is also off.
     * Below Marshmallow only the system setting is checked.
     */
    private fun getCurrentState(state: LocationInfo.State? = null) = when {
        environment.apiLevel.isAtLeast(ApiLevel.Marshmallow) && hasFinePermission().not() -> LocationInfo.State.NoPermission
        isLocationEnabled().not() -> LocationInfo.State.Disabled
        else -> LocationInfo.State.Enabled
    }

    @SuppressLint("MissingPermission")
    private fun readLastLocation(): Location2? = try {
        Logger.LocationLogger.debug("requesting last known location")

        // A stale GPS fix is dropped so that the network provider gets a chance.
        var loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)?.let {
            if (isStale(it)) null else it
        }

        if (loc == null) {
            // The network fix is not filtered here; the staleness check below covers it.
            loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        }

        // If the location is missing or more than 30 minutes old, get a fresh one
        if (isStale(loc)) {
            // If the fresh request returns nothing, the older fix, if any, is still used.
            loc = requestFreshLocation() ?: loc
        }

        loc?.let {
            // Accuracy is truncated to two decimals, for example 12.3456 becomes 1234, then 12.34.
            // Longitude is passed first.
            Location2(it.longitude, it.latitude, ((it.accuracy * 100).toInt() / 100.0))
        }
    } catch (ex: SecurityException) {
        Logger.LocationLogger.warning("Insufficient permission while getting location", ex)
        null
    } catch (ex: RuntimeException) {
        Logger.LocationLogger.error("Error while getting location", ex)
        null
    }

    @SuppressLint("NewApi")
    private fun hasFinePermission(): Boolean = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    @Suppress("DEPRECATION")
    @SuppressLint("NewApi")
    private fun isLocationEnabled(): Boolean {
        return when {
            environment.apiLevel.isAtLeast(ApiLevel.Pie) -> locationManager.isLocationEnabled
            else -> locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        }
    }

    private fun isStale(location: Location?): Boolean {
        // For example, a fix taken at 10 min of elapsed time is stale at 41 min, because 31 min is
        // more than 30.
        return location == null || environment.clock().elapsedNanos() - location.elapsedRealtimeNanos > TimeUnit.MINUTES.toNanos(30)
    }

    @SuppressLint("MissingPermission")
    private fun requestFreshLocation(): Location? {
        val listener = LocationReceiver(environment.clock())

        Logger.LocationLogger.debug("requesting location from system")

        val criteria = Criteria().apply {
            accuracy = Criteria.ACCURACY_FINE
            isBearingRequired = false
            isSpeedRequired = false
            isCostAllowed = false
        }

        // The listener's callbacks run on the main looper while this thread waits below.
        locationManager.requestSingleUpdate(criteria, listener, Looper.getMainLooper())

        return try {
            listener.awaitLocation(3000)
        } finally {
            // Removing the listener in finally unregisters it after a fix, a timeout or an
            // interrupt.
            locationManager.removeUpdates(listener)
        }
    }

    private fun schedulePermissionCheck() {
        scheduler.postDelayed(LOCATION_PERMISSION_CHECK_TAG, 250, TimeUnit.MILLISECONDS) {
            doCheckPermission()
        }
    }

    class LocationReceiver(val clock: Clock) : LocationListener {
        sealed class LocationValue {
            object ProviderDisabled : LocationValue()
            object Pending : LocationValue()
            class Available(val location: Location) : LocationValue()
        }

        /**
         * Guards value, which the listener callbacks write and awaitLocation reads.
         */
        val lock = Object()
        var value: LocationValue = LocationValue.Pending

        fun awaitLocation(timeoutMs: Long): Location? {
            synchronized(lock) {
                try {
                    val start = clock.elapsedMillis()
                    while (true) {
                        when (val value = value) {
                            is LocationValue.ProviderDisabled -> return null
                            is LocationValue.Pending -> {
                                // Each wake rechecks value and the elapsed time. For example, if
                                // woken at 1000 ms of a 3000 ms timeout with Pending, it waits
                                // again.
                                if (clock.elapsedMillis() - start < timeoutMs) {
                                    lock.wait(timeoutMs)
                                } else return null
                            }
                            is LocationValue.Available -> return value.location
                        }
                    }
                } catch (ex: InterruptedException) {
                    // An interrupt is reported as no location.
                    return null
                }
            }
        }

        override fun onLocationChanged(location: Location) {
            Logger.LocationLogger.debug("Location received $location")
            synchronized(lock) {
                value = LocationValue.Available(location)
                lock.notifyAll()
            }
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit

        override fun onProviderEnabled(provider: String) = Unit

        override fun onProviderDisabled(provider: String) {
            synchronized(lock) {
                value = LocationValue.ProviderDisabled
                lock.notifyAll()
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        stateFlow.update(::getCurrentState)
    }

    override fun start() {
        scheduler.post {
            // Posting serializes changes to the count with stop.
            activeCount++
            if (activeCount == 1) {
                stateFlow.update(::getCurrentState)
                context.registerReceiver(this, IntentFilter(LocationManager.MODE_CHANGED_ACTION))
                if (environment.apiLevel.isAtLeast(ApiLevel.Marshmallow)) {
                    schedulePermissionCheck()
                }
            }
        }
    }

    override fun stop() {
        scheduler.post {
            // Ignores extra stop calls so the count never goes negative.
            if (activeCount == 0) return@post
            activeCount--
            if (activeCount == 0) {
                context.unregisterReceiver(this)
                if (environment.apiLevel.isAtLeast(ApiLevel.Marshmallow)) {
                    scheduler.cancel(LOCATION_PERMISSION_CHECK_TAG)
                }
            }
        }
    }
}

/**
 * The same tag is used to post the polling check and to cancel it.
 */
private const val LOCATION_PERMISSION_CHECK_TAG = "LOCATION_PERMISSION_CHECK_TAG"
