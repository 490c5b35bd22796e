package sdk

import android.view.View
import android.widget.Checkable
import androidx.lifecycle.ViewModelProvider
import cardreader.feature.ViewIds
import com.torlatro.sdk.feature.cardreader.ui.CardReaderAction
import com.torlatro.sdk.features.ActionUtils
import com.torlatro.sdk.ui.TorlatroActivity
import driver2.SignedInDriverTest
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import readerui.settle
import standin.dispatch.DispatchServerStandIn
import standin.payment.CardPaymentBackendStandIn
import terminal.tipping.TippingSettingsViewModel

/**
 * A card payment from the cashier (a finished job's fare of $25.00 taken by card) on the SDK's payment screen, against the
 * backend stand-in, with the payment account signed in through the app's login. Each such test class starts the card-reader
 * feature, which is built once a JVM: one such test a class.
 */
abstract class SdkPaymentTest : SignedInDriverTest() {
    protected val backend = CardPaymentBackendStandIn()

    override fun prepare(server: DispatchServerStandIn) = offerCardPayments(server)

    @After fun closeBackend() {
        backend.close()
        CardReaderFeatureStandIn.stop()
    }

    /** The tipping settings screen the SDK opens (ActionUtils.show): tipping turned on, tips as [percentage]s or as an amount. */
    protected fun turnTippingOn(percentage: Boolean) {
        val screen = Robolectric.buildActivity(TorlatroActivity::class.java,
            ActionUtils.show(CardReaderAction.TippingSettings("https://example.invalid/tipping"), app)).setup()
        val settings = ViewModelProvider(screen.get())[TippingSettingsViewModel::class.java]
        fun shown() = settings.state.value as? TippingSettingsViewModel.ViewState.Available
        fun view(id: Int) = screen.get().findViewById<View>(id)
        // the screen draws each state a moment after it changes, setting its controls to it: each tap waits for the drawing
        settle(30000) { shown() != null && view(ViewIds.progress).visibility == View.GONE }
        if (!(view(ViewIds.tippingSwitch) as Checkable).isChecked) view(ViewIds.tippingSwitch).performClick()
        val style = view(if (percentage) ViewIds.tippingStylePercentage else ViewIds.tippingStyleAmount)
        settle(30000) { shown()?.isTippingEnabled == true && style.isEnabled }
        style.performClick()
        settle(30000) { shown()?.activeStyle != null && (shown()?.activeStyle is gratuity.AmountTiming.PercentageGratuity) == percentage && (style as Checkable).isChecked }
        check(shown()?.isTippingEnabled == true && (style as Checkable).isChecked)
        screen.pause().stop().destroy()
    }

    /** A finished job's fare to the card: the SDK's payment screen, which the card-in-hand screen starts. */
    protected fun payByCard(): TorlatroActivity =
        Robolectric.buildActivity(TorlatroActivity::class.java, shadowOf(aFinishedJobPaidByCard().get()).nextStartedActivityForResult.intent).setup().get()
}
