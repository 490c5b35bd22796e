package sdk

import android.os.Looper
import com.cyridor.dispatch.x.R
import com.torlatro.sdk.feature.cardreader.ui.CardReaderAction
import com.torlatro.sdk.ui.TorlatroActivity
import com.zalsavel.ui.components.selectcontrol.SelectControlComponent
import context.factory.KeyTag
import context.factory.Keys
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tipping.TippingService

/**
 * S5 from the SDK's public call ActionUtils.show(CardReaderAction.TippingSettings) -> the screen host -> TippingSettingsFragment -> TippingSettingsViewModel ->
 * the feature's TippingService, which loads the account's payment config from the card-payment backend (stand-in).
 */
@RunWith(RobolectricTestRunner::class)
class PayuiTippingSettingsHostTest {
    private val backend = standin.payment.CardPaymentBackendStandIn()

    @After fun stop() {
        backend.close()
        CardReaderFeatureStandIn.stop()
    }

    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    @Test
    fun theSettingsScreenLoadsTheAccountsTippingConfigFromTheBackendAndShowsIt() {
        CardReaderFeatureStandIn.backend = backend.url
        CardReaderFeatureStandIn.start(betaFeatures = listOf("isRefundTippingEnabled"))
        // What the feature's tipping service holds, watched.
        var latest: TippingService.State? = null
        Keys.INSTANCE.resolve(KeyTag(TippingService::class.java), null).state.addObserver { latest = it }

        // The SDK's public call for the screen.
        val intent = com.torlatro.sdk.features.ActionUtils.show(CardReaderAction.TippingSettings("https://example.invalid/tipping"), RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(TorlatroActivity::class.java, intent).setup().get()
        fun view(id: Int) = activity.findViewById<android.view.View>(id)
        val settings = androidx.lifecycle.ViewModelProvider(activity)[terminal.tipping.TippingSettingsViewModel::class.java]
        fun shown() = settings.state.value as? terminal.tipping.TippingSettingsViewModel.ViewState.Available
        idleUntil { shown() != null && view(cardreader.feature.ViewIds.progress).visibility == android.view.View.GONE }
        assertEquals(android.view.View.VISIBLE, view(cardreader.feature.ViewIds.tippingSwitch).visibility)
        // The account offers tipping (GRATUITY), as the switch shows.
        val tipping = view(cardreader.feature.ViewIds.tippingSwitch) as android.widget.Checkable
        assertEquals(shown()!!.isTippingEnabled, tipping.isChecked)
        // Both styles the backend offers are shown to choose from.
        assertEquals(android.view.View.VISIBLE, view(cardreader.feature.ViewIds.tippingStylesGroup).visibility)
        // Each control shows its title (the refund switch with the account's refund tipping).
        val titles = mapOf(cardreader.feature.ViewIds.tippingSwitch to R.string.tippingTitle, cardreader.feature.ViewIds.refundTippingSwitch to R.string.refundTippingLabel,
            cardreader.feature.ViewIds.tippingStyleAmount to R.string.tipping_action_amount_title, cardreader.feature.ViewIds.tippingStylePercentage to R.string.tipping_action_percent_title)
        titles.forEach { (id, words) -> assertEquals(activity.getString(words), (view(id) as SelectControlComponent).labelView.takeIf { it.isShown }?.text.toString()) }

        // Turning tipping on lets a style be picked; the one picked is stored through the TippingService.
        if (!tipping.isChecked) view(cardreader.feature.ViewIds.tippingSwitch).performClick()
        val percentage = view(cardreader.feature.ViewIds.tippingStylePercentage)
        idleUntil { shown()?.isTippingEnabled == true && percentage.isEnabled }
        fun style() = (latest as? TippingService.State.HasConfigurationState)?.configuration?.tippingSettings?.style
        // The screen draws each state a moment after it changes, setting the controls to it (their listeners send what they show):
        // a click before the last state is drawn is undone by that drawing. So each step waits for the screen as well.
        percentage.performClick()
        idleUntil { style() is gratuity.AmountTiming.PercentageGratuity && shown()?.activeStyle is gratuity.AmountTiming.PercentageGratuity }
        assertTrue("style: ${style()}, screen: ${shown()}", style() is gratuity.AmountTiming.PercentageGratuity && shown()?.activeStyle is gratuity.AmountTiming.PercentageGratuity)
        assertFalse((view(cardreader.feature.ViewIds.tippingStyleAmount) as android.widget.Checkable).isChecked)
        // Off again: stored off.
        view(cardreader.feature.ViewIds.tippingSwitch).performClick()
        fun tipsOn() = (latest as? TippingService.State.HasConfigurationState)?.configuration?.tippingSettings?.customTipEnabled
        idleUntil { tipsOn() == false && shown()?.isTippingEnabled == false && !tipping.isChecked }
        assertTrue("tipping: ${tipsOn()}, screen: ${shown()}", tipsOn() == false && shown()?.isTippingEnabled == false && !tipping.isChecked)
    }
}
