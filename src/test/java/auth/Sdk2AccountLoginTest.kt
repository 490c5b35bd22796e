package auth

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.lifecycle.LiveData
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
import org.junit.Before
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
import org.robolectric.Shadows.shadowOf
import standin.oauth.OAuthServerStandIn
import torlatro.TorlatroSession
import java.lang.reflect.Modifier
import java.net.HttpURLConnection
import java.net.URL

/**
 * S2 from the program's start: the settings screen's card-reader login signs in to the payment account through the
 * browser (OAuth), gets the merchant config, and signs out; the requirements check asks for the sign-in until it is done.
 */
@RunWith(RobolectricTestRunner::class)
class Sdk2AccountLoginTest {
    private val server = OAuthServerStandIn(RuntimeEnvironment.getApplication().getString(R.string.zalsavel_client_id)).apply {
        accounts["anna"] = OAuthServerStandIn.Account("secret", JSONObject()
            .put("PUBLIC_NAME", "Anna's Taxi").put("TIME_ZONE_ID", "Europe/Stockholm").put("CURRENCY", "SEK")
            .put("TERMINAL_LOCALE", "sv_SE").put("COUNTRY_ID", "SE").put("USER_UUID", "u-1").put("ORGANIZATION_UUID", "o-1"))
    }

    private val auth = listOf(TorlatroAuth::class.java, TorlatroAuth.Companion::class.java).flatMap { it.declaredFields.toList() }.first { it.name == "_instance" }
        .apply { isAccessible = true }
    private val authOwner: Any? get() = if (Modifier.isStatic(auth.modifiers)) null else TorlatroAuth.Companion
    private val holder = ActiveObservers::class.java.getDeclaredField("holder").apply { isAccessible = true }
    // The app's start keeps its sign-in and config holder for the process (its card-reader feature reads them): restored after.
    private val saved = listOf(auth.get(authOwner), holder.get(ActiveObservers))

    @After
    fun stop() {
        server.close()
        auth.set(authOwner, saved[0])
        holder.set(ActiveObservers, saved[1])
    }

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

    @Before
    fun resetSingletons() {
        // The SDK keeps its sign-in and the shared config holder for the process; the sandbox is shared between tests.
        auth.set(authOwner, null)
        holder.set(ActiveObservers, null)
        ActiveObservers.observers().clear()
        // A post to the session's state still queued when an earlier test's looper was reset would block every later post
        // (this test's own start posts too: run first).
        shadowOf(Looper.getMainLooper()).idle()
        val pending = LiveData::class.java.getDeclaredField("mPendingData").apply { isAccessible = true }
        pending.set(TorlatroSession.getInstance().authState, LiveData::class.java.getDeclaredField("NOT_SET").apply { isAccessible = true }.get(null))
    }

    private val context = RuntimeEnvironment.getApplication()

    /** The app's SDK start (DriverApp.initTorlatroSdk) again, its account-server setting pointed at the stand-in. */
    private fun start(): TorlatroAuth {
        context.getSharedPreferences("server_settings", 0).edit().putString("torlatro_server", server.url).commit()
        DriverApp::class.java.getDeclaredMethod("initTorlatroSdk").apply { isAccessible = true }.invoke(context)
        return TorlatroAuth.instance
    }

    @Test
    fun signInFromTheSettingsFetchesTheMerchantConfigAndSignOutEndsTheSession() {
        val auth = start()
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

        tap()
        await { session.authState.value as? AuthState2.LoggedOut }
        assertFalse(auth.isLoggedIn())
        assertTrue(server.refreshTokens.isEmpty())
        assertEquals(activity.getString(R.string.torlatro_signedout), login.summary)
    }

    @Test
    fun anExpiredTokenIsRefreshedAndARefusedRefreshSignsOut() {
        val auth = start()
        val session = TorlatroSession.getInstance()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        session.login(activity, -16777216)
        signInInBrowser(activity, "secret")
        await { session.authState.value as? AuthState2.LoggedIn }

        val tokens = context.getSharedPreferences("torlatro_auth_tokens", 0)
        val first = auth.getAccessTokenOrNull()!!
        tokens.edit().putLong("expires_at", 0).commit()
        assertNotEquals(first, auth.getAccessTokenOrNull())

        // The server no longer knows the refresh token: no token, and the account is signed out.
        server.refreshTokens.clear()
        tokens.edit().putLong("expires_at", 0).commit()
        assertNull(auth.getAccessTokenOrNull())
        await { session.authState.value as? AuthState2.LoggedOut }
        assertFalse(auth.isLoggedIn())
    }
}
