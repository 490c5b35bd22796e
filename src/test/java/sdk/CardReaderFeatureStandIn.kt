package sdk

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.cardreader.session.ReaderController
import app.http.ConnectivityNetworkClient
import auth.ActiveObservers
import com.torlatro.android.entities.CurrencyId
import com.torlatro.android.entities.TransactionConfig
import com.torlatro.android.entities.TransactionConfigEntry
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.core.permission.Prerequisite
import com.zalsavel.android.auth.ClientServicesRepository
import com.zalsavel.android.auth.TorlatroAuth
import com.zalsavel.android.auth.TorlatroAuthImpl
import com.zalsavel.android.auth.UserConfigRepository
import com.zalsavel.android.auth.model.ServiceUrl
import com.zalsavel.android.auth.model.ServiceUrls
import core.AppServices
import lifecycle.ServiceRegistry
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowNetwork
import qrc.merchant
import repository.RequirementsRepository
import requirements.RequirementsManager

/**
 * The card-reader feature the app's start built (DriverApp -> TorlatroLauncher), as a test needs it:
 * the payment account signed in with a merchant config (as the sign-in's config fetch leaves it), the
 * account's service URLs pointing at [backend], the base URL of the test's own stand-in server, an
 * unmetered network, the requirements met, and the feature started as the SDK's process lifecycle starts it.
 */
object CardReaderFeatureStandIn {
    @Volatile
    var backend: String = "http://localhost:1/"

    private val config = UserConfig(merchant(features = setOf("PAYPAL_QRC", "VENMO_QRC", "GRATUITY")), TransactionConfig(
        mapOf(CurrencyId.USD to mapOf("EMV" to TransactionConfigEntry(100L, 50000L, null))), 0, setOf("com.zalsavel.reader.datecs.2", "com.zalsavel.reader.datecs.1"),
    ))

    private val requirements = object : RequirementsRepository {
        override suspend fun checkApprovedPermissions(prerequisites: List<Prerequisite>) = emptyList<Prerequisite>()
        override fun getLogger() = RequirementsManager.create(RuntimeEnvironment.getApplication())
        override fun start() = Unit
        override fun stop() = Unit
    }

    private var started = false

    /** Signs the account in and points its services at [backend]; starts the feature the first time. */
    @Synchronized
    fun start() {
        sessions.SessionsKeyStore.install()
        val services = (TorlatroAuth.instance as TorlatroAuthImpl).services
        UserConfigRepository::class.java.getDeclaredField("cached").apply { isAccessible = true }.set(services.userConfigRepository, config)
        ClientServicesRepository::class.java.getDeclaredField("table").apply { isAccessible = true }
            .set(services.clientServicesRepository, mapOf("API" to ServiceUrls(ServiceUrl(backend)), "CARD-PAYMENT" to ServiceUrls(ServiceUrl(backend))))
        // The device reports an unmetered network to the network client the feature was built on (by this JVM's first start).
        val paymentConfig = context.factory.Keys.INSTANCE.resolve(context.factory.KeyTag(tipping.TippingService::class.java), null)
        val network = tipping.PaymentConfigurationManager::class.java.getDeclaredField("networkClient").apply { isAccessible = true }.get(paymentConfig)
        (ConnectivityNetworkClient::class.java.getDeclaredField("networkCallback").apply { isAccessible = true }.get(network) as ConnectivityManager.NetworkCallback)
            .onCapabilitiesChanged(ShadowNetwork.newInstance(1), NetworkCapabilities.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED).build())
        // Signed in (once); the tipping service sees the account sign
        // out and in again, so it loads the account's config from this test's backend.
        // The config an earlier test's backend gave stays cached for the same account: this test's backend is asked again.
        (tipping.PaymentConfigurationManager::class.java.getDeclaredField("cacheFile").apply { isAccessible = true }.get(paymentConfig) as java.io.File).delete()
        ActiveObservers.holder()!!.takeIf { it.userConfig !== config }?.onUserConfigUpdated(config)
        paymentConfig.handle(tipping.TippingService.Event.UserLogoutEvent)
        paymentConfig.handle(tipping.TippingService.Event.UserUpdateEvent(config))
        (AppServices.registry() as ServiceRegistry).register(RequirementsRepository::class.java, requirements)
        // Robolectric forgets an earlier test's receivers: the feature's location receiver, registered while the SDK runs,
        // is registered again with this test's app, so the SDK's next stop finds it.
        val components = feature.CardReaderFeatureHolder.get()!!
        val location = components.javaClass.getDeclaredField("heartbeat").apply { isAccessible = true }.get(components)
        if (location.javaClass.getDeclaredField("activeCount").apply { isAccessible = true }.getInt(location) > 0)
            RuntimeEnvironment.getApplication().registerReceiver(location as android.content.BroadcastReceiver, android.content.IntentFilter(android.location.LocationManager.MODE_CHANGED_ACTION))
        // So is its Bluetooth receiver, registered while its Bluetooth controller runs: its handler registers it again, for all its
        // broadcasts (adapter state, bond state, Classic discovery's results and end, service records).
        val handler = components.navigation.javaClass.getDeclaredField("stateHandler").apply { isAccessible = true }.get(components.navigation) as bluetooth.StateHandler
        (handler.javaClass.getDeclaredField("receiver").apply { isAccessible = true }.get(handler) as android.content.BroadcastReceiver?)
            ?.takeIf { receiver -> org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers.none { it.broadcastReceiver === receiver } }
            ?.let { handler.onStarted(RuntimeEnvironment.getApplication(), components.navigation as bluetooth.ConnectionWaiter) }
        if (!started) com.torlatro.sdk.TorlatroSDKLifecycle().onStateChanged(androidx.lifecycle.ProcessLifecycleOwner.get(), androidx.lifecycle.Lifecycle.Event.ON_START)
        started = true
        // The readers manager restores its readers before the test goes on. Its start waits for the main thread, which runs here.
        val readers = components.javaClass.getDeclaredField("stateSource").apply { isAccessible = true }.get(components) as ReaderController
        val state = readers.state.javaClass.getDeclaredField("value").apply { isAccessible = true }
        val end = System.currentTimeMillis() + 30_000
        while (state.get(readers.state).let { it is ReaderController.ReaderState.Loading || it is ReaderController.ReaderState.Paused } && System.currentTimeMillis() < end) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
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
