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

/**
 * Starts the payment SDK from the app: registers the features with the SDK's registry, so the
 * screen host finds them, and starts the payment account's sign-in.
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
        UserConfigProvider(TorlatroAuth.instance, TorlatroSession.getInstance().authState).getCachedUserConfig()
        AppServices.putManager(
            AuthenticatorTrigger::class.java,
            LoginManager(Authenticator(TorlatroAuth.instance), Dispatcher.DEFAULT, AuthProgressLogger()),
        )
    }
}
