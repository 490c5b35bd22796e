package com.zalsavel.ui.components

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ContextThemeWrapper
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import amount.OttoAmount
import app.resources.R
import app.ui.attrs2.Alignment
import app.select.SelectDialog
import com.zalsavel.ui.components.emptystate.OttoEmptyStateComponent
import com.zalsavel.ui.components.listitem.OttoListItemComponent
import com.zalsavel.ui.components.message.OttoMessageComponent
import com.zalsavel.ui.components.pagerindicator.OttoPagerIndicator
import com.zalsavel.ui.components.selectcomponent.SelectComponent
import com.zalsavel.ui.components.selectcomponent.SelectOption
import com.zalsavel.ui.components.selectcomponent.SelectOptionList
import com.zalsavel.ui.components.selectcontrol.RadiobuttonComponent
import com.zalsavel.ui.components.selectcontrol.RadiobuttonGroupComponent
import com.zalsavel.ui.components.selectcontrol.SwitchComponent
import com.zalsavel.ui.components.textfield.OttoTextField
import com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent
import indicator.DotState
import indicator.PagerIndicatorState
import listeners.StampListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ui.message.MessageLevel
import ui.size.ClickAction
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class UiKitComponentsTest {

    private val activity: Activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    private fun attrs(vararg pairs: Pair<Int, String>) =
        Robolectric.buildAttributeSet().apply { pairs.forEach { addAttribute(it.first, it.second) } }.build()

    @Test
    fun listItemAsTheReaderScreenGivesItRendersItsTexts() {
        val item = OttoListItemComponent(activity, attrs(
            R.attr.li_interactionMode to "0",
            R.attr.li_leadingPrimaryText to "Reader",
            R.attr.li_leadingSecondaryText to "Serial 1234",
            R.attr.li_trailingIcon to "@drawable/kit_select_icon"
        ))
        activity.setContentView(item)
        assertEquals("Reader", item.primaryTextView.text.toString())
        assertEquals(View.VISIBLE, item.middleContainer.visibility)
        assertEquals(View.GONE, item.trailingContainer.visibility)
        // interactive rows show the trailing icon and are tall enough to touch
        assertEquals(View.VISIBLE, item.trailingIconView.visibility)
        assertEquals(activity.resources.getDimensionPixelSize(R.dimen.minimum_size), item.minHeight)
        item.setLeadingPrimaryText(null)
        item.setLeadingSecondaryText("")
        assertEquals(View.GONE, item.middleContainer.visibility)
    }

    @Test
    fun staticListItemKeepsTrailingIconHidden() {
        val item = OttoListItemComponent(activity)
        item.setTrailingIconResource(R.drawable.kit_select_icon)
        assertEquals(View.GONE, item.trailingIconView.visibility)
        assertEquals(activity.resources.getDimensionPixelSize(R.dimen.minimum_size_2), item.minHeight)
    }

    @Test
    fun totalAmountPlacesCurrencyAndSignByAlignment() {
        val amount = OttoTotalAmountComponent(activity, attrs(R.attr.ta_primaryLabel to "0.00"))
        assertEquals("0.00", amount.valueTextView.text.toString())
        // the hidden copy of the symbol on the other side keeps the value centred
        fun assertValueCentred() {
            amount.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), 0)
            amount.layout(0, 0, 720, amount.measuredHeight)
            assertEquals(amount.currencyViewGroup.width, 2 * amount.valueTextView.left + amount.valueTextView.width)
        }
        amount.setOttoAmount(OttoAmount("EUR", "12.50", Alignment.END, isNegative = true))
        assertEquals("-12.50", amount.valueTextView.text.toString())
        assertEquals(View.VISIBLE, amount.currencyRightTextView.visibility)
        assertEquals(View.GONE, amount.currencyLeftTextView.visibility)
        assertValueCentred()
        amount.setOttoAmount(OttoAmount("€", "3.00", Alignment.START, isNegative = true))
        assertEquals("-€", amount.currencyLeftTextView.text.toString())
        assertEquals("3.00", amount.valueTextView.text.toString())
        assertValueCentred()
    }

    @Test
    fun switchTogglesAndReportsItsStateToAccessibility() {
        val switch = SwitchComponent(activity, attrs(R.attr.sc_title to "Tipping", R.attr.sc_isChecked to "true"))
        assertTrue(switch.isChecked)
        assertEquals("Tipping", switch.labelView.text.toString())
        var reported: Boolean? = null
        switch.addOnCheckedChangeListener(object : com.zalsavel.ui.components.selectcontrol.SelectControlComponent.OnCheckedChangeListener {
            override fun onCheckedChanged(view: View, newCheckedState: Boolean) { reported = newCheckedState }
        })
        switch.performClick()
        assertFalse(switch.isChecked)
        assertEquals(false, reported)
        val info = android.view.accessibility.AccessibilityNodeInfo.obtain()
        switch.onInitializeAccessibilityNodeInfo(info)
        assertTrue(info.isCheckable)
        assertFalse(info.isChecked)
    }

    @Test
    fun messageLevelsAndDismiss() {
        val message = OttoMessageComponent(activity, attrs(
            R.attr.OttoMessageType to "4", R.attr.OttoMessageTitle to "Declined", R.attr.OttoMessageIsDismissible to "true"
        ))
        assertEquals(View.VISIBLE, message.titleView.visibility)
        assertEquals(View.GONE, message.descriptionView.visibility)
        assertEquals(View.VISIBLE, message.trailingIcon.visibility)
        message.trailingIcon.performClick()
        assertEquals(View.GONE, message.visibility)
        assertEquals(MessageLevel.DEFAULT, MessageLevel.fromValue(7))
    }

    @Test
    fun textFieldMovesBetweenErrorSuccessAndDisabled() {
        val themed = ContextThemeWrapper(activity, com.google.android.material.R.style.Theme_MaterialComponents_Light)
        val field = OttoTextField(themed, attrs(R.attr.kit_title to "Tip 1", R.attr.kit_tintable to "true"))
        assertFalse(field.editTextField.isEnabled)
        val enabled = OttoTextField(themed)
        enabled.showError("Too high")
        assertEquals("Too high", enabled.inputLayout.error.toString())
        enabled.showError("")
        assertEquals("Too high", enabled.inputLayout.error.toString())
        enabled.setSuccessState()
        assertFalse(enabled.inputLayout.isErrorEnabled)
    }

    @Test
    fun pagerIndicatorKeepsAWindowOfDots() {
        val states = (0 until 8).associateWith { DotState.NORMAL }.toMutableMap()
        val state = PagerIndicatorState(5, states, -1, selectedPage = 0)
        assertEquals(DotState.SELECTED, state.dotStates[0])
        assertEquals(DotState.EDGE, state.dotStates[4])
        assertEquals(DotState.HIDDEN, state.dotStates[5])
        state.select(6)
        assertEquals(2, state.scrollPosition)
        assertEquals(DotState.EDGE, state.dotStates[2])
        assertEquals(DotState.SELECTED, state.dotStates[6])
        assertEquals(DotState.HIDDEN, state.dotStates[1])
    }

    @Test
    fun radioGroupKeepsOneButtonChecked() {
        val group = RadiobuttonGroupComponent(activity)
        val amount = RadiobuttonComponent(activity).apply { isChecked = true }
        val percent = RadiobuttonComponent(activity)
        group.addView(amount)
        group.addView(percent)
        var reported: Int? = null
        group.setOnCheckedChangeListener(object : RadiobuttonGroupComponent.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadiobuttonGroupComponent?, checkedId: Int) { reported = checkedId }
        })
        percent.performClick()
        assertTrue(percent.isChecked)
        assertFalse(amount.isChecked)
        assertEquals(percent.id, reported)
    }

    @Test
    fun pagerIndicatorShowsOneDotAPageAfterANewPager() {
        val pages = object : PagerAdapter() {
            override fun getCount() = 3
            override fun isViewFromObject(view: View, page: Any) = view === page
        }
        val indicator = OttoPagerIndicator(activity)
        indicator.setViewPager(ViewPager(activity).apply { adapter = pages })
        indicator.setViewPager(ViewPager(activity).apply { adapter = pages })
        assertEquals(3, indicator.dotsContainer.childCount)
    }

    @Test
    fun emptyStateStampAndSelectReachTheirCaller() {
        val empty = OttoEmptyStateComponent(activity)
        var taps = 0
        empty.clickAction = ClickAction { taps++ }
        empty.setCtaText("Retry")
        empty.ctaButton.performClick()
        assertEquals(1, taps)

        val stamp = StampComponent(activity)
        stamp.listener = object : StampListener { override fun onStampFinished() { taps++ } }
        stamp.onIconAnimationEnd()
        assertEquals(2, taps)

        val select = SelectComponent(ContextThemeWrapper(activity, com.google.android.material.R.style.Theme_MaterialComponents_Light))
        activity.setContentView(select)
        val dialog = SelectDialog().apply {
            arguments = Bundle().apply { putParcelable("EXTRAS_OPTIONS", SelectOptionList(listOf(SelectOption("Cash", null, null, null, UUID.randomUUID())))) }
        }
        select.dialog = dialog
        select.findViewById<View>(R.id.kit_selectButtonTextView).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(dialog.isAdded)
    }
}
