package qrc

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import auth.AuthState2
import com.cyridor.dispatch.x.R
import com.torlatro.sdk.feature.qrc.model.QrcCheckout
import com.torlatro.sdk.feature.qrc.paypal.PayPalQrcAction
import com.torlatro.sdk.feature.qrc.paypal.PayPalQrcFeatureHolder
import com.torlatro.sdk.feature.qrc.paypal.refund.PayPalQrcRefundFailureReason
import com.torlatro.sdk.feature.qrc.paypal.ui.refund.PayPalQrcRefundResult
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentResult
import com.torlatro.sdk.feature.qrc.venmo.VenmoQrcAction
import com.torlatro.sdk.feature.qrc.venmo.VenmoQrcFeatureHolder
import com.torlatro.sdk.features.ActionUtils
import com.torlatro.sdk.ui.TorlatroActivity
import com.torlatro.sdk.ui.TorlatroResult
import com.zalsavel.android.auth.AuthRedirectActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork
import standin.oauth.OAuthServerStandIn
import standin.qrc.QrcServiceStandIn
import torlatro.TorlatroAuthConfig
import torlatro.TorlatroConfigBuilder
import torlatro.TorlatroLauncher
import torlatro.TorlatroOptions
import torlatro.TorlatroSession
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/**
 * Q1-Q3 as a host app runs them (the README's example): both QR features registered in the SDK's builder, the SDK
 * started and the payment account signed in at the OAuth stand-in, whose service lookup names the QR stand-in; then
 * the activation, a QR payment paid and one the buyer cancels, a refund started through the SDK's public calls and
 * run by its screen host, and a payment after it.
 */
@RunWith(RobolectricTestRunner::class)
// A process of the host's own: the SDK keeps the account server of the process's first start, so no other start (the
// driver app's) may come first; instrumenting a package of its own gives this class a sandbox of its own.
@Config(application = Application::class, instrumentedPackages = ["standin.qrc"])
class QrcHostTest {
    private val app = RuntimeEnvironment.getApplication()
    private val service = QrcServiceStandIn(onboarded = setOf("VENMO"))
    private val usd = JSONObject().put("MIN_TRANSACTION_AMOUNT", 100).put("MAX_TRANSACTION_AMOUNT", 500000)
    private val server = OAuthServerStandIn(app.getString(R.string.zalsavel_client_id)).apply {
        qrc = service.url
        accounts["cab7"] = OAuthServerStandIn.Account("secret", JSONObject().put("PUBLIC_NAME", "Cab 7").put("TIME_ZONE_ID", "UTC")
            .put("CURRENCY", "USD").put("TERMINAL_LOCALE", "en_US").put("COUNTRY_ID", "US").put("USER_UUID", "u-7")
            .put("ORGANIZATION_UUID", "o-7").put("FEATURES", JSONArray(listOf("PAYPAL_QRC", "VENMO_QRC")))
            .put("ORGANIZATION_SETTINGS", JSONObject().put("HAS_PAYMENT_SETTINGS", true)
                .put("PAYPAL_QRC", JSONObject().put("enabled", true).put("checkoutEnabled", false))
                .put("VENMO_QRC", JSONObject().put("enabled", true).put("checkoutEnabled", true))),
            JSONObject().put("ENTRIES", JSONObject().put("USD", JSONObject().put("PAYPAL_QRC", usd).put("VENMO_QRC", usd))).put("AMOUNT", 0))
    }

    @After
    fun close() {
        service.close()
        server.close()
    }

