/*
 * Runs a tipping screen as a reducer state machine. A caller sends a TippingAction to dispatch.
 * dispatch passes the current state and the action to reduce, which routes by action type to one
 * handler, and the result is stored in stateStore and published through state. Each handler
 * matches the current TippingState and either builds the next state or returns the state it was
 * given. Most handlers leave states they do not handle unchanged. The timing in the Start action
 * picks the path: preset percentage options, direct amount entry, or an offer step that comes
 * before entry. TransactionValidator decides whether a chosen tip can end the flow in
 * TipAmountEntered.
 */
package com.torlatro.sdk.feature.tipping.ui

import card.reader.AccessibilityMode
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import gratuity.AmountTiming
import keypad.KeypadKey
import gratuity.TransactionValidator
import java.util.Currency
import keypad.KeypadDigit
import kotlin.math.pow
import livedata.toLiveData
import app.logging.Logger2 as Logger
import logging.tipping
import app.observable.MutableValue

/**
 * Holds no mutable fields besides stateStore. Every transition goes through reduce, so the private
 * handlers never write state themselves.
 */
class TippingViewModel : ViewModel() {

    /**
     * Inputs to the reducer. Each subtype's toString is the text that dispatch writes to the
     * tipping log. Start and OptionSelected print only their names, so amounts and option data
     * stay out of those log lines.
     */
    sealed class TippingAction {
        /**
         * Carries the transaction values that seed the flow. start honours it only while the state
         * is Initial or SelectAccessibilityMode; any other state ignores it. accessibilityMode is
         * carried into the result only on the PercentageGratuity path, where it lands in
         * ChooseTipping.
         */
        class Start(
            val amount: Long,
            val currency: Currency,
            val timing: AmountTiming,
            val total: Long,
            val isCustomAmount: Boolean,
            val accessibilityModes: List<AccessibilityMode>,
            val accessibilityMode: AccessibilityMode?
        ): TippingAction() {
            /**
             * Prints only the name, so amount, total and currency never reach the log line built
             * in dispatch.
             */
            override fun toString(): String = "Start"
        }

        /**
         * Only OfferTipping reacts to this; it moves to amount entry with a zero tip.
         */
        object AcceptTippingOffer : TippingAction() {
            override fun toString(): String = "AcceptTippingOffer"
        }

        /**
         * Ends the flow with a zero tip. It is accepted from ChooseTipping and OfferTipping.
         */
        object DeclineTippingOffer : TippingAction() {
            override fun toString(): String = "DeclineTippingOffer"
        }

        /**
         * Validates the tip being entered and either ends the flow or moves to the matching
         * invalid state. See pay.
         */
        object PayButtonClicked : TippingAction() {
            override fun toString(): String = "PayButtonClicked"
        }

        /**
         * The digit's key and value are read by round. A RAW key appends its value, DOUBLE_ZERO
         * appends two zeros, BACK removes the last place, and other keys change nothing.
         */
        class DigitPressed(val digit: KeypadDigit) : TippingAction() {
            override fun toString(): String = "DigitPressed(digit = $digit)"
        }


        /**
         * The option's gratuity field holds a percentage, as built by calculatePercentages, not a
         * money value.
         */
        class OptionSelected(val option: TippingOption) : TippingAction() {
            override fun toString(): String = "OptionSelected"
        }

        /**
         * From ChooseTipping, opens free percentage entry starting at zero.
         */
        object CustomOption : TippingAction() {
            override fun toString(): String = "CustomOption"
        }

        /**
         * In percentage entry this adds one percentage point. In amount entry it adds one major
         * currency unit. See increment.
         */
        object PlusButtonClicked : TippingAction() {
            override fun toString(): String = "PlusButtonClicked"
        }

        /**
         * Mirror of PlusButtonClicked. The value never goes below zero.
         */
        object MinusButtonClicked : TippingAction() {
            override fun toString(): String = "MinusButtonClicked"
        }

        /**
         * Switches custom entry from percentage to money amount and resets the entered tip to
         * zero.
         */
        object SwitchToAmount : TippingAction() {
            override fun toString(): String = "SwitchToAmount"
        }

        /**
         * Switches custom entry from money amount to percentage and resets the entered tip to
         * zero.
         */
        object SwitchToPercent : TippingAction() {
            override fun toString(): String = "SwitchToPercent"
        }

        /**
         * Steps back one screen, or wraps the state in Cancelled. See cancel for the exact
         * mapping.
         */
        object CancelAction : TippingAction() {
            override fun toString(): String = "Cancel"
        }

        /**
         * Leaves Cancelled by restoring the wrapped state, or leaves an accessibility state by
         * restoring the stored ChooseTipping.
         */
        object ContinueAction : TippingAction() {
            override fun toString(): String = "Continue"
        }

        /**
         * Accepted only from ChooseTipping.
         */
        object ShowAvailableAccessibilityModes : TippingAction() {
            override fun toString(): String = "ShowAvailableAccessibilityModes"
        }

        /**
         * Accepted only while the options are shown.
         */
        object HideAvailableAccessibilityModes : TippingAction() {
            override fun toString(): String = "HideAvailableAccessibilityModes"
        }

        /**
         * Accepted only while the options are shown. The mode is stored in
         * SelectAccessibilityMode, and a later Start reads it.
         */
        class SelectAccessibilityModeAction(val accessibilityMode: AccessibilityMode) : TippingAction() {
            override fun toString(): String = "SelectAccessibilityMode"
        }

        /**
         * Returns to the stored ChooseTipping from the accessibility states handled in
         * cancelAccessibilityMode.
         */
        object CancelAccessibilityMode : TippingAction() {
            override fun toString(): String = "CancelAccessibilityMode"
        }

    }

    /**
     * Every screen of the flow. Amounts are Long values. The step field uses the currency's minor
     * unit factor, so the amount-entry states count in minor units. Most subtypes are plain
     * classes without equals, so two states compare equal only when they are the same instance.
     */
    sealed class TippingState {
        /**
         * The state before Start. pressDigit and pay throw AssertionError if they receive it.
         */
        object Initial : TippingState() {
            override fun toString() = "Initial"
        }

