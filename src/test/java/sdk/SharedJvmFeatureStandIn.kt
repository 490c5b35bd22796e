package sdk

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import app.cardreader.session.ReaderController
import app.http.ConnectivityNetworkClient
import com.cyridor.dispatch.activity.MainPreferenceActivity
import com.cyridor.dispatch.x.R
import com.cyridor.driver.app.DriverApp
import com.zalsavel.android.auth.TorlatroAuth
import com.zalsavel.android.auth.TorlatroAuthImpl
import com.zalsavel.android.core.data.result.Success
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import standin.oauth.OAuthServerStandIn
import java.net.URL

/**
 * Only for SdkPaymentTipTest, whose tests share a JVM, until they are split one a class (src/test/fresh-jvm.txt) and use
 * CardReaderFeatureStandIn: then this file goes.
 * The card-reader feature the app's start built (DriverApp -> TorlatroLauncher), as a test uses it: the payment account signed
 * in through the app's own login (Settings -> Card reader login, the "browser" signing in) at the account server the SDK's start
 * was pointed at (its setting "torlatro_server": the OAuth stand-in serves there), whose service lookup names [backend] (the
 * test's own stand-in) as the card-payment service; the device on an unmetered network with location on.
 * The feature is built once a JVM, on that JVM's first app (Robolectric gives each test a new one): what it registered with that
 * first app (its payment config's network client, its location and Bluetooth receivers) is handed this test's network and
 * registered with this test's app again, and the feature is started as the SDK's process lifecycle starts it (Robolectric creates
 * no manifest provider, so the process lifecycle's initializer reports no start).
 */
object SharedJvmFeatureStandIn {
    @Volatile
    var backend: String = "http://localhost:1/"

    private var account: OAuthServerStandIn? = null
    private var started = false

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

