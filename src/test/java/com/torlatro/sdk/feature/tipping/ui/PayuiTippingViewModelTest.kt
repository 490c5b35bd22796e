package com.torlatro.sdk.feature.tipping.ui

import android.os.Looper
import com.torlatro.sdk.feature.tipping.ui.TippingViewModel.TippingAction
import com.torlatro.sdk.feature.tipping.ui.TippingViewModel.TippingState
import gratuity.AmountTiming
import gratuity.TransactionValidator
import keypad.KeypadDigit
import keypad.KeypadKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Currency

@RunWith(RobolectricTestRunner::class)
class PayuiTippingViewModelTest {

    private val viewModel = TippingViewModel()
    private var last: TippingState? = null

    private fun start(timing: AmountTiming) {
        viewModel.state.observeForever { last = it }
        viewModel.dispatch(
            TippingAction.Start(2000, Currency.getInstance("EUR"), timing, 2000, false, emptyList(), null)
        )
    }

    /** The state is published from the observable's thread: wait until the LiveData shows [check]. */
    private inline fun <reified T : TippingState> await(check: (T) -> Boolean = { true }): T {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            val s = last
            if (s is T && check(s)) return s
            Thread.sleep(10)
        }
        throw AssertionError("state stayed $last")
    }

    @Test
    fun choosingAPresetPercentagePaysThatShareOfTheAmount() {
        start(AmountTiming.PercentageGratuity(listOf(10, 15, 0)))
        val choose = await<TippingState.ChooseTipping>()
        // A 0% preset is not offered.
        assertEquals(listOf("10%", "15%"), choose.options.map { it.title })

        viewModel.dispatch(TippingAction.OptionSelected(choose.options[1]))
        val entered = await<TippingState.TipAmountEntered>()
        assertEquals(300L, entered.gratuity)
        assertTrue(entered.isOptionSelected)
    }

    @Test
    fun aTypedTipAboveTheAmountIsRefusedUntilCorrected() {
        start(AmountTiming.TotalAmountGratuity)
        await<TippingState.EnteringTipAmount>()
        // Whole currency units: 3, 0 gives 30.00 on a 20.00 payment.
        viewModel.dispatch(TippingAction.DigitPressed(KeypadDigit(KeypadKey.RAW, 3)))
        viewModel.dispatch(TippingAction.DigitPressed(KeypadDigit(KeypadKey.RAW, 0)))
        await<TippingState.EnteringTipAmount> { it.gratuity == 3000L }
        viewModel.dispatch(TippingAction.PayButtonClicked)
        val invalid = await<TippingState.InvalidTipAmount>()
        assertEquals(TransactionValidator.ValidationResult.TooHigh, invalid.result)

        viewModel.dispatch(TippingAction.DigitPressed(KeypadDigit(KeypadKey.BACK)))
        await<TippingState.EnteringTipAmount> { it.gratuity == 300L }
        viewModel.dispatch(TippingAction.PayButtonClicked)
        assertEquals(300L, await<TippingState.TipAmountEntered>().gratuity)
    }

    @Test
    fun payingWithoutATipSkipsIt() {
        start(AmountTiming.CustomTipSelection)
        await<TippingState.OfferTipping>()
        viewModel.dispatch(TippingAction.AcceptTippingOffer)
        await<TippingState.EnteringTipAmount>()
        viewModel.dispatch(TippingAction.PayButtonClicked)
        val entered = await<TippingState.TipAmountEntered>()
        assertEquals(0L, entered.gratuity)
    }
}
