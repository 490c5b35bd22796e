/*
 * Manages editing of a list of tip presets as a small state machine. Callers send Intents to
 * dispatch, which runs reduce on the stored State and publishes the result through getState as
 * LiveData. Reset moves from InitialState to EditPredefinedOptions; Save and Dismiss return to
 * InitialState. mutate is handed to the store and reports saved percentages to the TippingService
 * when an edit ends with a changed list.
 */
package terminal.tipping

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import app.logging.Logger
import app.observable.MutableValue

import context.factory.KeyTag
import context.factory.Keys

import keypad.KeypadKey

import java.util.Currency

import livedata.toLiveData

import tipping.TippingService

/** This ViewModel is used to manage a predefined set of tipping options. */
class PredefinedOptionsViewModel private constructor(
    items: List<Int?>,
    currency: Currency,
    mode: TipMode,
    maxPercentage: Int,
    private val router: Lazy<TippingService>,
) : ViewModel() {

    /**
     * Resolves the TippingService from Keys lazily, so the lookup happens only when mutate first
     * sends an event.
     */
    private constructor(
        items: List<Int?>,
        currency: Currency,
        mode: TipMode,
        maxPercentage: Int,
    ) : this(
            items,
            currency,
            mode,
            maxPercentage,
            lazy { Keys.INSTANCE.resolve(KeyTag(TippingService::class.java), null) }
        )

    enum class TipMode { PERCENT, AMOUNT;

        companion object {
            /**
             * Index 0 gives PERCENT and 1 gives AMOUNT; any other index throws
             * ArrayIndexOutOfBoundsException.
             */
            fun getTipModeByIndex(index: Int): TipMode {
                return TipMode.values()[index]
            }
        }
    }


    enum class ItemError {
        NONE,
        EMPTY,
        GRATUITY_TOO_LOW,
        GRATUITY_TOO_HIGH
    }

    sealed class State {
        class InitialState(
            val items: List<Int?>,
            val currency: Currency,
            val mode: TipMode,
            val maxPercentage: Int
        ) : State()

        /**
         * modifiedOptions and editErrors line up by index with initialOptions. Reset builds all
         * three with the same size, and edits never change it.
         */
        data class EditPredefinedOptions(
            val initialOptions: List<Int?>,
            val modifiedOptions: List<Int?>,
            val currency: Currency,
            val maxPercentage: Int,
            val editMode: TipMode,
            val editErrors: List<ItemError>
        ) : State()
    }

    sealed class Intent {
        object Reset : Intent()
        class SetMode(val mode: TipMode) : Intent()
        object Save : Intent()
        object Dismiss : Intent()
        /**
         * digit is read only for RAW. index selects the entry to change, and an out-of-range index
         * changes nothing.
         */
        class EnterDigit(val key: KeypadKey, val index: Int, val digit: Int?) : Intent()
    }

    private val store = MutableValue.create<State>(State.InitialState(
        items = items,
        currency = currency,
        mode = mode,
        maxPercentage = maxPercentage
    ), ::mutate)


    private val state = store.toLiveData()

    fun getState(): LiveData<State> {
        return this.state
    }

    /**
     * Logs the old state, new state and intent at debug level on every dispatch, even when the
     * intent leaves the state unchanged.
     */
    fun dispatch(intent: Intent) {
        store.update { state ->
            val newState = reduce(state, intent)
            Logger.getLogger().debug(
                "State: $state -> $newState Intent: $intent"
            )
            newState
        }
    }

    internal fun mutate(oldState: State, newState: State) {
        if (oldState is State.EditPredefinedOptions && newState is State.InitialState) {
            // Dismiss restores initialOptions, so it sends nothing. Save sends only when the list
            // differs: an initial [10, null] saved as [10] does send, while a mode change alone
            // does not.
            if (oldState.initialOptions != newState.items) {
                router.value.handle(TippingService.Event.UpdateTippingPresetsEvent(percentages = newState.items.filterNotNull()))
            }
        }
    }

    private fun reduceEditing(
        current: State.EditPredefinedOptions,
        intent: Intent
    ): State {
        var result: State = current
        // Reset falls to the else branch here and leaves the edit state unchanged.
        when (intent) {

            is Intent.SetMode -> {
                result = current.copy(editMode = intent.mode)
            }

            is Intent.EnterDigit -> {

                val newModifiedOptions = current.modifiedOptions
                    .mapIndexed { index, item ->
                        if (index == intent.index) {
                            when (intent.key) {

                                // Appends the digit to the text, starting from empty for a blank
                                // entry, so 1 then 5 gives 15. Text too long for an Int becomes
                                // Int.MAX_VALUE, which is then flagged GRATUITY_TOO_HIGH.
                                KeypadKey.RAW -> "${item ?: ""}${intent.digit}".toIntOrNull() ?: Int.MAX_VALUE

                                // Drops the last digit, so 15 becomes 1 and 5 becomes empty text
                                // and therefore null; a null entry stays null.
                                KeypadKey.BACK -> "$item".dropLast(1).toIntOrNull()

                                // Appends two zeros, so 5 becomes 500, with the same Int.MAX_VALUE
                                // fallback as RAW.
                                KeypadKey.DOUBLE_ZERO -> "${item ?: ""}00".toIntOrNull() ?: Int.MAX_VALUE

                                else -> item
                            }
                        } else
                            item
                    }

                // Only the edited entry is revalidated. Null is EMPTY, below 1 is
                // GRATUITY_TOO_LOW, and above maxPercentage is GRATUITY_TOO_HIGH; with
                // maxPercentage 30, an entry of 35 is too high.
                val newErrors = current.editErrors.mapIndexed { index, error ->
                    if (index == intent.index) {
                        val item = newModifiedOptions[index]
                        when {
                            item == null -> ItemError.EMPTY
                            item < 1 -> ItemError.GRATUITY_TOO_LOW
                            item > current.maxPercentage -> ItemError.GRATUITY_TOO_HIGH
                            else -> ItemError.NONE
                        }
                    } else {
                        error
                    }

                }

                result = current.copy(modifiedOptions = newModifiedOptions, editErrors = newErrors)
            }

            is Intent.Save -> {
                // Keeps every non-null entry regardless of its error and adopts the edit mode.
                result = State.InitialState(
                    items = current.modifiedOptions.filterNotNull(),
                    currency = current.currency,
                    mode = current.editMode,
                    maxPercentage = current.maxPercentage
                )
            }

            Intent.Dismiss -> {
                // Discards the typed values but keeps the mode chosen during editing.
                result = State.InitialState(
                    items = current.initialOptions,
                    currency = current.currency,
                    mode = current.editMode,
                    maxPercentage = current.maxPercentage
                )
            }

            else -> Unit
        }

        return result
    }

    private fun reduceInitial(
        current: State.InitialState,
        intent: Intent
    ): State {

        var result: State = current
        when (intent) {

            is Intent.Reset -> {
                // Starts editing with both lists set to the current items and every error NONE;
                // other intents are ignored in this state.
                result = State.EditPredefinedOptions(
                    initialOptions = current.items,
                    modifiedOptions = current.items,
                    currency = current.currency,
                    maxPercentage = current.maxPercentage,
                    editMode = current.mode,
                    editErrors = List(current.items.size) { ItemError.NONE }
                )
            }

            else -> Unit
        }

        return result
    }

    /**
     * The when covers both State subclasses, so a new subclass needs its own branch here.
     */
    fun reduce(current: State, intent: Intent): State =
        when (current) {
            is State.InitialState -> reduceInitial(current, intent)
            is State.EditPredefinedOptions -> reduceEditing(current, intent)
        }

    class Factory(
        private val items: List<Int?>,
        private val currency: Currency,
        private val maxPercentage: Int,
        private val mode: TipMode,
    ) : ViewModelProvider.Factory {

        /**
         * Arguments are passed by name, so the Factory's different order of maxPercentage and mode
         * does not matter; a PredefinedOptionsViewModel is returned whatever modelClass asks for.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            PredefinedOptionsViewModel(
                items = items,
                currency = currency,
                mode = mode,
                maxPercentage = maxPercentage,
            ) as T
    }
}
