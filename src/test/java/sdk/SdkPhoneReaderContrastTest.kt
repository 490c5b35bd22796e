package sdk

import android.view.View
import com.torlatro.sdk.feature.tipping.ui.TipPercentageFragment
import app.cardreader.ui.ContrastModeFragment
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import readerui.meetRequirements
import readerui.settle
import standin.v1.CardReaderTouchV1StandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = PhoneWithNfc::class)
class SdkPhoneReaderContrastTest : SdkPaymentTest() {
    /**
     * S4's accessibility choice on the phone's reader (the reader that offers it): on the tip screen the customer asks for high
     * contrast: the reader offers its themes, the SDK host shows them (ContrastModeFragment) and the payment goes on in the chosen one.
     */
    @Test
    fun anAccessibilityModeChosenDuringThePaymentGoesToThePhonesReader() {
        CardReaderTouchV1StandIn().apply { attach(app) }
        CardReaderFeatureStandIn.backend = backend.url
        CardReaderFeatureStandIn.start()
        turnTippingOn(percentage = true)
        val sdk = payByCard()
        sdk.meetRequirements { sdk.tipScreens().any { it is TipPercentageFragment && it.isResumed } }
        sdk.findViewById<View>(tipping.R.id.ic_accessibility)!!.performClick()
        fun sheet() = sdk.tipScreens().firstOrNull { it.tag == "AccessibilityBottomSheet" }
        settle { sheet()?.view != null }
        sheet()!!.requireView().findViewById<View>(tipping.R.id.high_contrast_button).performClick()
        // The reader offers its high-contrast themes: the second one is chosen.
        fun theme() = sdk.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.filterIsInstance<ContrastModeFragment>()
            .firstOrNull { it.isResumed }?.requireView()?.findViewById<android.view.ViewGroup>(cardreader.feature.ViewIds.contrastOption2)?.getChildAt(0)
        settle { theme() != null }
        assertFalse(theming.isHighContrast(sdk.theme))
        theme()!!.performClick()
        // The payment goes on in that mode: the tip is asked again on the SDK's screen, now in the high-contrast theme.
        settle { theming.isHighContrast(sdk.theme) && sdk.tipScreens().any { it is TipPercentageFragment && it.isResumed } }
        assertTrue(theming.isHighContrast(sdk.theme))
    }
}
