package sdk

import android.content.pm.PackageManager
import android.view.View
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
import readerui.meetRequirements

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
     * S4 on the phone's reader: with percentage tips turned on on the tipping settings screen, the tip is asked for in the app
     * (RequestInAppGratuity), and the first preset the cashier picks on the SDK's tip screen (the merchant's default 15%) goes with
     * the $25.00 fare to the reader.
     */
    @Test
    fun theTipChosenInTheAppGoesWithTheFareThroughThePhonesReader() {
        val reader = CardReaderTouchV1StandIn().apply { attach(app) }
        CardReaderFeatureStandIn.backend = backend.url
        CardReaderFeatureStandIn.start()
        turnTippingOn(percentage = true)
        val sdk = payByCard()
        sdk.meetRequirements { sdk.tipScreens().any { it is TipPercentageFragment && it.isResumed } }
        sdk.findViewById<View>(tipping.R.id.preset_button_1)!!.performClick()
        settle { backend.payments.isNotEmpty() }
        assertEquals(listOf(2875L), backend.payments.values.map { it.amount })
    }
}