    private fun <T> await(value: () -> T?): T {
        repeat(3000) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(10)
        }
        error("timed out")
    }

    /**
     * Signs the account in through Settings -> Card reader login (signed out first when it is signed in) and starts the feature.
     */
    @Synchronized
    fun start() {
        sessions.SessionsKeyStore.install()
        val app = RuntimeEnvironment.getApplication() as DriverApp
        accountServer().apply {
            cardPayment = backend
            accounts["cab7"] = OAuthServerStandIn.Account("secret", JSONObject().put("PUBLIC_NAME", "Cab 7").put("TIME_ZONE_ID", "UTC")
                .put("CURRENCY", "USD").put("TERMINAL_LOCALE", "en_US").put("COUNTRY_ID", "US").put("USER_UUID", "user-1")
                .put("ORGANIZATION_UUID", "org-1").put("FEATURES", JSONArray(listOf("PAYPAL_QRC", "VENMO_QRC", "GRATUITY"))))
        }
        // The device: an unmetered network, location on, its permissions granted.
        val network = NetworkCapabilities.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED).build()
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.forEach { it.onCapabilitiesChanged(ShadowNetwork.newInstance(1), network) }
        shadowOf(app.getSystemService(android.location.LocationManager::class.java)).setLocationEnabled(true)
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
        // The feature's payment config took the network client of this JVM's first app: this test's network reaches it too.
        val paymentConfig = context.factory.Keys.INSTANCE.resolve(context.factory.KeyTag(tipping.TippingService::class.java), null)
        val client = tipping.PaymentConfigurationManager::class.java.getDeclaredField("networkClient").apply { isAccessible = true }.get(paymentConfig)
        (ConnectivityNetworkClient::class.java.getDeclaredField("networkCallback").apply { isAccessible = true }.get(client) as ConnectivityManager.NetworkCallback)
            .onCapabilitiesChanged(ShadowNetwork.newInstance(1), network)

        // Settings -> Card reader login: signed in, a tap signs out; signed out, it opens the sign-in page in the browser.
        val settings = Robolectric.buildActivity(MainPreferenceActivity::class.java).setup()
        @Suppress("DEPRECATION") val login = settings.get().findPreference(settings.get().getString(R.string.pref_main_key_torlatro))
        if (app.isTorlatroLoggedIn) {
            login.onPreferenceClickListener.onPreferenceClick(login)
            await { (!app.isTorlatroLoggedIn).takeIf { it } }
        }
        login.onPreferenceClickListener.onPreferenceClick(login)
        CardReaderFeatureStandIn.browse(await { shadowOf(settings.get()).nextStartedActivity })
        await { app.isTorlatroLoggedIn.takeIf { it } }
        await { (TorlatroAuth.instance.getUserConfig() as? Success)?.value }

        // Robolectric forgets an earlier test's receivers: the feature's location receiver, registered while the SDK runs,
        // is registered again with this test's app, so the SDK's next stop finds it.
        val components = feature.CardReaderFeatureHolder.get()!!
        val location = components.javaClass.getDeclaredField("heartbeat").apply { isAccessible = true }.get(components)
        if (location.javaClass.getDeclaredField("activeCount").apply { isAccessible = true }.getInt(location) > 0)
            app.registerReceiver(location as android.content.BroadcastReceiver, android.content.IntentFilter(android.location.LocationManager.MODE_CHANGED_ACTION))
        // So is its Bluetooth receiver, registered while its Bluetooth controller runs: its handler registers it again, for all its
        // broadcasts (adapter state, bond state, Classic discovery's results and end, service records).
        val handler = components.navigation.javaClass.getDeclaredField("stateHandler").apply { isAccessible = true }.get(components.navigation) as bluetooth.StateHandler
        (handler.javaClass.getDeclaredField("receiver").apply { isAccessible = true }.get(handler) as android.content.BroadcastReceiver?)
            ?.takeIf { receiver -> shadowOf(app).registeredReceivers.none { it.broadcastReceiver === receiver } }
            ?.let { handler.onStarted(app, components.navigation as bluetooth.ConnectionWaiter) }
        // Robolectric creates no manifest provider, so the process lifecycle (the manifest's initializer) reports no start: the SDK's
        // lifecycle is told the app came to the foreground once (the feature, built once a JVM, stays started).
        if (!started) com.torlatro.sdk.TorlatroSDKLifecycle().onStateChanged(androidx.lifecycle.ProcessLifecycleOwner.get(), androidx.lifecycle.Lifecycle.Event.ON_START)
        started = true
        // The readers manager restores its readers before the test goes on. Its start waits for the main thread, which runs here.
        val readers = components.javaClass.getDeclaredField("stateSource").apply { isAccessible = true }.get(components) as ReaderController
        val state = readers.state.javaClass.getDeclaredField("value").apply { isAccessible = true }
        val end = System.currentTimeMillis() + 30_000
        while (state.get(readers.state).let { it is ReaderController.ReaderState.Loading || it is ReaderController.ReaderState.Paused } && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Bluetooth turned on or off as the feature (built once a JVM) sees it: the system's broadcast, and the SDK coming back to the
     * foreground, which it takes on the main looper, run here (a test's end drops what is left there, and the next test's feature
     * would keep the old state).
     */
    fun bluetooth(on: Boolean) {
        org.robolectric.Shadows.shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(on)
        RuntimeEnvironment.getApplication().sendBroadcast(android.content.Intent(android.bluetooth.BluetoothAdapter.ACTION_STATE_CHANGED)
            .putExtra(android.bluetooth.BluetoothAdapter.EXTRA_STATE, if (on) android.bluetooth.BluetoothAdapter.STATE_ON else android.bluetooth.BluetoothAdapter.STATE_OFF))
        com.torlatro.sdk.TorlatroSDKLifecycle().run {
            onStateChanged(androidx.lifecycle.ProcessLifecycleOwner.get(), androidx.lifecycle.Lifecycle.Event.ON_STOP)
            onStateChanged(androidx.lifecycle.ProcessLifecycleOwner.get(), androidx.lifecycle.Lifecycle.Event.ON_START)
        }
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
    }
}
