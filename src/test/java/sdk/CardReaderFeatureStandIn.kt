package sdk

import analytics.dispatch.EventTracker2
import app.http.NetworkClientFactory
import app.http.Result2
import app.http2.ApiClient2
import app.http2.AuthToken
import app.http2.ResultCache
import app.sdk.info.AppInfo
import app.user.SessionInfo
import auth.AuthClientFactory
import auth.ServiceUrlsSource
import auth.UserConfigStore
import com.torlatro.android.entities.CurrencyId
import com.torlatro.android.entities.TransactionConfig
import com.torlatro.android.entities.UserConfig
import com.torlatro.android.entities.UserInfo
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.core.permission.Prerequisite
import com.torlatro.sdk.feature.cardreader.ui.CardReaderFeature
import com.zalsavel.android.core.data.result.Failure
import config.InitConfig
import context.factory.Keys
import core.AppServices
import core.ZettleSdk
import http.createHttpClient
import kotlinx.coroutines.flow.MutableStateFlow
import log.location.Location2
import okhttp3.OkHttpClient
import org.robolectric.RuntimeEnvironment
import qrc.merchant
import repository.RequirementsRepository
import requirements.RequirementsManager

/**
 * The card-reader feature as the SDK's start builds it, once per test JVM (its components can't be
 * rebuilt): signed in, requirements met, and every backend client posting to [backend], the base URL
 * of the test's own stand-in server. Tests that show card-reader screens share it.
 */
object CardReaderFeatureStandIn {
    @Volatile
    var backend: String = "http://localhost:1/"

    private val account = object : SessionInfo {
        override val userInfo: UserInfo = merchant(features = setOf("PAYPAL_QRC", "VENMO_QRC", "GRATUITY"))
        override val countryId = userInfo.countryId
        override val currency = CurrencyId.USD
        override val organizationUUID = userInfo.organizationUUID
        override val userUUID = userInfo.userUUID
        override val transactionConfig = TransactionConfig(
            mapOf(CurrencyId.USD to emptyMap()), 0, setOf("com.zalsavel.reader.datecs.2", "com.zalsavel.reader.datecs.1"),
        )
        override fun observeUserState() = kotlinx.coroutines.flow.flowOf(currentUserState())
        override fun currentUserState() = auth.Session.LoggedIn(userUUID, organizationUUID)
        override fun start() = Unit
        override fun stop() = Unit
    }

    private val network = object : NetworkClientFactory {
        override fun createBuilder() = OkHttpClient.Builder()
        override fun currentState() = Result2.Idle
        override fun stateFlow() = MutableStateFlow<Result2>(Result2.Idle)
        override fun getClientConfig() = OkHttpClient()
        override fun createNetworkClient(a: app.http2.ApiConfig?, p: app.http2.PaymentAction?, h: MutableList<kotlin.Pair<String, String>>?, host: String?, c: Long, r: Long, w: Long, call: Long?) =
            ApiClient2(object : AuthToken {
                override fun invalidate() {}
                override fun signUrl(url: String) = backend + url
            }, createHttpClient { setCookiesStorage(ResultCache()) }, okhttp3.CookieJar.NO_COOKIES, backend)
        override fun start() = Unit
        override fun stop() = Unit
    }

    private var started = false

    /** Starts the feature the first time; later calls only make sure the SDK's registry is this one's. */
    @Synchronized
    fun start() {
        if (started) return
        started = true
        sessions.SessionsKeyStore.install()
        // The app's manifest declares no WorkManager start-up (library manifests are not merged); the
        // feature's update notifications schedule work, so it is initialized here.
        try {
            androidx.work.WorkManager.initialize(RuntimeEnvironment.getApplication(), androidx.work.Configuration.Builder().build())
        } catch (alreadyInitialized: IllegalStateException) {
        }
        val requirements = object : RequirementsRepository {
            override suspend fun checkApprovedPermissions(prerequisites: List<Prerequisite>) = emptyList<Prerequisite>()
            override fun getLogger() = RequirementsManager.create(RuntimeEnvironment.getApplication())
            override fun start() = Unit
            override fun stop() = Unit
        }
        val registry = lifecycle.ServiceRegistry()
        registry.register(SessionInfo::class.java, account)
        registry.register(NetworkClientFactory::class.java, network)
        registry.register(RequirementsRepository::class.java, requirements)
        AppServices.setRegistry(registry)
        val tracker = object : EventTracker2 {
            override fun track(event: EventTracker2.Event) = Unit
        }
        ZettleSdk.setEventTracker(tracker)
        val config = UserConfig(account.userInfo, account.transactionConfig)
        CardReaderFeature.setup(registry)
        CardReaderFeature.internalInit(
            RuntimeEnvironment.getApplication(),
            object : ServiceUrlsSource {
                override fun getServiceUrls(key: String) = Failure(IllegalArgumentException(key))
            },
            object : UserConfigStore {
                override fun getCachedUserConfig() = app.observable.MutableValue.create<UserConfig?>(config)
                override fun fetchUserConfig() = Result.success(config)
                override fun getUserConfigAsync(callback: (Result<UserConfig>) -> Unit) = callback(fetchUserConfig())
            },
            object : AuthClientFactory {},
            object : LocationInfo { override val location = Location2(59.3, 18.0) },
            tracker,
            object : AppInfo {
                override val appId = "driver"
                override fun appKey() = "key"
                override fun userAgent() = "agent"
                override fun appVersion() = "1.0"
                override fun locale() = "en"
                override fun sdkVersion() = "2.4.1"
                override fun versionCode() = 1
            },
            false, false, InitConfig(false), Keys.INSTANCE.binding,
        )
        ZettleSdk.register(CardReaderFeature)
        // Started as the SDK's process lifecycle starts it (the readers manager waits for this).
        com.torlatro.sdk.TorlatroSDKLifecycle().onStateChanged(androidx.lifecycle.ProcessLifecycleOwner.get(), androidx.lifecycle.Lifecycle.Event.ON_START)
    }
}
