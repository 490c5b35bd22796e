/*
 * Declares the contract for choosing a card reader model: the current step is published as an
 * observable SelectorState, and every input arrives through accept as a SelectorAction. Inputs are
 * either user commands (Start, Stop, Select) or ScanResult outcomes. The Factory builds a
 * ReaderModelPicker around four things: a filter that narrows models by the transaction config,
 * the user-config stream, a dispatcher, and a ReaderModelPickerScanner made from the given
 * per-model scanner factory.
 */
package cardreader.pairing

import app.observable.Observable
import app.thread.Dispatcher
import com.torlatro.android.entities.TransactionConfig
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

public interface ModelSelector {
    public sealed class SelectorState {
        public object Initial : SelectorState() {
            public override fun toString(): String = "Initial"
        }

        public object Loading : SelectorState() {
            public override fun toString(): String = "Loading"
        }

        /**
         * toString shows only the entry count, so a list of three entries prints as
         * SelectModel[3].
         */
        public class SelectModel(public val models: List<ReaderModelEntry>) : SelectorState() {
            public override fun toString(): String = "SelectModel[${models.size}]"
        }

        /**
         * toString leaves out the successful flag, so a successful Done and an unsuccessful Done
         * for the same model log identically.
         */
        public class Done(public val model: ReaderModel, public val successful: Boolean) : SelectorState() {
            public override fun toString(): String = "Done[$model]"
        }

        public class Failed(private val reason: SelectionError) : SelectorState() {
            public override fun toString(): String = "Failed[$reason]"
        }
    }

    public enum class SelectionError {
        Cancelled, NoAvailableModel, NotAuthenticated
    }

    public val state: Observable<SelectorState>

    /**
     * This is the single input path for both user commands and scan outcomes, so callers and the
     * scanner feed the selector the same way.
     */
    public fun accept(action: SelectorAction)

    public sealed class SelectorAction {
        public object Start : SelectorAction() {
            public override fun toString(): String = "Start"
        }

        public object Stop : SelectorAction() {
            public override fun toString(): String = "Stop"
        }

        public class Select(public val model: ReaderModel) : SelectorAction() {
            public override fun toString(): String = "Select[$model]"
        }

        // Scan outcomes are modelled as SelectorActions so they re-enter the selector through
        // accept, just like user input.
        public sealed class ScanResult : SelectorAction() {
            public object NoUserConfig : ScanResult() {
                public override fun toString(): String = "NoUserConfig"
            }

            public object NoAvailableModels : ScanResult() {
                public override fun toString(): String = "NoAvailableModels"
            }

            /**
             * toString omits the model list, and Detected below likewise omits its model and
             * devices, so logs show only the outcome kind.
             */
            public class AvailableModels(public val models: List<ReaderModel>) : ScanResult() {
                public override fun toString(): String = "AvailableModels"
            }

            public class Detected(public val model: ReaderModel, public val devices: List<ReaderInfo>) :
                ScanResult() {
                public override fun toString(): String = "Detected"
            }
        }
    }

    public companion object Factory {
        /**
         * The same dispatcher instance is handed to both the picker and its scanner.
         */
        public fun create(
            userConfigs: Observable<UserConfig?>, dispatcher: Dispatcher,
            modelScannerFactory: (model: ReaderModel) -> ModelScanner
        ): ModelSelector = ReaderModelPicker(
            SupportedModelFilter, userConfigs, dispatcher,
            ReaderModelPickerScanner(dispatcher, modelScannerFactory)
        )

        // Keeps only the reader models listed as supported in the transaction config
        private object SupportedModelFilter : (TransactionConfig) -> List<ReaderModel> {
            // Keeps the order of getSupportedModels and keeps a model if any tag in
            // config.supportedReaders matches it. For supported models A, B and C where only B
            // matches a configured tag, the result is [B]. An empty supportedReaders list yields
            // an empty list.
            override fun invoke(config: TransactionConfig): List<ReaderModel> =
                SupportedReaderModels.getSupportedModels().filter { model ->
                    config.supportedReaders.any { model.matchesTag(it) }
                }
        }
    }
}
