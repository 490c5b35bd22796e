package sdk

import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import app.cardreader.ui.ContrastModeFragment
import com.cyridor.driver.app.DriverApp
import com.torlatro.sdk.feature.tipping.ui.TipPercentageFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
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
     * chosen and the payment asks for the tip again in that mode; the first preset picked (the merchant's default 15%) goes with
     * the $25.00 fare to the backend.
     */
    @Test
    fun theTipChosenInTheAppGoesWithTheFareThroughThePhonesReader() {
        CardReaderTouchV1StandIn().attach(app)
        CardReaderFeatureStandIn.backend = backend.url
        CardReaderFeatureStandIn.start()
        turnTippingOn(percentage = true)
        val sdk = payByCard()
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
        settle { tipAsked() && sdk.findViewById<View>(tipping.R.id.preset_button_1) != null }

        sdk.findViewById<View>(tipping.R.id.preset_button_1)!!.performClick()
        settle { backend.payments.isNotEmpty() }
        assertEquals(listOf(2875L), backend.payments.values.map { it.amount })
    }
}