        /**
         * Reached from Start with CustomTipSelection timing. It asks whether to tip at all before
         * any amount is entered.
         */
        class OfferTipping(
            val amount: Long,
            val currency: Currency,
            val total: Long,
            val isCustomAmount: Boolean,
            val accessibilityModes: List<AccessibilityMode>
        ) : TippingState() {
            /**
             * Only the amount is logged, not the other fields.
             */
            override fun toString() = "OfferTipping(amount = $amount)"
        }

        /**
         * Shows the preset percentage options. It is also the home state for custom entry and for
         * the accessibility screens, which keep a reference to it so they can return to it.
         */
        class ChooseTipping(
            val amount: Long,
            val currency: Currency,
            val total: Long,
            val isCustomAmount: Boolean,
            val timing: AmountTiming,
            val options: List<TippingOption>,
            val accessibilityModes: List<AccessibilityMode>,
            val accessibilityMode: AccessibilityMode?
        ) : TippingState() {
            override fun toString() = "ChooseTipping(amount = $amount)"
        }

        /**
         * Direct money entry. gratuity starts at 0 and grows through round using step.
         * hasZeroGratuity is true exactly when gratuity is 0, because start and acceptOffer set it
         * true and pressDigit sets it to rounded == 0L.
         */
        class EnteringTipAmount(
            val amount: Long,
            val currency: Currency,
            val gratuity: Long,
            val total: Long,
            val isCustomAmount: Boolean,
            val hasZeroGratuity: Boolean,
            val step: Long,
            val timing: AmountTiming,
            val accessibilityModes: List<AccessibilityMode>
        ) : TippingState() {
            /**
             * Logs amount and gratuity, so the entered tip appears in the tipping log.
             */
            override fun toString() = "EnteringTipAmount(amount = $amount, gratuity = $gratuity)"
        }

        /**
         * Produced by pay when the validator answers TooHigh or TooLow. result keeps that answer.
         * Any digit key returns to EnteringTipAmount, even if the value does not change.
         */
        class InvalidTipAmount(
            val amount: Long,
            val currency: Currency,
            val gratuity: Long,
            val total: Long,
            val timing: AmountTiming,
            val isCustomAmount: Boolean,
            val step: Long,
            val result: TransactionValidator.ValidationResult,
            val accessibilityModes: List<AccessibilityMode>
        ) : TippingState() {
            override fun toString() = "EnteringTipAmount(amount = $amount, gratuity = $gratuity)"
        }

        /**
         * Free percentage entry. gratuity holds whole percentage points, and total is amount plus
         * that percentage of amount. amountForPercent holds the total that ChooseTipping had,
         * which cancel later restores.
         */
        class EnteringCustomPercentOption(
            val amount: Long,
            val currency: Currency,
            val gratuity: Long,
            val total: Long,
            val amountForPercent: Long,
            val timing: AmountTiming,
            val isCustomAmount: Boolean,
            val options: List<TippingOption>,
            val accessibilityModes: List<AccessibilityMode>,
            val accessibilityMode: AccessibilityMode?
        ) : TippingState() {
            override fun toString() =
                "EnteringCustomPercentOption"
        }

        /**
         * Percentage entry that pay rejected. Digit, plus and minus all lead back to
         * EnteringCustomPercentOption, which clears result.
         */
        class NotValidCustomPercentOption(
            val amount: Long,
            val currency: Currency,
            val gratuity: Long,
            val total: Long,
            val amountForPercent: Long,
            val timing: AmountTiming,
            val options: List<TippingOption>,
            val isCustomAmount: Boolean,
            val result: TransactionValidator.ValidationResult,
            val accessibilityModes: List<AccessibilityMode>,
            val accessibilityMode: AccessibilityMode?
        ) : TippingState() {
            override fun toString() =
                "NotValidCustomPercentOption"
        }

        /**
         * Free money entry. gratuity is a money value built with step, and total is amount +
         * gratuity. amountForPercent again holds the ChooseTipping total for cancel.
         */
        class EnteringCustomAmountOption(
            val amount: Long,
            val currency: Currency,
            val gratuity: Long,
            val total: Long,
            val amountForPercent: Long,
            val timing: AmountTiming,
            val isCustomAmount: Boolean,
            val step: Long,
            val options: List<TippingOption>,
            val accessibilityModes: List<AccessibilityMode>,
            val accessibilityMode: AccessibilityMode?
        ) : TippingState() {
            override fun toString() =
                "EnteringCustomAmountOption"
        }

        /**
         * Money entry that pay rejected. amountForPercentValue carries the amountForPercent of the
         * state it came from, and every exit copies it back as amountForPercent. percentAmount is
         * filled in by pay.
         */
        class NotValidCustomAmountOption(
            val amount: Long,
            val currency: Currency,
            val gratuity: Long,
            val total: Long,
            val percentAmount: Long,
            val amountForPercentValue: Long,
            val timing: AmountTiming,
            val options: List<TippingOption>,
            val isCustomAmount: Boolean,
            val step: Long,
            val result: TransactionValidator.ValidationResult,
            val accessibilityModes: List<AccessibilityMode>,
            val accessibilityMode: AccessibilityMode?
        ) : TippingState() {
            override fun toString() =
                "NotValidCustomAmountOption"
        }

        /**
         * Final state. No handler moves out of it: every action returns it unchanged.
         * isOptionSelected is true only for a preset option or for declining from ChooseTipping.
         */
        class TipAmountEntered(
            val gratuity: Long,
            val timing: AmountTiming,
            val isOptionSelected: Boolean
        ) : TippingState() {
            override fun toString() = "TipAmountEntered(gratuity = $gratuity)"
        }

        /**
         * Keeps the state that was cancelled so ContinueAction can restore it. A second
         * CancelAction on a Cancelled state leaves it unchanged, so Cancelled never wraps another
         * Cancelled.
         */
        class Cancelled constructor(val previous: TippingState) : TippingState() {
            override fun toString() = "Cancelled"
        }