    private fun <T> await(value: () -> T?): T {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(10)
        }
        error("timed out")
    }

    /** The browser [activity] opened on the account's page: signed in there, its redirect back to the app. */
    private fun browserSignsIn(activity: Activity) {
        val page = generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.data?.path == "/authorize" }?.data ?: return
        val form = page.buildUpon().appendQueryParameter("username", "cab7").appendQueryParameter("password", "secret").build()
        val connection = URL(form.toString()).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        val redirect = Uri.parse(connection.getHeaderField("Location"))
        Robolectric.buildActivity(AuthRedirectActivity::class.java, Intent(Intent.ACTION_VIEW, redirect)).create()
    }

    /** The account's sign-in as a host starts it. */
    private fun signIn() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        TorlatroSession.getInstance().login(activity, Color.BLACK)
        await { shadowOf(activity).peekNextStartedActivity() }
        browserSignsIn(activity)
        await { TorlatroSession.getInstance().authState.value as? AuthState2.LoggedIn }
    }

    /** Runs the SDK's screen host on [intent] (the host's startActivityForResult) until it finishes; its result. */
    private fun run(intent: Intent, step: (TorlatroActivity) -> Unit): TorlatroResult? {
        val activity = Robolectric.buildActivity(TorlatroActivity::class.java, intent).setup().get()
        val deadline = System.currentTimeMillis() + 30000
        val ended = HashSet<Any>()
        while (!activity.isFinishing && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
            step(activity)
            // Robolectric draws no frames, so the check mark's animation is ended here.
            fun completions(f: androidx.fragment.app.FragmentManager): List<androidx.fragment.app.Fragment> = f.fragments.flatMap { listOf(it) + completions(it.childFragmentManager) }
            completions(activity.supportFragmentManager).filterIsInstance<app.ui.feedback.CompletionFragment>().filter { ended.add(it) }.forEach { it.onCompletionAnimationEnd() }
            Thread.sleep(20)
        }
        assertTrue("the host did not finish", activity.isFinishing)
        return shadowOf(activity).resultIntent?.getParcelableExtra("TorlatroSDKActivity::Result")
    }

    /** The buyer at the stand-in does [buyer] to the payment session once the app shows its code. */
    private fun buyer(buyer: (String) -> Unit): (TorlatroActivity) -> Unit {
        var done = false
        return {
            val session = service.sessionIds.lastOrNull()
            if (!done && session != null && service.sessionState(session) == "CREATED" && service.subscribed(session)) {
                done = true
                Thread { buyer(session) }.start()
            }
        }
    }

    @Test
    fun aHostActivatesQrPaymentsTakesThemAndRefundsOne() {
        // The host's WorkManager, which its merged library manifest starts in an app (the SDK's analytics schedule work).
        androidx.work.WorkManager.initialize(app, androidx.work.Configuration.Builder().build())
        // The host's part, as the README shows it.
        TorlatroLauncher.start(TorlatroConfigBuilder.create(app, TorlatroAuthConfig().apply {
            clientId = app.getString(R.string.zalsavel_client_id)
            redirectUrl = app.getString(R.string.oauth_redirect_url_scheme) + "://" + app.getString(R.string.zalsavel_redirect_url_host)
            serverUrl = server.url
        }, TorlatroOptions()).addFeature(PayPalQrcFeatureHolder.PayPalQrcFeature).addFeature(VenmoQrcFeatureHolder.VenmoQrcFeature))
        signIn()
        // The device: an unmetered network, location on with a fix, its permissions granted.
        val network = NetworkCapabilities.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED).build()
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.forEach { it.onCapabilitiesChanged(ShadowNetwork.newInstance(1), network) }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).apply { setLocationEnabled(true) }.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 40.7; longitude = -74.0; time = System.currentTimeMillis()
        })

        // Q3: the PayPal activation onboards the merchant at the QR service.
        val activation = Robolectric.buildActivity(TorlatroActivity::class.java, ActionUtils.show(PayPalQrcAction.Activation, app)).setup().get()
        await { activation.findViewById<android.view.View>(qrc.R.id.qrc_activation_start)?.takeIf { it.isShown } }.performClick()
        val ready = app.getString(qrc.R.string.qrc_activation_ready)
        repeat(300) {
            if (activation.findViewById<TextView>(qrc.R.id.qrc_activation_status).text != ready) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
            Thread.sleep(20)
        }
        assertEquals(ready, activation.findViewById<TextView>(qrc.R.id.qrc_activation_status).text)
        assertTrue(service.isOnboarded("PAYPAL"))

        // Q1: 31.75 paid by PayPal.
        val paid = run(ActionUtils.charge(PayPalQrcAction.Payment(UUID.randomUUID(), QrcCheckout(3175, listOf(QrcCheckout.Product("Ride", 3175))), "ride-1"), app), buyer(service::buyerPays))
        assertTrue("$paid", paid is QrcPaymentResult.Completed)
        // Q1: 12.40 by Venmo, turned down by the buyer.
        val buyerCancels = buyer(service::buyerCancels)
        val cancelled = run(ActionUtils.charge(VenmoQrcAction.Payment(UUID.randomUUID(), QrcCheckout(1240, listOf(QrcCheckout.Product("Ride", 1240))), "ride-2"), app)) {
            // The first payment of a kind shows how to pay over the code: the merchant closes it with Back.
            if ((it.findViewById<android.view.ViewGroup>(qrc.R.id.qrc_host_overlay)?.childCount ?: 0) > 0) it.onBackPressed()
            buyerCancels(it)
            it.findViewById<android.view.View>(qrc.R.id.qrc_result_dismiss)?.takeIf { button -> button.isShown }?.performClick()
        }
        assertTrue("$cancelled", cancelled is TorlatroResult.Cancelled)

        // Q2: 10.00 of the PayPal payment refunded after the refund's own sign-in in the browser the SDK opens; then
        // more than what is left is refused.
        val refunded = run(refund(1000)) { browserSignsIn(it); it.findViewById<android.view.View>(qrc.R.id.qrc_refund_confirm)?.performClick() }
        assertEquals(1000L, (refunded as PayPalQrcRefundResult.Completed).refund!!.amount)
        val tooMuch = run(refund(3000)) { it.findViewById<android.view.View>(qrc.R.id.qrc_refund_confirm)?.performClick() }
        assertTrue("$tooMuch", (tooMuch as PayPalQrcRefundResult.Failed).failureReason is PayPalQrcRefundFailureReason.AmountTooHigh)
        // Q1 after the refund's sign-in: 20.00 paid with no second log-in.
        val again = run(ActionUtils.charge(PayPalQrcAction.Payment(UUID.randomUUID(), QrcCheckout(2000, listOf(QrcCheckout.Product("Ride", 2000))), "ride-3"), app), buyer(service::buyerPays))
        assertTrue("$again", again is QrcPaymentResult.Completed)
    }

    private fun refund(amount: Long) = Intent(app, TorlatroActivity::class.java)
        .putExtra("TorlatroSDKActivity::Action", PayPalQrcAction.Refund(UUID.randomUUID(), "ride-1", amount, "refund-1"))
}
