package auth

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import app.http2.PaymentAction
import core.AppServices
import lifecycle.ServiceRegistry
import repository.RequirementsRepository
import com.torlatro.sdk.core.permission.Prerequisite
import com.zalsavel.android.auth.AuthRedirectActivity
import com.zalsavel.android.auth.TorlatroAuth
import com.zalsavel.android.core.data.result.Success
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import com.cyridor.dispatch.activity.MainPreferenceActivity
import com.cyridor.dispatch.x.R
import com.cyridor.driver.app.DriverApp
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import standin.oauth.OAuthServerStandIn
import torlatro.TorlatroSession
import java.net.HttpURLConnection
import java.net.URL

/** The app as it starts once its payment-account server setting names the OAuth stand-in (up first, on a free port). */
class AccountServerSetApp : DriverApp() {
    override fun onCreate() {
        server = OAuthServerStandIn(getString(R.string.zalsavel_client_id)).apply {
            accounts["anna"] = OAuthServerStandIn.Account("secret", JSONObject()
                .put("PUBLIC_NAME", "Anna's Taxi").put("TIME_ZONE_ID", "Europe/Stockholm").put("CURRENCY", "SEK")
                .put("TERMINAL_LOCALE", "sv_SE").put("COUNTRY_ID", "SE").put("USER_UUID", "u-1").put("ORGANIZATION_UUID", "o-1"))
        }
        getSharedPreferences("server_settings", 0).edit().putString("torlatro_server", server.url).commit()
        super.onCreate()
    }

    companion object {
        lateinit var server: OAuthServerStandIn
    }
}

/**
 * S2 from the program's start: the settings screen's card-reader login signs in to the payment account through the
 * browser (OAuth), gets the merchant config, and signs out; the requirements check asks for the sign-in until it is done;
 * an expired token is refreshed, and a refused refresh signs out. The SDK keeps the sign-in of the process's first start:
 * instrumenting a package of its own gives this class a sandbox (a process) of its own, started once, by its one test.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = AccountServerSetApp::class, instrumentedPackages = ["standin.oauth"])
class Sdk2AccountLoginTest {
    private val server = AccountServerSetApp.server

    @After
    fun stop() = server.close()

    private fun <T> await(value: () -> T?): T {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(10)
        }
        error("timed out")
    }

    /** The "browser": opens the authorize page the app started, signs in, and follows the redirect back. */
    private fun signInInBrowser(activity: Activity, password: String) {
        val page = await { shadowOf(activity).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertTrue(page.data!!.getQueryParameter("scope")!!.split(' ').containsAll(listOf("READ:PAYMENT", "WRITE:PAYMENT")))
        val signIn = page.data!!.buildUpon().appendQueryParameter("username", "anna").appendQueryParameter("password", password).build()
        val connection = URL(signIn.toString()).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        val redirect = connection.getHeaderField("Location")?.let(Uri::parse) ?: return
        Robolectric.buildActivity(AuthRedirectActivity::class.java, Intent(Intent.ACTION_VIEW, redirect)).create()
    }

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun signInFromTheSettingsFetchesTheMerchantConfigAndSignOutEndsTheSession() {
        val auth = TorlatroAuth.instance
        val session = TorlatroSession.getInstance()
        val activity = Robolectric.buildActivity(MainPreferenceActivity::class.java).setup().get()
        @Suppress("DEPRECATION") val login = activity.findPreference(activity.getString(R.string.pref_main_key_torlatro))
        fun tap() = login.onPreferenceClickListener.onPreferenceClick(login)
        // The requirements check the SDK's start registered, looked up as the requirements screen does.
        val requirements = (AppServices.registry() as ServiceRegistry)[RequirementsRepository::class.java] as RequirementsRepository
        val needed = listOf(Prerequisite.Permission.Location, Prerequisite.Authentication.Granted(PaymentAction.Payment))
        shadowOf(context).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        // Unmet ones come back by priority: the sign-in first, then the location permission (only one of two granted).
        assertEquals(listOf(needed[1], needed[0]), runBlocking { requirements.checkApprovedPermissions(needed) })

        // A wrong password never comes back from the browser: still signed out.
        tap()
        signInInBrowser(activity, "wrong")
        assertFalse(auth.isLoggedIn())

        tap()
        signInInBrowser(activity, "secret")

        // The merchant config is fetched from the API service the lookup names, and the session's state follows it.
        val loggedIn = await { session.authState.value as? AuthState2.LoggedIn }
        assertEquals("Anna's Taxi", loggedIn.info.publicName)
        assertTrue(auth.isLoggedIn())
        assertEquals("Anna's Taxi", (auth.getUserConfig() as Success).value.userInfo.publicName)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Signed in as Anna's Taxi", login.summary)
        assertTrue(auth.getAccessTokenOrNull(*PaymentAction.Payment.scopesFor()) != null)
        shadowOf(context).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION)
        assertEquals(emptyList<Prerequisite>(), runBlocking { requirements.checkApprovedPermissions(needed) })

        // An expired token is refreshed.
        val tokens = context.getSharedPreferences("torlatro_auth_tokens", 0)
        val first = auth.getAccessTokenOrNull()!!
        tokens.edit().putLong("expires_at", 0).commit()
        assertNotEquals(first, auth.getAccessTokenOrNull())

        // Signing out from the settings revokes the refresh token.
        tap()
        await { session.authState.value as? AuthState2.LoggedOut }
        assertFalse(auth.isLoggedIn())
        assertTrue(server.refreshTokens.isEmpty())
        assertEquals(activity.getString(R.string.torlatro_signedout), login.summary)

        // Signed in again; the server no longer knows the refresh token: no token, and the account is signed out.
        tap()
        signInInBrowser(activity, "secret")
        await { session.authState.value as? AuthState2.LoggedIn }
        server.refreshTokens.clear()
        tokens.edit().putLong("expires_at", 0).commit()
        assertNull(auth.getAccessTokenOrNull())
        await { session.authState.value as? AuthState2.LoggedOut }
        assertFalse(auth.isLoggedIn())
    }
}
