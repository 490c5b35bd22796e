package com.torlatro.sdk.feature.tipping.ui

import android.os.Looper
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.torlatro.sdk.feature.tipping.ui.TippingViewModel.TippingAction
import com.torlatro.sdk.feature.tipping.ui.TippingViewModel.TippingState
import gratuity.AmountTiming
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import res.R
import java.util.Currency

@RunWith(RobolectricTestRunner::class)
class PayuiTipOfferScreenTest {

    @Test
    fun decliningTheOfferOnTheScreenEndsWithoutATip() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        val viewModel = ViewModelProvider(activity)[TippingViewModel::class.java]
        var last: TippingState? = null
        viewModel.state.observeForever { last = it }
        viewModel.dispatch(
            TippingAction.Start(2000, Currency.getInstance("EUR"), AmountTiming.CustomTipSelection, 2000, false, emptyList(), null)
        )
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, TipAmountFragment.create()).commitNow()

        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (last is TippingState.OfferTipping) return@repeat
            Thread.sleep(10)
        }
        activity.findViewById<Button>(R.id.no_button).performClick()
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (last is TippingState.TipAmountEntered) return@repeat
            Thread.sleep(10)
        }
        assertEquals(0L, (last as TippingState.TipAmountEntered).gratuity)
    }
}
