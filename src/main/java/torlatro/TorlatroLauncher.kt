package torlatro

import config.DevModeSettings
import auth.AuthenticatorTrigger
import auth.Authenticator
import auth.AuthProgressLogger
import auth.LoginManager
import auth.UserConfigProvider
import app.thread.Dispatcher
import com.zalsavel.android.auth.BackendEnvironment
import com.zalsavel.android.auth.TorlatroAuth
import core.AppServices
import core.ZettleSdk
import analytics.dispatch.EventTracker2
import analytics.dispatch.DispatcherProvider
import analytics.dispatch.AnalyticsAdapter
import analytics.dispatch.EventUploader
import analytics.dispatch.HerdAttemptReport
import android.content.Context
import android.net.ConnectivityManager
import app.http.ConnectivityNetworkClient
import app.http.NetworkClientFactory
import app.sdk.info.BluetoothConfig
import app.sdk.info.DeviceInfo
import app.user.SessionInfo
import app.user.UserModule
import auth.AccountManager
import auth.ServiceUrlsFetcher
import auth.TorlatroAuthProvider
import com.torlatro.sdk.core.os.LocationInfoImpl
import com.torlatro.sdk.core.permission.PermissionModule
import config.InitConfig
import context.factory.Keys
import lifecycle.ServiceRegistry
import okhttp3.OkHttpClient
import repository.RequirementsRepository

/**
 * Starts the payment SDK from the app: registers the features with the SDK's registry, so the
 * screen host finds them, starts the payment account's sign-in, the SDK's shared services (network
 * client factory, account, requirements check) and builds each feature on them.
 */
object TorlatroLauncher {
    @JvmStatic
    fun start(builder: TorlatroConfigBuilder) {
        DevModeSettings.devModeEnabled = builder.options.enabled
        builder.features.forEach { ZettleSdk.register(it) }
        // The payment account: its sign-in, whose state the session shows, and the login the screens start.
        val authConfig = builder.authConfig
        TorlatroAuth.init(TorlatroAuth.Configuration.builder()
            .setContext(builder.context)
            .setAppName(authConfig.clientId.orEmpty())
            .setRedirectUrl(authConfig.redirectUrl.orEmpty())
            .setBackendEnvironment(BackendEnvironment(authConfig.serverUrl, authConfig.serverUrl))
            .build())
        val userConfig = UserConfigProvider(TorlatroAuth.instance, TorlatroSession.getInstance().authState)
        userConfig.getCachedUserConfig()
        AppServices.putManager(
            AuthenticatorTrigger::class.java,
            LoginManager(Authenticator(TorlatroAuth.instance), Dispatcher.DEFAULT, AuthProgressLogger()),
        )
        val context = builder.context
        val serviceUrls = ServiceUrlsFetcher(TorlatroAuth.instance)
        val network = ConnectivityNetworkClient(OkHttpClient(), context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager, serviceUrls)
        val account = UserModule(userConfig, null)
        val registry = ServiceRegistry()
        registry.register(NetworkClientFactory::class.java, network)
        registry.register(SessionInfo::class.java, account)
        registry.register(RequirementsRepository::class.java, PermissionModule(context, null, AccountManager(TorlatroAuth.instance), account, network))
        AppServices.setRegistry(registry)
        registry.startAll()
        // Built for the features only: the app's and the device's identity, analytics and location.
        val appInfo by lazy { DeviceInfo(context, authConfig.clientId.orEmpty(), BluetoothConfig.connectionInfo()) }
        val tracker by lazy { EventTracker2.Builder(context, builder.verbose).addAdapter(DispatcherProvider.create(account, appInfo))
            .addAdapter(AnalyticsAdapter.FACTORY.create(account, appInfo)).build().also { ZettleSdk.setEventTracker(it) } }
        val location by lazy { LocationInfoImpl(context, BluetoothConfig, Dispatcher.DEFAULT) }
        // The payment attempts' upload: one attempt report a process, at the server the settings give.
        EventUploader.sinks.removeAll { it.tag == "herd" }
        EventUploader.sinks.add(HerdAttemptReport.create(builder.verbose, builder.options.attemptReportServer))
        builder.features.forEach {
            it.setup(registry)
            it.internalInit(context, serviceUrls, userConfig, TorlatroAuthProvider(TorlatroAuth.instance), location, tracker, appInfo,
                false, builder.verbose, InitConfig(builder.options.enabled), Keys.INSTANCE.binding)
        }
    }
}
