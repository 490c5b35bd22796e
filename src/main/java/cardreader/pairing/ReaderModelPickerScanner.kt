/*
 * Runs one ModelScanner at a time for the picker. start builds a scanner for the model through
 * modelScannerFactory; the state change hook then subscribes to it and dispatches StartAction.
 * While active, each ScanningState the scanner emits replaces the device list in ScannerActive.
 * stop returns to ScannerIdle, which unsubscribes and dispatches StopAction.
 */
package cardreader.pairing

import app.observable.MutableValue
import app.observable.Observer
import app.thread.Dispatcher
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import cardreader.pairing.ModelScanner.ModelScannerAction.StartAction
import cardreader.pairing.ModelScanner.ModelScannerAction.StopAction
import cardreader.pairing.ModelScanner.ModelScannerState
import cardreader.pairing.ModelScanner.ModelScannerState.ScanningState
import cardreader.pairing.ReaderModelScanner.ScannerState
import cardreader.pairing.ReaderModelScanner.ScannerState.ScannerActive
import cardreader.pairing.ReaderModelScanner.ScannerState.ScannerIdle

/**
 * Scanner for a single model.
 *
 * The scanner accepts the intent to scan for a certain model. Then the multi-model scanner
 * will provide all scanning updates for this model.
 *
 * Only a single model can be scanner at the moment.
 */
internal class ReaderModelPickerScanner(
    private val dispatcher: Dispatcher,
    private val modelScannerFactory: (ReaderModel) -> ModelScanner,
    initialState: ScannerState = ScannerIdle,
) : ReaderModelScanner {

    override val state = MutableValue.create(initialState) { old, new ->
        handleStateChange(old, new)
    }

    /**
     * Ignores every other ModelScannerState; a scan update that arrives after stop leaves the idle
     * state unchanged.
     */
    private val stateObserver = object : Observer<ModelScannerState> {
        override fun onEvent(s: ModelScannerState) {
            (s as? ScanningState)?.let {
                state.update { old ->
                    if (old is ScannerActive) {
                        ScannerActive(old.model, it.devices, old.modelScanner)
                    } else {
                        old
                    }
                }
            }
        }
    }

    private fun handleStateChange(old: ScannerState, new: ScannerState) {
        // The observer is registered before StartAction is dispatched, so states the scanner emits
        // in response to the start reach it.
        if (old !is ScannerActive && new is ScannerActive) {
            new.modelScanner.state.addObserverWithContext(stateObserver, dispatcher)
            new.modelScanner.dispatch(StartAction)
        }
        if (old is ScannerActive && new !is ScannerActive) {
            old.modelScanner.state.removeObserver(stateObserver)
            old.modelScanner.dispatch(StopAction)
        }
    }

    override fun start(model: ReaderModel) {
        // Starting while active throws; the caller must stop first, as the picker does when it
        // leaves SelectModel.
        state.update { old ->
            when (old) {
                is ScannerIdle -> ScannerActive(model, emptyList(), modelScannerFactory(model))
                is ScannerActive -> throw AssertionError("Should stop before starting again")
            }
        }
    }

    /**
     * Stopping while already idle leaves the state unchanged and makes no scanner calls, since
     * neither branch of handleStateChange matches.
     */
    override fun stop() {
        state.update {
            ScannerIdle
        }
    }
}
