/*
 * Checks a list of prerequisites (sign-in, runtime permissions and device features) and returns
 * the ones still unmet, in priority order. checkApprovedPermissions sorts the list by priority and
 * passes each item to checkPrerequisite, which sends it to a permission check, a device-feature
 * check or checkAuth. checkAuth uses the token provider when there is one and falls back to the
 * account manager otherwise. It returns the original Authentication, an Elevated variant, or null
 * when sign-in is satisfied. System services are fetched from the context lazily and reused after
 * the first access.
 */
package com.torlatro.sdk.core.permission

import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.nfc.NfcAdapter
import android.os.Build
import androidx.core.content.ContextCompat
import app.diagnostics.Loggable
import app.diagnostics.logDebug
import app.diagnostics.logWarning
import app.http.NetworkClientFactory
import app.http.Result2
import app.user.SessionInfo
import app.user.awaitUserId
import auth.AccountManager
import auth.TokenProvider
import com.zalsavel.android.auth.dto.decodeAsJwtOrNull
import permissions.PermissionChecker
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import lifecycle.LifecycleBase
import requirements.RequirementsManager

class PermissionModule(
    private val context: Context,
    private val session: TokenProvider?,
    private val accountManager: AccountManager?,
    private val moduleIdProvider: SessionInfo?,
    private val featureState: NetworkClientFactory?,
) : LifecycleBase(), PermissionChecker, Loggable {
    private val bluetoothManager: BluetoothManager by lazy {
        context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    }

    private val locationManager: LocationManager by lazy {
        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    /**
     * Any Throwable from the adapter lookup gives null, so NFC then counts as disabled.
     */
    private val nfcAdapter: NfcAdapter? by lazy {
        try {
            NfcAdapter.getDefaultAdapter(context)
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * all() returns true for an empty array, so a Permission prerequisite that lists no
     * permissions counts as met.
     */
    private fun hasPermissions(permissions: Array<String>): Boolean = permissions.all { permission ->
        ContextCompat.checkSelfPermission(context, permission)
            .let { it == PackageManager.PERMISSION_GRANTED }
    }

    /**
     * Returns the prerequisite if it is still unmet, or null when it is satisfied.
     */
    private suspend fun checkPrerequisite(prerequisite: Prerequisite): Prerequisite? {
        return when (prerequisite) {
            is Prerequisite.Authentication -> {
                checkAuth(prerequisite)
            }

            is Prerequisite.Permission -> {
                val allPermissionsGranted = hasPermissions(prerequisite.permissions)

                if (!allPermissionsGranted) prerequisite else null
            }

            is Prerequisite.SystemFeature -> {
                val featureEnabled = isSystemFeatureAvailable(prerequisite)

                if (!featureEnabled) prerequisite else null
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun isSystemFeatureAvailable(systemFeature: Prerequisite.SystemFeature) = when (systemFeature) {
        // With no Bluetooth adapter the feature counts as disabled.
        Prerequisite.SystemFeature.Bluetooth -> bluetoothManager.adapter?.isEnabled ?: false
        Prerequisite.SystemFeature.Network -> isNetworkEnabled()

        Prerequisite.SystemFeature.Location -> {
            // Before API 28 there is no single location switch, so location counts as on when
            // either the network provider or the GPS provider is enabled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                locationManager.isLocationEnabled
            } else {
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||
                        locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            }
        }

        Prerequisite.SystemFeature.NFC -> nfcAdapter?.isEnabled ?: false
    }

    /**
     * Runs on the IO dispatcher, since the token fetch below can wait up to two minutes.
     */
    private suspend fun checkAuth(authentication: Prerequisite.Authentication): Prerequisite.Authentication? =
        withContext(Dispatchers.IO) {
            when (session) {
                null -> {
                    when (accountManager) {
                        // With neither a token provider nor an account manager, sign-in is treated
                        // as met.
                        null -> null
                        else -> suspendCancellableCoroutine<Prerequisite.Authentication?> { continuation ->
                            continuation.resume(
                                when (accountManager.findAccount(authentication.action, true)) {
                                    // No account found: if the user is logged out, the original
                                    // prerequisite is returned. If logged in, the result is null
                                    // only when featureState reports Result2.Done; a null
                                    // featureState gives Elevated.
                                    null -> {
                                        when (!accountManager.isLoggedIn()) {
                                            true -> authentication
                                            false -> {
                                                when (featureState?.currentState()) {
                                                    Result2.Done -> null
                                                    else -> Prerequisite.Authentication.Elevated(authentication.action)
                                                }
                                            }
                                        }
                                    }

                                    else -> null
                                }
                            )
                        }
                    }
                }

                else -> {
                    logDebug("Fetching token for ${session.scopeProvider.scopesFor(authentication.action).joinToString(", ")}")

                    // TimeUnit.MINUTES.toMillis(2) is 120000 ms.
                    val token = session.fetchToken(authentication.action, TimeUnit.MINUTES.toMillis(2))

                    logDebug("auth.isLoggedIn is ${session.isLoggedIn()}")

                    // A null token maps to the plain prerequisite when logged out and to Elevated
                    // when logged in, and that value is returned at once. A non-null token maps to
                    // null, so the early return is skipped and the user check below runs.
                    when (token) {
                        null -> {
                            when (!session.isLoggedIn()) {
                                true -> authentication
                                false -> Prerequisite.Authentication.Elevated(authentication.action)
                            }
                        }

                        else -> null
                    }?.also { return@withContext it }

                    // A mismatch between the token's user and the module's user is only logged;
                    // the result stays null. Two null IDs compare equal and log nothing.
                    val sessionUser = token?.decodeAsJwtOrNull()?.user?.userId
                    val providedUser = moduleIdProvider?.run { awaitUserId() }

                    if (sessionUser != providedUser) {
                        logWarning("Authenticated token ($sessionUser) and in module ($providedUser) not same!")
                    }

                    null
                }
            }
        }

    /**
     * Counts as enabled only when featureState exists and its state is anything other than
     * Result2.Done. A missing featureState reads as disabled.
     */
    private fun isNetworkEnabled() = featureState?.let { it.currentState() != Result2.Done } == true

    class PrerequisiteComparator : Comparator<Prerequisite> {
        /**
         * Sorts by ascending priority. sortedWith is stable, so items with equal priority keep
         * their input order.
         */
        override fun compare(p1: Prerequisite, p2: Prerequisite) = compareValues(p1.priority, p2.priority)
    }

    /**
     * Prerequisites are checked one after another in sorted order, and met ones are dropped. For
     * example, with priorities 2 and 1, the priority-1 item is checked first and, if unmet, comes
     * first in the result.
     */
    override suspend fun checkApprovedPermissions(prerequisites: List<Prerequisite>, ) = prerequisites
        .sortedWith(comparator = PrerequisiteComparator())
        .mapNotNull { prerequisite -> checkPrerequisite(prerequisite) }

    override fun getRequirementsManager() = RequirementsManager.create(context)
}
