package qrc

import analytics.dispatch.EventTracker2
import android.app.Activity
import android.os.Bundle
import android.os.Looper
import app.http.NetworkClientFactory
import app.http.Result2
import app.sdk.info.AppInfo
import app.user.SessionInfo
import auth.AuthClientFactory
import auth.ServiceUrlsSource
import auth.UserConfigStore
import com.torlatro.android.entities.CurrencyId
import com.torlatro.android.entities.TransactionConfig
import com.torlatro.android.entities.TransactionConfigEntry
import com.torlatro.android.entities.UserConfig
import com.torlatro.android.entities.UserInfo
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.core.permission.Prerequisite
import com.torlatro.sdk.feature.qrc.model.QrcCheckout
import com.torlatro.sdk.feature.qrc.paypal.PayPalQrcAction
import com.torlatro.sdk.feature.qrc.paypal.PayPalQrcFeature
import com.torlatro.sdk.features.Action
import com.torlatro.sdk.features.ActionUtils
import com.torlatro.sdk.ui.TorlatroActivity
import com.torlatro.sdk.ui.TorlatroResult
import com.zalsavel.android.auth.model.ServiceUrl
import com.zalsavel.android.auth.model.ServiceUrls
import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Success
import config.InitConfig
import context.factory.Keys
import core.AppServices
import core.ZettleSdk
import kotlinx.coroutines.flow.MutableStateFlow
import log.location.Location2
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import repository.RequirementsRepository
import requirements.RequirementsManager
import standin.qrc.QrcServiceStandIn
import java.util.UUID

/** The QR features run by the SDK's screen host against the QR service stand-in. */
@RunWith(RobolectricTestRunner::class)
// The SDK started on its own (as TorlatroLauncher.start runs it), not inside the driver app's start.
@Config(application = android.app.Application::class)
class QrcHostTest {
    private val service = QrcServiceStandIn()

    private val account = object : SessionInfo {
        override val userInfo: UserInfo = merchant()
        override val countryId = userInfo.countryId
        override val currency = CurrencyId.USD
        override val organizationUUID = userInfo.organizationUUID
        override val userUUID = userInfo.userUUID
        override val transactionConfig = TransactionConfig(
            mapOf(CurrencyId.USD to mapOf("PAYPAL_QRC" to TransactionConfigEntry(100, 500000, null))), 0, emptySet(),
        )
        override fun observeUserState() = kotlinx.coroutines.flow.flowOf(currentUserState())
        override fun currentUserState() = auth.Session.LoggedIn(userUUID, organizationUUID)
        override fun start() = Unit
        override fun stop() = Unit
    }

