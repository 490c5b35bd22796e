package sdk

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import com.cyridor.dispatch.activity.MainPreferenceActivity
import com.cyridor.dispatch.x.R
import com.cyridor.driver.app.DriverApp
import com.zalsavel.android.auth.AuthRedirectActivity
import com.zalsavel.android.auth.TorlatroAuth
import com.zalsavel.android.auth.TorlatroAuthImpl
import com.zalsavel.android.core.data.result.Success
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetwork
import standin.oauth.OAuthServerStandIn
import java.net.HttpURLConnection
import java.net.URL

/**
 * The card-reader feature the app's start built (DriverApp -> TorlatroLauncher), as a test uses it: the payment account signed
 * in through the app's own login (Settings -> Card reader login, the "browser" signing in) at the account server the SDK's start
 * was pointed at (its setting "torlatro_server": the OAuth stand-in serves there), whose service lookup names [backend] (the
 * test's own stand-in) as the card-payment service; the device on an unmetered network with location on and the app's
 * permissions granted. The feature is built once a JVM, on its first app: a test class that starts it holds one such test and runs
 * in a JVM of its own (src/test/fresh-jvm.txt).
 */
object CardReaderFeatureStandIn {
    @Volatile
    var backend: String = "http://localhost:1/"

    private var account: OAuthServerStandIn? = null

    /** The app's screens open, the settings screen of [start] first, then those a test opens on it: the last one on top. */
    val screens = mutableListOf<ActivityController<*>>()

    /** The account server, at the URL the SDK's sign-in was started with; a run elsewhere holding that port is waited for. */
    private fun accountServer(): OAuthServerStandIn {
        stop()
        val port = URL((TorlatroAuth.instance as TorlatroAuthImpl).services.configuration.backendEnvironment.oauthUrl).port
        val end = System.currentTimeMillis() + 300_000
        while (true) try {
            return OAuthServerStandIn(RuntimeEnvironment.getApplication().getString(R.string.zalsavel_client_id), port).also { account = it }
        } catch (e: java.net.BindException) {
            if (System.currentTimeMillis() > end) throw e
            Thread.sleep(500)
        }
    }

    /** The account server closed (a test's end). */
    fun stop() {
        account?.close()
        account = null
    }

    /** Runs the main looper (its clock moving on by [step] ms a round) until [value] gives one. */
    private fun <T> await(step: Long = 0, value: () -> T?): T {
        repeat(3000) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(step))
            value()?.let { return it }
            Thread.sleep(10)
        }
        error("timed out")
    }

    /** The "browser" the app opened on the account's sign-in [page]: the account signs in and is sent back to the app. */
    fun browse(page: Intent) {
        val signIn = page.data!!.buildUpon().appendQueryParameter("username", "cab7").appendQueryParameter("password", "secret").build()
        val connection = URL(signIn.toString()).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        Robolectric.buildActivity(AuthRedirectActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(connection.getHeaderField("Location")))).create()
    }

    /**
     * Signs the account (with the account's [betaFeatures]) in through Settings -> Card reader login (signed out first when it is
     * signed in). The manifest's
     * process-lifecycle initializer is created first, as the system creates the manifest's providers as the app starts (Robolectric
     * creates none): the SDK's lifecycle starts the feature as the settings screen starts.
     */
    @Synchronized
    fun start(betaFeatures: List<String> = emptyList()) {
        sessions.SessionsKeyStore.install()
        val app = RuntimeEnvironment.getApplication() as DriverApp
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        accountServer().apply {
            cardPayment = backend
            accounts["cab7"] = OAuthServerStandIn.Account("secret", JSONObject().put("PUBLIC_NAME", "Cab 7").put("TIME_ZONE_ID", "UTC")
                .put("CURRENCY", "USD").put("TERMINAL_LOCALE", "en_US").put("COUNTRY_ID", "US").put("USER_UUID", "user-1")
                .put("ORGANIZATION_UUID", "org-1").put("FEATURES", JSONArray(listOf("PAYPAL_QRC", "VENMO_QRC", "GRATUITY"))).put("BETA_FEATURES", JSONArray(betaFeatures)))
        }
        // The device: an unmetered network, location on, the app's permissions granted.
        val network = NetworkCapabilities.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED).build()
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.forEach { it.onCapabilitiesChanged(ShadowNetwork.newInstance(1), network) }
        shadowOf(app.getSystemService(android.location.LocationManager::class.java)).setLocationEnabled(true)
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT)

        // Settings -> Card reader login: signed in, a tap signs out; signed out, it opens the sign-in page in the browser.
        val settings = Robolectric.buildActivity(MainPreferenceActivity::class.java).setup().also { screens += it }
        @Suppress("DEPRECATION") val login = settings.get().findPreference(settings.get().getString(R.string.pref_main_key_torlatro))
        if (app.isTorlatroLoggedIn) {
            login.onPreferenceClickListener.onPreferenceClick(login)
            await { (!app.isTorlatroLoggedIn).takeIf { it } }
        }
        login.onPreferenceClickListener.onPreferenceClick(login)
        browse(await { shadowOf(settings.get()).nextStartedActivity })
        await { app.isTorlatroLoggedIn.takeIf { it } }
        await { (TorlatroAuth.instance.getUserConfig() as? Success)?.value }
    }

    /**
     * The user leaves the app and comes back: the open [screens] stopped, the process lifecycle stops once 700 ms have passed (the
     * SDK stops its features), and the top screen started again (the SDK starts them).
     */
    fun leaveAndComeBack() {
        screens.forEach { it.pause().stop() }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(800))
        screens.last().restart().resume()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The SDK's requirements screen on [host] asks for Bluetooth: its button opens the system's request to turn it on, which the user
     * allows: Bluetooth comes on and the request's result goes back to the screen.
     */
    fun allowBluetooth(host: android.app.Activity) {
        await(100) { host.findViewById<android.view.View>(core.ResIds.requirementsButton)?.takeIf { it.isShown } }.performClick()
        val request = shadowOf(host).nextStartedActivityForResult.intent
        check(request.action == BluetoothAdapter.ACTION_REQUEST_ENABLE) { "asks for $request" }
        bluetooth(true)
        shadowOf(host).receiveResult(request, android.app.Activity.RESULT_OK, null)
    }

    /** Bluetooth turned on or off on the device: the adapter's state and the system's broadcast of it. */
    fun bluetooth(on: Boolean) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on)
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
            .putExtra(BluetoothAdapter.EXTRA_STATE, if (on) BluetoothAdapter.STATE_ON else BluetoothAdapter.STATE_OFF))
        shadowOf(Looper.getMainLooper()).idle()
    }
}
