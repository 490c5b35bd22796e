package sdk

import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import app.cardreader.ui.ContrastModeFragment
import com.cyridor.driver.app.DriverApp
import com.torlatro.sdk.ui.TorlatroActivity
import com.torlatro.sdk.feature.tipping.ui.TipPercentageFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import readerui.settle
import standin.v1.CardReaderTouchV1StandIn

/** The app on a phone with NFC: the phone is its own card reader (TouchV1), which the app saves as the account signs in. */
class PhoneWithNfc : DriverApp() {
    override fun onCreate() {
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        super.onCreate()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = PhoneWithNfc::class)
class SdkPhoneReaderTipTest : SdkPaymentTest() {
    /**
     * S4 on the phone's reader (the terminal's built-in reader, the stand-in behind its service), the reader that offers the
     * accessibility modes: with percentage tips turned on on the tipping settings screen, the tip is asked for in the app
     * (RequestInAppGratuity); the customer asks for high contrast: the reader's themes are shown (ContrastModeFragment), one is
     * chosen and the payment asks for the tip again drawn in that theme; the first preset picked (the merchant's default 15%) goes with
     * the $25.00 fare to the backend, which approves and finalizes it; the card taken out as the reader asks, the screen ends and the
     * cashier is paid.
     */
    @Test
    fun theTipChosenInTheAppGoesWithTheFareThroughThePhonesReader() {
        val reader = CardReaderTouchV1StandIn().apply { attach(app) }
        CardReaderFeatureStandIn.backend = backend.url
        CardReaderFeatureStandIn.start()
        turnTippingOn(percentage = true)
        val card = aFinishedJobPaidByCard()
        val toSdk = shadowOf(card.get()).nextStartedActivityForResult.intent
        val sdk = Robolectric.buildActivity(TorlatroActivity::class.java, toSdk).setup().get()
        CardReaderFeatureStandIn.allowBluetooth(sdk)
        fun tipAsked() = sdk.tipScreens().any { it is TipPercentageFragment && it.isResumed }
        settle { tipAsked() }

        sdk.findViewById<View>(tipping.R.id.ic_accessibility)!!.performClick()
        fun sheet() = sdk.tipScreens().firstOrNull { it.tag == "AccessibilityBottomSheet" }
        settle { sheet()?.view != null }
        sheet()!!.requireView().findViewById<View>(tipping.R.id.high_contrast_button).performClick()
        fun theme() = sdk.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.filterIsInstance<ContrastModeFragment>()
            .firstOrNull { it.isResumed }?.requireView()?.findViewById<ViewGroup>(cardreader.feature.ViewIds.contrastOption2)?.getChildAt(0)
        settle { theme() != null }
        theme()!!.performClick()
        // the second theme offered, black on yellow: the payment screen is drawn on its yellow
        fun background() = (sdk.window.decorView.background as? ColorDrawable)?.color
        settle { tipAsked() && sdk.findViewById<View>(tipping.R.id.preset_button_1) != null && background() == 0xFFFFEB3B.toInt() }
        assertEquals(0xFFFFEB3B.toInt(), background())

        sdk.findViewById<View>(tipping.R.id.preset_button_1)!!.performClick()
        settle { backend.payments.values.any { it.finalized } }
        assertEquals(listOf(2875L to true), backend.payments.values.map { it.amount to it.finalized })
        // the reader asks for the card (its display's text after the backend's answer went to the card): the customer takes it out;
        // the screen ends with the result, which reaches the cashier
        settle { reader.received.run { contains(1026) && lastIndexOf(1281) > indexOf(1026) } }
        reader.removeCard()
        settle { sdk.isFinishing }
        shadowOf(card.get()).receiveResult(toSdk, shadowOf(sdk).resultCode, shadowOf(sdk).resultIntent)
        card.pause().resume()
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(card.get()).resultCode)
        // the charged amount is paid at the cashier: the tip over the fare
        assertEquals(-3750L, app.cashierPaymentManager.getSession(card.get().intent.getLongExtra("job_id", 0)).findClient(card.get().intent.getLongExtra("client_id", 0)).balanceDue)
    }
}