    @Before
    fun startSdk() {
        val network = object : NetworkClientFactory {
            override fun createBuilder() = OkHttpClient.Builder()
            override fun currentState() = Result2.Done
            override fun stateFlow() = MutableStateFlow<Result2>(Result2.Done)
            override fun getClientConfig() = OkHttpClient()
            override fun createNetworkClient(a: app.http2.ApiConfig?, p: app.http2.PaymentAction?, h: MutableList<kotlin.Pair<String, String>>?, host: String?, c: Long, r: Long, w: Long, call: Long?) = throw UnsupportedOperationException()
            override fun start() = Unit
            override fun stop() = Unit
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
        // The setting that points the service's host at the stand-in.
        val serviceUrls = object : ServiceUrlsSource {
            override fun getServiceUrls(key: String) =
                if (key == "qrc_service") Success(ServiceUrls(ServiceUrl(service.url))) else Failure(IllegalArgumentException(key))
        }
        val tracker = object : EventTracker2 {
            override fun track(event: EventTracker2.Event) = Unit
        }
        ZettleSdk.setEventTracker(tracker)
        PayPalQrcFeature.setup(registry)
        PayPalQrcFeature.internalInit(
            RuntimeEnvironment.getApplication(), serviceUrls,
            object : UserConfigStore {
                override fun getCachedUserConfig() = app.observable.MutableValue.create<UserConfig?>(UserConfig(account.userInfo, account.transactionConfig!!))
                override fun fetchUserConfig() = Result.success(UserConfig(account.userInfo, account.transactionConfig!!))
                override fun getUserConfigAsync(callback: (Result<UserConfig>) -> Unit) = callback(fetchUserConfig())
            },
            object : AuthClientFactory {},
            object : LocationInfo { override val location = Location2(40.7, -74.0) },
            tracker,
            object : AppInfo {
                override val appId = "test"
                override fun appKey() = "key"
                override fun userAgent() = "agent"
                override fun appVersion() = "1"
                override fun locale() = "en"
                override fun sdkVersion() = "1"
                override fun versionCode() = 1
            },
            false, false, InitConfig(false), Keys.INSTANCE.binding,
        )
        ZettleSdk.register(PayPalQrcFeature)
    }

    @After
    fun close() = service.close()

    /** Runs the host for [action] until it finishes, doing [step] while it waits; the result it handed back. */
    private fun run(action: Action, step: (TorlatroActivity) -> Unit): TorlatroResult? {
        val intent = if (action is com.torlatro.sdk.features.Payment) ActionUtils.charge(action, RuntimeEnvironment.getApplication())
        else android.content.Intent(RuntimeEnvironment.getApplication(), TorlatroActivity::class.java).putExtra("TorlatroSDKActivity::Action", action)
        val activity = Robolectric.buildActivity(TorlatroActivity::class.java, intent).setup().get()
        val deadline = System.currentTimeMillis() + 20000
        while (!activity.isFinishing && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
            step(activity)
            Thread.sleep(20)
        }
        assertTrue("the host did not finish", activity.isFinishing)
        val shadow = shadowOf(activity)
        return shadow.resultIntent?.getParcelableExtra<TorlatroResult>("TorlatroSDKActivity::Result")
    }

    @Test
    fun aQrPaymentRunsThroughTheScreenHost() {
        var paid = false
        var finished = false
        val result = run(PayPalQrcAction.Payment(UUID.randomUUID(), QrcCheckout(2500, listOf(QrcCheckout.Product("Ride", 2500))), "ride-9")) { activity ->
            val session = service.sessionIds.firstOrNull()
            if (!paid && session != null && service.sessionState(session) == "CREATED" && service.subscribed(session)) {
                paid = true
                Thread { service.buyerPays(session) }.start()
            }
            // Robolectric draws no frames, so the check mark's animation is ended here.
            val host = activity.supportFragmentManager.fragments.single().childFragmentManager.fragments.single()
            host.childFragmentManager.fragments.filterIsInstance<app.ui.feedback.CompletionFragment>().firstOrNull()?.let {
                if (!finished) { finished = true; it.onCompletionAnimationEnd() }
            }
        }
        val payment = (result as TorlatroResult.Completed<*>)
        assertTrue(paid)
        assertTrue(payment.toString(), payment is com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentResult.Completed)
    }

    @Test
    fun aQrPaymentIsRefundedThroughTheScreenHost() {
        service.pay(1800, "ride-12")
        var confirmed = false
        val result = run(PayPalQrcAction.Refund(UUID.randomUUID(), "ride-12", 0, "refund-12")) { activity ->
            activity.findViewById<android.view.View>(qrc.R.id.qrc_refund_confirm)?.takeIf { !confirmed }?.let {
                confirmed = true
                it.performClick()
            }
        }
        val refund = (result as com.torlatro.sdk.feature.qrc.paypal.ui.refund.PayPalQrcRefundResult.Completed).refund!!
        assertEquals(1800L, refund.amount)
        assertEquals("refund-12", refund.reference)
    }

    @Test
    fun inDevModeTheDeveloperPicksTheQrRefundsOutcome() {
        config.DevModeSettings.devModeEnabled = true
        try {
            val label = RuntimeEnvironment.getApplication().getString(qrc.R.string.qrc_dev_refund_paypal)
            val result = run(PayPalQrcAction.Refund(UUID.randomUUID(), "ride-14", 700, "refund-14")) { activity ->
                val items = ArrayList<android.view.View>()
                activity.window.decorView.findViewsWithText(items, label, android.view.View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
                items.firstOrNull()?.performClick()
            }
            val refund = (result as com.torlatro.sdk.feature.qrc.paypal.ui.refund.PayPalQrcRefundResult.Completed).refund!!
            assertEquals(700L, refund.amount)
            assertEquals("refund-14", refund.reference)
            // A failure picked ends the refund Failed, with the provider's reason.
            val notFound = RuntimeEnvironment.getApplication().getString(qrc.R.string.qrc_dev_refund_not_found)
            val failed = run(PayPalQrcAction.Refund(UUID.randomUUID(), "ride-15", 700, "refund-15")) { activity ->
                val items = ArrayList<android.view.View>()
                activity.window.decorView.findViewsWithText(items, notFound, android.view.View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
                items.firstOrNull()?.performClick()
            }
            val reason = (failed as com.torlatro.sdk.feature.qrc.paypal.ui.refund.PayPalQrcRefundResult.Failed).failureReason
            assertTrue("$reason", reason is com.torlatro.sdk.feature.qrc.paypal.refund.PayPalQrcRefundFailureReason.NotFound)
        } finally {
            config.DevModeSettings.devModeEnabled = false
        }
    }
}