        /**
         * Overlay over a ChooseTipping, kept in chooseTipping for the way back.
         */
        class ShowAccessibilityModeOptions(
            val accessibilityModes: List<AccessibilityMode>,
            val chooseTipping: ChooseTipping
        ) : TippingState() {
            /**
             * Because ChooseTipping does not override equals, two of these are equal only when
             * they wrap the same ChooseTipping instance and have equal mode lists.
             */
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is ShowAccessibilityModeOptions) return false

                if (accessibilityModes != other.accessibilityModes) return false
                if (chooseTipping != other.chooseTipping) return false

                return true
            }

            /**
             * Combines the same two fields that equals compares, so equal objects get equal hash
             * codes.
             */
            override fun hashCode(): Int {
                var result = accessibilityModes.hashCode()
                result = 31 * result + chooseTipping.hashCode()
                return result
            }

            override fun toString(): String = "ShowAccessibilityModeOptions"
        }

        /**
         * Holds the chosen mode next to the ChooseTipping it came from. Start is accepted here and
         * rebuilds ChooseTipping from the action. CancelAction wraps this state in Cancelled.
         * Continue and CancelAccessibilityMode restore chooseTipping.
         */
        class SelectAccessibilityMode(
            val chooseTipping: ChooseTipping,
            val accessibilityMode: AccessibilityMode
        ) : TippingState() {
            /**
             * Compares chooseTipping by reference, because ChooseTipping has no equals override,
             * and compares the mode with its own equals.
             */
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is SelectAccessibilityMode) return false

                if (chooseTipping != other.chooseTipping) return false

                return accessibilityMode == other.accessibilityMode
            }

            /**
             * Uses the same fields as equals.
             */
            override fun hashCode(): Int {
                var result = chooseTipping.hashCode()
                result = 31 * result + accessibilityMode.hashCode()
                return result
            }

            override fun toString(): String = "SelectAccessibilityMode"
        }

        /**
         * Both fields are lateinit and are assigned only from inside the class. continueAction and
         * cancelAccessibilityMode map this state back to chooseTipping.
         */
        class SelectingAccessibilityMode protected constructor() : TippingState() {
            lateinit var chooseTipping: ChooseTipping
                private set
            private lateinit var accessibilityMode: AccessibilityMode

            /**
             * Reads both lateinit fields. Reading one that was never assigned throws
             * UninitializedPropertyAccessException.
             */
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is SelectingAccessibilityMode) return false

                if (chooseTipping != other.chooseTipping) return false

                return accessibilityMode == other.accessibilityMode
            }

            /**
             * Uses the same fields as equals and has the same lateinit requirement.
             */
            override fun hashCode(): Int {
                var result = chooseTipping.hashCode()
                result = 31 * result + accessibilityMode.hashCode()
                return result
            }

            override fun toString(): String = "SelectingAccessibilityMode"
        }

        /**
         * Reached from ShowAccessibilityModeOptions. Only ContinueAction leaves it, returning the
         * wrapped ChooseTipping. CancelAccessibilityMode leaves it unchanged.
         */
        class HideAccessibilityModeOptions(
            val chooseTipping: ChooseTipping
        ) : TippingState() {
            /**
             * Equal only when both wrap the same ChooseTipping instance.
             */
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is HideAccessibilityModeOptions) return false

                if (chooseTipping != other.chooseTipping) return false

                return true
            }

            override fun hashCode(): Int = chooseTipping.hashCode()

            override fun toString(): String = "HideAccessibilityModeOptions"
        }
    }


    /**
     * The single source of truth. It starts at Initial, and dispatch is the only writer here.
     */
    private val stateStore = MutableValue.create<TippingState>(TippingState.Initial)

    /**
     * Read-only view for observers, fed from stateStore.
     */
    val state: LiveData<TippingState> = stateStore.toLiveData()

    /**
     * Checks a candidate tip against the base amount and a limit value. Its answer is one of
     * Valid, TooHigh, TooLow or Skipped, and every pay and selectOption branch maps each answer to
     * a state.
     */
    private val validator = TransactionValidator.default()

    /**
     * A preset choice. title is the label such as "15%", amount is the total including the tip,
     * and gratuity is the percentage. Equality compares all three fields.
     */
    class TippingOption(val title: String, val amount: Long, val gratuity: Long) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is TippingOption) return false

            if (title != other.title) return false
            if (amount != other.amount) return false
            if (gratuity != other.gratuity) return false

            return true
        }

        // Folds title, amount and gratuity with the usual factor of 31, matching the fields that
        // equals compares.
        override fun hashCode(): Int {
            var result = title.hashCode()
            result = 31 * result + amount.hashCode()
            result = 31 * result + gratuity.hashCode()
            return result
        }

        // Unlike the action and state classes, this prints every field.
        override fun toString(): String {
            return "TippingOption(" +
                    "title=$title, " +
                    "amount=$amount, " +
                    "gratuity=$gratuity)"
        }
    }

    /**
     * Integer division truncates toward zero. For example, 15 percent of 1999 is 29985 / 100 =
     * 299.
     */
    private fun percentOf(percent: Int, value: Long) = value * percent / 100

    /**
     * Computes the same product over 100 as the Int overload. Since multiplication commutes,
     * swapped arguments give the same result. pay passes (percentage, amount), and addPercent
     * passes two Longs, which selects this overload.
     */
    private fun percentOf(value: Long, percent: Long) = value * percent / 100

    // Each option keeps its percentage as gratuity and the resulting total as amount
    private fun calculatePercentages(percentages: List<Int>, amount: Long) =
        percentages
            .filter { it > 0 }
            .map { TippingOption("$it%", percentOf(it, amount) + amount, it.toLong()) }

    /**
     * Total after adding a percentage tip. For example, addPercent(2000, 15) = 2000 + 300 = 2300.
     */
    private fun addPercent(base: Long, percent: Long) = base + percentOf(percent, base)

    /**
     * Never goes below zero. For example, subtract(50, 100) = 0. The default of 1 is one
     * percentage point in percent entry.
     */
    private fun subtract(base: Long, value: Long = 1) = (base - value).coerceAtLeast(0)

    // Applies a keypad key to the value; a result above the limit keeps the old value
    private fun round(base: Long, digit: KeypadDigit, step: Long = 1): Long {
        // With step 100, base 500 and RAW digit 7, the result is 5000 + 700 = 5700. DOUBLE_ZERO
        // turns 500 into 50000. BACK on 5700 gives 5700 / 1000 * 100 = 500. With step 1 the same
        // keys act on plain digits, so 57 becomes 5.
        val newGratuity = when (digit.key) {
            KeypadKey.RAW -> base.times(10).plus(digit.value * step)
            KeypadKey.DOUBLE_ZERO -> base * 100
            KeypadKey.BACK -> base / (step * 10) * step
            else -> base
        }

        // The limit scales with step. With step 100 it is 99999900, so at most six digits of whole
        // units fit. Returning base lets callers spot the refusal by comparing with the old value.
        return (if (newGratuity <= step * 999999) newGratuity else null)
            ?: base
    }

    // Number of minor units in one major unit of the currency
    private fun Currency.minorUnitFactor() = 10.0.pow(defaultFractionDigits).toLong()

    // Adds the step unless the result would exceed the limit
    private fun addClamped(base: Long, step: Long = 1): Long {
        // The limit of 999999 does not scale with step. For example, gratuity 999950 plus step 100
        // gives 1000050, which is over the limit, so 999950 is kept.
        val newAmount = base + step
        return (if (newAmount <= 999999) newAmount else null) ?: base
    }

    /**
     * Starting is accepted only from Initial or SelectAccessibilityMode. In any other state a
     * repeated Start is ignored, so a flow already in progress is not reset.
     */
    private fun start(state: TippingState, action: TippingAction.Start): TippingState {
        return when (state) {
            is TippingState.Initial, is TippingState.SelectAccessibilityMode -> {
                // The when covers each AmountTiming subtype, so every timing leads to exactly one
                // entry state.
                when (val timing = action.timing) {
                    is AmountTiming.PercentageGratuity -> {
                        // Options are computed once here from the base amount and then copied
                        // through later states. They are never recomputed, and cancel reuses them.
                        TippingState.ChooseTipping(
                            amount = action.amount,
                            currency = action.currency,
                            total = action.total,
                            isCustomAmount = action.isCustomAmount,
                            timing = timing,
                            options = calculatePercentages(timing.percentages, action.amount),
                            accessibilityModes = action.accessibilityModes,
                            accessibilityMode = action.accessibilityMode
                        )
                    }
                    is AmountTiming.TotalAmountGratuity -> {
                        // step is 1 for custom amounts. Otherwise it is the minor unit factor, for
                        // example 100 for a currency with two fraction digits, so each digit key
                        // adds whole major units.
                        TippingState.EnteringTipAmount(
                            amount = action.amount,
                            currency = action.currency,
                            gratuity = 0,
                            total = action.total,
                            isCustomAmount = action.isCustomAmount,
                            hasZeroGratuity = true,
                            step = if (action.isCustomAmount) 1 else action.currency.minorUnitFactor(),
                            timing = AmountTiming.TotalAmountGratuity,
                            accessibilityModes = action.accessibilityModes
                        )
                    }
                    is AmountTiming.CustomTipSelection -> {
                        // No amount is entered yet. AcceptTippingOffer opens entry, and
                        // DeclineTippingOffer ends with zero.
                        TippingState.OfferTipping(
                            action.amount,
                            action.currency,
                            action.total,
                            action.isCustomAmount,
                            action.accessibilityModes
                        )
                    }
                }
            }
            else -> state
        }
    }

    /**
     * Entry opened from here is tagged CustomTipSelection. cancel relies on that tag to send the
     * user back to OfferTipping instead of Cancelled.
     */
    private fun acceptOffer(
        state: TippingState,
        action: TippingAction.AcceptTippingOffer
    ): TippingState {
        return when (state) {
            is TippingState.OfferTipping -> {
                TippingState.EnteringTipAmount(
                    amount = state.amount,
                    currency = state.currency,
                    gratuity = 0,
                    total = state.total,
                    isCustomAmount = state.isCustomAmount,
                    hasZeroGratuity = true,
                    step = if (state.isCustomAmount) 1 else state.currency.minorUnitFactor(),
                    timing = AmountTiming.CustomTipSelection,
                    accessibilityModes = state.accessibilityModes
                )
            }
            else -> state
        }
    }

    /**
     * Both branches finish with a zero tip. isOptionSelected tells them apart: true from
     * ChooseTipping, false from OfferTipping.
     */
    private fun declineOffer(
        state: TippingState,
        action: TippingAction.DeclineTippingOffer
    ): TippingState {
        return when (state) {
            is TippingState.ChooseTipping -> {
                TippingState.TipAmountEntered(
                    gratuity = 0,
                    timing = state.timing,
                    isOptionSelected = true
                )
            }
            is TippingState.OfferTipping -> {
                TippingState.TipAmountEntered(
                    gratuity = 0,
                    timing = AmountTiming.CustomTipSelection,
                    isOptionSelected = false
                )
            }
            else -> state
        }
    }

    /**
     * In each editing state the key is applied with round, and the total is recomputed to match
     * the new gratuity.
     */
    private fun pressDigit(state: TippingState, action: TippingAction.DigitPressed): TippingState {
        return when (state) {
            is TippingState.EnteringTipAmount -> {
                // If round refused the key or nothing changed, the same state object is returned,
                // so no new state is built.
                val rounded = round(state.gratuity, action.digit, state.step)
                if (rounded == state.gratuity) state else TippingState.EnteringTipAmount(
                    state.amount,
                    state.currency,
                    rounded,
                    state.total,
                    state.isCustomAmount,
                    rounded == 0L,
                    state.step,
                    state.timing,
                    state.accessibilityModes
                )
            }

            is TippingState.InvalidTipAmount -> {
                // The rejected state is always replaced, even when the value is unchanged, so any
                // key press clears the validation result.
                val rounded = round(state.gratuity, action.digit, state.step)
                TippingState.EnteringTipAmount(
                    state.amount,
                    state.currency,
                    rounded,
                    state.total,
                    state.isCustomAmount,
                    rounded == 0L,
                    state.step,
                    state.timing,
                    state.accessibilityModes
                )
            }

            is TippingState.EnteringCustomPercentOption -> {
                // No step is passed, so percentages are typed as plain digits. For example, 1 then
                // 5 gives 15. With amount 2000 the total becomes addPercent(2000, 15) = 2300.
                val rounded = round(state.gratuity, action.digit)
                if (rounded == state.gratuity) state else TippingState.EnteringCustomPercentOption(
                    state.amount,
                    state.currency,
                    rounded,
                    addPercent(state.amount, rounded),
                    state.amountForPercent,
                    state.timing,
                    state.isCustomAmount,
                    state.options,
                    state.accessibilityModes,
                    state.accessibilityMode
                )
            }

            is TippingState.NotValidCustomPercentOption -> {
                // The rejected percentage is replaced by editable entry, and the result field is
                // dropped.
                val rounded = round(state.gratuity, action.digit)
                TippingState.EnteringCustomPercentOption(
                    state.amount,
                    state.currency,
                    rounded,
                    addPercent(state.amount, rounded),
                    state.amountForPercent,
                    state.timing,
                    state.isCustomAmount,
                    state.options,
                    state.accessibilityModes,
                    state.accessibilityMode
                )
            }

            is TippingState.EnteringCustomAmountOption -> {
                // Uses the state's step, so typing behaves as in EnteringTipAmount, and total is
                // amount + gratuity.
                val rounded = round(state.gratuity, action.digit, state.step)
                if (rounded == state.gratuity) state else TippingState.EnteringCustomAmountOption(
                    state.amount,
                    state.currency,
                    rounded,
                    state.amount + rounded,
                    state.amountForPercent,
                    state.timing,
                    state.isCustomAmount,
                    state.step,
                    state.options,
                    state.accessibilityModes,
                    state.accessibilityMode
                )
            }

            is TippingState.NotValidCustomAmountOption -> {
                // Restores amountForPercent from amountForPercentValue so that cancel can still
                // rebuild ChooseTipping with the original total.
                val rounded = round(state.gratuity, action.digit, state.step)
                TippingState.EnteringCustomAmountOption(
                    state.amount,
                    state.currency,
                    rounded,
                    state.amount + rounded,
                    state.amountForPercentValue,
                    state.timing,
                    state.isCustomAmount,
                    state.step,
                    state.options,
                    state.accessibilityModes,
                    state.accessibilityMode
                )
            }

            is TippingState.Initial -> throw AssertionError()
            else -> state
        }
    }

    /**
     * The plus button works only in custom entry. In every other state it does nothing.
     */
    private fun increment(
        state: TippingState,
        action: TippingAction.PlusButtonClicked
    ): TippingState {
        return when (state) {
            is TippingState.EnteringCustomPercentOption -> {
                // Adds one percentage point. At 999999 the value stays and the same state is
                // returned.
                val gratuity = addClamped(state.gratuity)
                if (gratuity == state.gratuity) state
                else TippingState.EnteringCustomPercentOption(
                    state.amount,
                    state.currency,
                    gratuity,
                    addPercent(state.amount, gratuity),
                    state.amountForPercent,
                    state.timing,
                    state.isCustomAmount,
                    state.options,
                    state.accessibilityModes,
                    state.accessibilityMode
                )
            }

            is TippingState.NotValidCustomPercentOption -> {
                // Leaving the rejected state always builds a new entry state, even if addClamped
                // kept the value.
                val gratuity = addClamped(state.gratuity)
                TippingState.EnteringCustomPercentOption(
                    state.amount,
                    state.currency,
                    gratuity,
                    addPercent(state.amount, gratuity),
                    state.amountForPercent,
                    state.timing,
                    state.isCustomAmount,
                    state.options,
                    state.accessibilityModes,
                    state.accessibilityMode
                )
            }

            is TippingState.EnteringCustomAmountOption -> {
                // Adds the minor unit factor rather than state.step, so plus adds one major unit
                // even when step is 1.
                val gratuity = addClamped(state.gratuity, state.currency.minorUnitFactor())
                if (gratuity == state.gratuity) state
                else TippingState.EnteringCustomAmountOption(
                    state.amount,
                    state.currency,
                    gratuity,
                    state.amount + gratuity,
                    state.amountForPercent,
                    state.timing,
                    state.isCustomAmount,
                    state.step,
                    state.options,
                    state.accessibilityModes,
                    state.accessibilityMode
                )
            }

            is TippingState.NotValidCustomAmountOption -> {
                // Same one-major-unit increment as the entry case, then returns to editable entry.
                val gratuity = addClamped(state.gratuity, state.currency.minorUnitFactor())
                TippingState.EnteringCustomAmountOption(
                    state.amount,
                    state.currency,
                    gratuity,
                    state.amount + gratuity,
                    state.amountForPercentValue,
                    state.timing,
                    state.isCustomAmount,
                    state.step,
                    state.options,
                    state.accessibilityModes,
                    state.accessibilityMode
                )
            }

            else -> state
        }
    }

    /**
     * The minus button works only in custom entry and never goes below zero.
     */
    private fun decrement(
        state: TippingState,
        action: TippingAction.MinusButtonClicked
    ): TippingState {
        return when (state) {
            is TippingState.EnteringCustomPercentOption -> {
                // At zero, subtract returns 0, which equals the old value, so the state is
                // returned unchanged.
                val gratuity = subtract(state.gratuity)
                if (gratuity == state.gratuity) state
                else TippingState.EnteringCustomPercentOption(
                    state.amount,
                    state.currency,
                    gratuity,
                    addPercent(state.amount, gratuity),
                    state.amountForPercent,
                    state.timing,
                    state.isCustomAmount,
                    state.options,
                    state.accessibilityModes,
                    state.accessibilityMode
                )
            }

            is TippingState.NotValidCustomPercentOption -> {
                // Lowers by one point and clears the validation result by returning to entry.
                val gratuity = subtract(state.gratuity)
                TippingState.EnteringCustomPercentOption(
                    state.amount,
                    state.currency,
                    gratuity,
                    addPercent(state.amount, gratuity),
                    state.amountForPercent,
                    state.timing,
                    state.isCustomAmount,
                    state.options,
                    state.accessibilityModes,
                    state.accessibilityMode
                )
            }

            is TippingState.EnteringCustomAmountOption -> {
                // Removes one major unit. For example, with factor 100, a gratuity of 50 becomes
                // 0, not -50.
                val gratuity = subtract(state.gratuity, state.currency.minorUnitFactor())
                if (gratuity == state.gratuity) state
                else TippingState.EnteringCustomAmountOption(
                    state.amount,
                    state.currency,
                    gratuity,
                    state.amount + gratuity,
                    state.amountForPercent,
                    state.timing,
                    state.isCustomAmount,
                    state.step,
                    state.options,
                    state.accessibilityModes,
                    state.accessibilityMode
                )
            }

            is TippingState.NotValidCustomAmountOption -> {
                // Same clamped decrement, then back to editable entry with amountForPercent
                // restored.
                val gratuity = subtract(state.gratuity, state.currency.minorUnitFactor())
                TippingState.EnteringCustomAmountOption(
                    state.amount,
                    state.currency,
                    gratuity,
                    state.amount + gratuity,
                    state.amountForPercentValue,
                    state.timing,
                    state.isCustomAmount,
                    state.step,
                    state.options,
                    state.accessibilityModes,
                    state.accessibilityMode
                )
            }

            else -> state
        }
    }

    /**
     * Switching modes discards the typed value. gratuity restarts at 0, so total restarts at
     * amount.
     */
    private fun switchToAmount(
        state: TippingState,
        action: TippingAction.SwitchToAmount
    ): TippingState {
        return when (state) {
            is TippingState.EnteringCustomPercentOption -> {
                // step follows the same rule as start: 1 for custom amounts, otherwise the minor
                // unit factor.
                TippingState.EnteringCustomAmountOption(
                    state.amount,
                    state.currency,
                    0,
                    total = state.amount,
                    amountForPercent = state.amountForPercent,
                    timing = state.timing,
                    isCustomAmount = state.isCustomAmount,
                    step = if (!state.isCustomAmount) state.currency.minorUnitFactor() else 1,
                    options = state.options,
                    accessibilityModes = state.accessibilityModes,
                    accessibilityMode = state.accessibilityMode
                )
            }
            is TippingState.NotValidCustomPercentOption -> {
                TippingState.EnteringCustomAmountOption(
                    state.amount,
                    state.currency,
                    0,
                    total = state.amount,
                    amountForPercent = state.amountForPercent,
                    timing = state.timing,
                    isCustomAmount = state.isCustomAmount,
                    step = if (!state.isCustomAmount) state.currency.minorUnitFactor() else 1,
                    options = state.options,
                    accessibilityModes = state.accessibilityModes,
                    accessibilityMode = state.accessibilityMode
                )
            }
            else -> state

        }
    }

    /**
     * The percentage path needs no step, because percentages are typed with step 1.
     */
    private fun switchToPercent(
        state: TippingState,
        action: TippingAction.SwitchToPercent
    ): TippingState {

        return when (state) {
            is TippingState.EnteringCustomAmountOption -> {
                TippingState.EnteringCustomPercentOption(
                    state.amount,
                    state.currency,
                    0,
                    total = state.amount,
                    amountForPercent = state.amountForPercent,
                    timing = state.timing,
                    isCustomAmount = state.isCustomAmount,
                    options = state.options,
                    accessibilityModes = state.accessibilityModes,
                    accessibilityMode = state.accessibilityMode
                )
            }
            is TippingState.NotValidCustomAmountOption -> {
                // amountForPercentValue becomes amountForPercent again, so cancel still has the
                // original total.
                TippingState.EnteringCustomPercentOption(
                    state.amount,
                    state.currency,
                    0,
                    total = state.amount,
                    amountForPercent = state.amountForPercentValue,
                    timing = state.timing,
                    isCustomAmount = state.isCustomAmount,
                    options = state.options,
                    accessibilityModes = state.accessibilityModes,
                    accessibilityMode = state.accessibilityMode
                )
            }
            else -> state
        }
    }

    /**
     * Validates the tip being entered. Valid ends the flow, TooHigh and TooLow move to the
     * matching rejected state, and Skipped ends the flow with a zero tip. Rejected and other
     * states are returned unchanged, so the user must edit before paying again.
     */
    private fun pay(state: TippingState, action: TippingAction.PayButtonClicked): TippingState {
        when (state) {
            is TippingState.EnteringCustomPercentOption -> {
                // The percentage is turned into money before validation. For example, 15 points on
                // amount 2000 gives 300. That value is checked against amountForPercent, the
                // ChooseTipping total.
                return when (val result = validator.validate(state.timing, percentOf(state.gratuity, state.amount), state.amount, state.amountForPercent)
                ) {
                    // The money value is passed on, not the percentage.
                    TransactionValidator.ValidationResult.Valid -> TippingState.TipAmountEntered(
                        percentOf(state.gratuity, state.amount),
                        state.timing,
                        false
                    )
                    // The typed percentage is kept so the user can correct it. result records
                    // which limit was crossed.
                    TransactionValidator.ValidationResult.TooHigh, TransactionValidator.ValidationResult.TooLow -> TippingState.NotValidCustomPercentOption(
                        state.amount,
                        state.currency,
                        state.gratuity,
                        state.total,
                        state.amountForPercent,
                        state.timing,
                        state.options,
                        state.isCustomAmount,
                        result,
                        state.accessibilityModes,
                        state.accessibilityMode
                    )
                    // Skipped ends the flow with a zero tip, whatever was typed.
                    TransactionValidator.ValidationResult.Skipped -> TippingState.TipAmountEntered(
                        0,
                        state.timing,
                        false
                    )
                }
            }

            is TippingState.Initial -> throw AssertionError()

            is TippingState.EnteringTipAmount -> {
                // Here the limit passed to the validator is state.total, the total given at Start.
                return when (val result = validator.validate(state.timing, state.gratuity, state.amount, state.total)
                ) {
                    TransactionValidator.ValidationResult.Valid -> TippingState.TipAmountEntered(
                        state.gratuity,
                        state.timing,
                        false
                    )
                    // Keeps step and timing so that cancel and further typing behave as before.
                    TransactionValidator.ValidationResult.TooHigh, TransactionValidator.ValidationResult.TooLow -> TippingState.InvalidTipAmount(
                        state.amount,
                        state.currency,
                        state.gratuity,
                        state.total,
                        state.timing,
                        state.isCustomAmount,
                        state.step,
                        result,
                        state.accessibilityModes
                    )
                    // A skipped check ends the flow with zero, as in the other branches.
                    TransactionValidator.ValidationResult.Skipped -> TippingState.TipAmountEntered(
                        0,
                        state.timing,
                        false
                    )
                }
            }

            is TippingState.EnteringCustomAmountOption -> {
                // Validation and the final state use CustomTipSelection regardless of the state's
                // own timing. The rejected state below still keeps state.timing.
                val timing = AmountTiming.CustomTipSelection
                // The entered money value is validated against amountForPercent, the ChooseTipping
                // total.
                return when (val result = validator.validate(timing, state.gratuity, state.amount, state.amountForPercent)
                ) {
                    TransactionValidator.ValidationResult.Valid -> TippingState.TipAmountEntered(
                        state.gratuity,
                        timing,
                        false
                    )
                    // percentAmount is computed as amountForPercent times amount over 100, using
                    // integer division.
                    TransactionValidator.ValidationResult.TooHigh, TransactionValidator.ValidationResult.TooLow -> TippingState.NotValidCustomAmountOption(
                        state.amount,
                        state.currency,
                        state.gratuity,
                        state.total,
                        percentAmount = state.amountForPercent * state.amount / 100,
                        state.amountForPercent,
                        state.timing,
                        state.options,
                        state.isCustomAmount,
                        state.step,
                        result,
                        state.accessibilityModes,
                        state.accessibilityMode
                    )
                    // As elsewhere, a skipped check ends the flow with a zero tip.
                    TransactionValidator.ValidationResult.Skipped -> TippingState.TipAmountEntered(
                        0,
                        timing,
                        false
                    )
                }
            }

            else -> return state
        }
    }

    /**
     * Only a ChooseTipping screen accepts a preset.
     */
    private fun selectOption(
        state: TippingState,
        action: TippingAction.OptionSelected
    ): TippingState {
        if (state !is TippingState.ChooseTipping) {
            return state
        }

        // The option stores a percentage. For example, "15%" on amount 2000 gives 300.
        val percentageValue = percentOf(action.option.gratuity, state.amount)
        // The option is checked against the total from Start.
        return when (validator.validate(state.timing, percentageValue, state.amount, state.total)
        ) {
            TransactionValidator.ValidationResult.Valid -> {
                TippingState.TipAmountEntered(percentageValue, state.timing, isOptionSelected = true)
            }
            TransactionValidator.ValidationResult.Skipped -> {
                TippingState.TipAmountEntered(0, state.timing, isOptionSelected = true)
            }
            // A preset that is too high leaves the screen as it is, so the user can pick again.
            TransactionValidator.ValidationResult.TooHigh -> {
                state
            }

            // A TooLow answer for a preset throws, and the error propagates out of reduce and
            // dispatch.
            TransactionValidator.ValidationResult.TooLow -> {
                throw AssertionError()
            }
        }
    }

    /**
     * Opens custom entry from the preset screen.
     */
    private fun selectCustomOption(
        state: TippingState,
        action: TippingAction.CustomOption
    ): TippingState {
        return when (state) {
            is TippingState.ChooseTipping -> {
                // total is reset to amount because no tip has been typed yet. The old total is
                // kept as amountForPercent, and cancel restores it from there.
                TippingState.EnteringCustomPercentOption(
                    state.amount,
                    state.currency,
                    0,
                    total = state.amount,
                    amountForPercent = state.total,
                    timing = state.timing,
                    isCustomAmount = state.isCustomAmount,
                    options = state.options,
                    accessibilityModes = state.accessibilityModes,
                    accessibilityMode = state.accessibilityMode
                )
            }

            else -> state
        }
    }

    /**
     * Only the preset screen can show the modes. The list comes from that screen, and the screen
     * itself is kept to return to.
     */
    private fun showAccessibilityModes(
        state: TippingState,
        action: TippingAction.ShowAvailableAccessibilityModes
    ): TippingState {
        return if (state is TippingState.ChooseTipping) {
            TippingState.ShowAccessibilityModeOptions(
                state.accessibilityModes,
                state)
        } else state
    }

    /**
     * Accepted only while the options are shown. The result keeps the same ChooseTipping.
     */
    private fun hideAccessibilityModes(
        state: TippingState,
        action: TippingAction.HideAvailableAccessibilityModes
    ): TippingState {
        return if (state is TippingState.ShowAccessibilityModeOptions)
            TippingState.HideAccessibilityModeOptions(state.chooseTipping)
        else state
    }

    /**
     * Stores the chosen mode and keeps the same ChooseTipping.
     */
    private fun selectAccessibilityMode(
        state: TippingState,
        action: TippingAction.SelectAccessibilityModeAction
    ): TippingState {
        return if (state is TippingState.ShowAccessibilityModeOptions)
            TippingState.SelectAccessibilityMode(state.chooseTipping, action.accessibilityMode)
        else state
    }

    /**
     * Returns the exact ChooseTipping instance that was stored, not a copy.
     */
    private fun cancelAccessibilityMode(
        state: TippingState,
        action: TippingAction.CancelAccessibilityMode
    ): TippingState {
        // HideAccessibilityModeOptions is not listed, so it stays unchanged under this action.
        return when (state) {
            is TippingState.SelectingAccessibilityMode -> {
                state.chooseTipping
            }
            is TippingState.ShowAccessibilityModeOptions -> {
                state.chooseTipping
            }
            is TippingState.SelectAccessibilityMode -> {
                state.chooseTipping
            }
            else -> state
        }
    }

    /**
     * Continue restores a saved state: the wrapped state for Cancelled, or the stored
     * ChooseTipping for three of the accessibility states.
     */
    private fun continueAction(
        state: TippingState,
        action: TippingAction.ContinueAction
    ): TippingState {
        // ShowAccessibilityModeOptions is not listed, so Continue does nothing while the options
        // are shown.
        return when (state) {
            is TippingState.Cancelled -> {
                // Returns the exact object that was cancelled, so entered values are restored as
                // they were.
                state.previous
            }
            is TippingState.SelectingAccessibilityMode -> {
                state.chooseTipping
            }
            is TippingState.HideAccessibilityModeOptions -> {
                state.chooseTipping
            }
            is TippingState.SelectAccessibilityMode -> {
                state.chooseTipping
            }
            else -> state
        }
    }

    /**
     * For first screens the state is wrapped in Cancelled. For custom entry the user goes back to
     * ChooseTipping. For amount entry the user goes back to OfferTipping only on the
     * CustomTipSelection path.
     */
    private fun cancel(state: TippingState, action: TippingAction.CancelAction): TippingState {
        return when (state) {
            is TippingState.Initial, is TippingState.OfferTipping, is TippingState.ChooseTipping, is TippingState.SelectAccessibilityMode -> {
                // Wrapping instead of replacing lets ContinueAction undo the cancel.
                TippingState.Cancelled(state)
            }
            is TippingState.EnteringCustomPercentOption -> {
                // amountForPercent is passed in the total slot, which restores the total the
                // preset screen had. The stored options are reused.
                TippingState.ChooseTipping(state.amount, state.currency, state.amountForPercent, state.isCustomAmount, state.timing, state.options, state.accessibilityModes, state.accessibilityMode)
            }
            is TippingState.EnteringCustomAmountOption -> {
                // Same restore as the percentage branch. Any typed amount is dropped.
                TippingState.ChooseTipping(state.amount, state.currency, state.amountForPercent, state.isCustomAmount, state.timing, state.options, state.accessibilityModes, state.accessibilityMode)
            }
            is TippingState.EnteringTipAmount -> {
                // Only entry opened through acceptOffer carries CustomTipSelection.
                // TotalAmountGratuity entry has no earlier screen, so it is wrapped in Cancelled.
                when (state.timing) {
                    AmountTiming.CustomTipSelection -> TippingState.OfferTipping(state.amount, state.currency, state.total, state.isCustomAmount, state.accessibilityModes)
                    else -> TippingState.Cancelled(state)
                }
            }
            is TippingState.InvalidTipAmount -> {
                // The rejected entry follows the same rule as EnteringTipAmount.
                when (state.timing) {
                    AmountTiming.CustomTipSelection -> TippingState.OfferTipping(state.amount, state.currency, state.total, state.isCustomAmount, state.accessibilityModes)
                    else -> TippingState.Cancelled(state)
                }
            }
            is TippingState.NotValidCustomPercentOption -> {
                // Returns to presets with the original total.
                TippingState.ChooseTipping(state.amount, state.currency, state.amountForPercent, state.isCustomAmount, state.timing, state.options, state.accessibilityModes, state.accessibilityMode)
            }
            is TippingState.NotValidCustomAmountOption -> {
                // The total is taken from amountForPercentValue, the field the rejected amount
                // state uses to carry it.
                TippingState.ChooseTipping(state.amount, state.currency, state.amountForPercentValue, state.isCustomAmount, state.timing, state.options, state.accessibilityModes, state.accessibilityMode)
            }
            else -> {
                // TipAmountEntered, Cancelled and the accessibility overlays are left as they are.
                state
            }
        }
    }

    /**
     * Computes the next state only from its arguments and the validator. It does not touch
     * stateStore, so calling it alone changes nothing that observers see. The when is an
     * expression over a sealed class, so a new action type will not compile until it gets a
     * branch.
     */
    fun reduce(state: TippingState, action: TippingAction): TippingState {


        return when (action) {
            is TippingAction.Start -> start(state, action)
            is TippingAction.AcceptTippingOffer -> acceptOffer(state, action)
            is TippingAction.DeclineTippingOffer -> declineOffer(state, action)
            is TippingAction.DigitPressed -> pressDigit(state, action)
            is TippingAction.PayButtonClicked -> pay(state, action)
            is TippingAction.OptionSelected -> selectOption(state, action)
            is TippingAction.CustomOption -> selectCustomOption(state, action)
            is TippingAction.PlusButtonClicked -> increment(state, action)
            is TippingAction.MinusButtonClicked -> decrement(state, action)
            is TippingAction.SwitchToAmount -> switchToAmount(state, action)
            is TippingAction.SwitchToPercent -> switchToPercent(state, action)
            is TippingAction.CancelAction -> cancel(state, action)
            is TippingAction.ContinueAction -> continueAction(state, action)
            is TippingAction.CancelAccessibilityMode -> cancelAccessibilityMode(state, action)
            is TippingAction.HideAvailableAccessibilityModes -> hideAccessibilityModes(state, action)
            is TippingAction.ShowAvailableAccessibilityModes -> showAccessibilityModes(state, action)
            is TippingAction.SelectAccessibilityModeAction -> selectAccessibilityMode(state, action)
        }
    }

    /**
     * The only way callers move the flow. It applies reduce to the value currently in stateStore.
     * An exception from a handler, such as an AssertionError, propagates out of this call.
     */
    fun dispatch(action: TippingAction) {
        // Uses the action's toString, so Start and OptionSelected appear by name only.
        Logger.tipping.d("Intent: $action")
        // The update lambda receives the current state, which keeps reduce working on the latest
        // stored value rather than on a copy read earlier.
        stateStore.update {
            reduce(it, action).also { next ->
                Logger.tipping.d("State: $it -> $next. Action: $action")
            }
        }
    }
}
