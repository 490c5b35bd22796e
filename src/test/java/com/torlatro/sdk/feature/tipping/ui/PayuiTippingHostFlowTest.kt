package com.torlatro.sdk.feature.tipping.ui

import android.os.Looper
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.torlatro.sdk.feature.tipping.ui.TippingViewModel.TippingAction
import com.torlatro.sdk.feature.tipping.ui.TippingViewModel.TippingState
import amountformat.AmountFormatter
import gratuity.AmountTiming
import keypad.KeypadDigit
import keypad.KeypadKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tipping.R
import java.util.Currency
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class PayuiTippingHostFlowTest {

    private var last: TippingState? = null

    private fun awaitState(check: (TippingState?) -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check(last)) return
            Thread.sleep(10)
        }
        throw AssertionError("state stayed $last")
    }

    @Test
    fun acceptingTheOfferOnTheHostLeadsToTheKeypadAndPaysTheTypedTip() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        val viewModel = ViewModelProvider(activity)[TippingViewModel::class.java]
        viewModel.state.observeForever { last = it }
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, TippingHostFragment()).commitNow()
        viewModel.dispatch(
            TippingAction.Start(2000, Currency.getInstance("EUR"), AmountTiming.CustomTipSelection, 2000, false, emptyList(), null)
        )
        awaitState { it is TippingState.OfferTipping }
        activity.findViewById<Button>(R.id.yes_button).performClick()
        awaitState { it is TippingState.EnteringTipAmount }
        shadowOf(Looper.getMainLooper()).idle()

        // The host swapped the offer for the keypad entry, whose pay button shows the total with the typed tip.
        viewModel.dispatch(TippingAction.DigitPressed(KeypadDigit(KeypadKey.RAW, 5)))
        awaitState { it is TippingState.EnteringTipAmount && it.gratuity > 0 }
        val entering = last as TippingState.EnteringTipAmount
        val total = AmountFormatter.Builder().currency(entering.currency).locale(Locale.getDefault()).build().format(entering.total)
        val pay = activity.findViewById<Button>(R.id.pay_button)
        assertTrue(pay.text.toString(), pay.text.contains(total))
        pay.performClick()
        awaitState { it is TippingState.TipAmountEntered }
        assertEquals(entering.gratuity, (last as TippingState.TipAmountEntered).gratuity)
    }
}
