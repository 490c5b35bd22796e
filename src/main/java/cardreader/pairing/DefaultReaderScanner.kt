/*
 * Runs a Bluetooth scan for card readers of one configured model as a state machine and publishes
 * its state through an observable value. Every action goes through applyAction, which picks a
 * reducer for the current state. Outside callers queue actions on the executor, while the scanner
 * thread applies device events directly. The mutate callback reacts to each transition: entering
 * InitializingScannerState starts a thread running doScan, leaving ScanningState closes the
 * scanner, and entering or leaving an active state adds or removes an observer on the optional
 * ReaderController. DoneState and FailedState ignore later actions, and an action that a state
 * does not accept throws InvalidActionException.
 */
package cardreader.pairing

import app.cardreader.session.readersCache
import app.logging.Logger2
import app.observable.MutableValue
import app.observable.Observer
import app.thread.Dispatcher
import bluetooth.Advertisement
import bluetooth.DeviceController
import bluetooth.ScanEventType
import card.reader.ReaderController
import cardreader.pairing.ModelScanner.ModelScannerAction
import cardreader.pairing.ModelScanner.ModelScannerAction.DeviceEvent
import cardreader.pairing.ModelScanner.ModelScannerAction.SelectAction
import cardreader.pairing.ModelScanner.ModelScannerAction.StartAction
import cardreader.pairing.ModelScanner.ModelScannerAction.StopAction
import cardreader.pairing.ModelScanner.ModelScannerState
import cardreader.pairing.ModelScanner.ModelScannerState.BluetoothDisabledState
import cardreader.pairing.ModelScanner.ModelScannerState.DoneState
import cardreader.pairing.ModelScanner.ModelScannerState.FailedState
import cardreader.pairing.ModelScanner.ModelScannerState.InitialState
import cardreader.pairing.ModelScanner.ModelScannerState.InitializingScannerState
import cardreader.pairing.ModelScanner.ModelScannerState.ScanningState
import cardreader.pairing.ModelScanner.ModelScannerState.StoppingScannerState
import cardreader.pairing.ModelScanner.ScanFailure
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import java.io.IOException
import java.util.concurrent.TimeoutException
import payment.state.ReaderStatus

/**
 * Default ModelScanner implementation.
 */
internal class DefaultReaderScanner(
    private val connector: DeviceController,
    private val config: Reader,
    private val dispatcher: app.thread.ThreadFactory = app.thread.ThreadFactory,
    private val executor: Dispatcher = Dispatcher.readersCache,
    private val stateHolder: ReaderController?,
    initialState: ModelScannerState = InitialState
) : ModelScanner {

    /**
     * Combines the model with this instance's hash code; it serves as the logger key and as part
     * of the scanner thread's name.
     */
    private val scannerId = "${config.model}-${hashCode()}"
    private val logger: Logger2 = Logger2.getLogger().get(scannerId)

    /**
     * Thrown by the reducers inside state.update, so it reaches whoever applied the action: the
     * executor task or the scanner thread.
     */
    class InvalidActionException(state: ModelScannerState, action: ModelScannerAction) :
        AssertionError("Invalid action $action in state $state")

    /**
     * External callers are queued on the executor. The scanner thread calls applyAction directly, so
     * device events are reduced on that thread instead.
     */
    override fun dispatch(action: ModelScannerAction) =
        executor.execute { applyAction(action) }

    /**
     * Reduces the action against the current state inside state.update and logs each transition.
     * doScan uses the Boolean that update returns to decide whether to read scan events at all.
     */
    private fun applyAction(action: ModelScannerAction) =
        state.update { modelScanner ->
            reduce(modelScanner, action).also {
                logger.debug("State: $modelScanner -> $it. Action: $action")
            }
        }

    /**
     * mutate keeps the ReaderController observer registered while the scanner is in one of the
     * three states that return true here.
     */
    private fun isActive(state: ModelScannerState): Boolean = when(state) {
        is InitialState -> false
        is BluetoothDisabledState -> true
        is InitializingScannerState -> true
        is ScanningState -> true
        is StoppingScannerState -> false
        is DoneState -> false
        is FailedState -> false
    }

    /**
     * Body of the thread started from mutate. SecurityException, IOException and TimeoutException
     * are logged and swallowed. Other throwables, including InvalidActionException, escape after
     * the finally block has run.
     */
    private fun doScan() {
        logger.debug("Starting scanner thread")
        try {
            // The started scanner goes into ScannerThreadStarted, which turns
            // InitializingScannerState into an empty ScanningState that holds this scanner.
            connector.startScan(config.filter).use { scanner ->
                if (applyAction(DeviceEvent.ScannerThreadStarted(scanner))) {
                    // generateSequence stops at the first null from next(), which ends the loop
                    // and lets use close the scanner.
                    generateSequence { scanner.next() }
                        .filter { config.acceptsDevice(it.item) }
                        .map {
                            // Any event type other than DeviceFound counts as a loss. For a found
                            // device, isReady sets its enabled flag.
                            if (it.type == ScanEventType.DeviceFound) {
                                DeviceEvent.DeviceFound(it.item, config.isReady(it.item))
                            } else {
                                DeviceEvent.DeviceLost(it.item)
                            }
                        }
                        .forEach { applyAction(it) }
                }
            }
        } catch (e: SecurityException) {
            logger.error("Scanning error", e)
        } catch (e: IOException) {
            logger.error("Scanning error", e)
        } catch (e: TimeoutException) {
            logger.error("Scanning error", e)
        } finally {
            // Applied on every exit from the try block. A StoppingScannerState then settles on the
            // state it holds, while InitializingScannerState or ScanningState falls to
            // FailedState(Failed).
            applyAction(DeviceEvent.ScannerThreadStopped)
            logger.debug("Scanner thread stopped")
        }
    }

    /**
     * Readers are keyed by imageUrl. If an entry already has a matching isEnabled, the same state
     * instance is returned and changes to other fields are dropped. For example, with devices [A
     * enabled], finding A disabled gives [A disabled], and finding B gives [A enabled, B].
     */
    private fun addOrUpdateReader(state: ScanningState, reader: ReaderInfo): ScanningState {
        val index = state.devices.indexOfFirst { it.imageUrl == reader.imageUrl }

        val newReaders = state.devices.toMutableList()
        if (index != -1) {
            if (newReaders[index].isEnabled == reader.isEnabled) {
                return state
            }
            newReaders[index] = reader
        } else {
            newReaders.add(reader)
        }
        return ScanningState(newReaders, state.scanner)
    }

    /**
     * Drops every entry that shares the lost reader's imageUrl. isEnabled plays no part, which is
     * why DeviceLost builds its ReaderInfo with false.
     */
    private fun removeReader(state: ScanningState, reader: ReaderInfo): ScanningState {

        val newReaders =
            state.devices.fold(ArrayList<ReaderInfo>(), { acc, device ->
                if (device.imageUrl != reader.imageUrl) acc.apply { add(device) } else acc
            })

        // Nothing was removed, so the original instance is returned unchanged.
        if (state.devices.size == newReaders.size) {
            return state
        }

        return ScanningState(newReaders, state.scanner)
    }

    /**
     * Handles BluetoothDisabledState, where no scanner thread runs. A stop goes straight to
     * FailedState(Cancelled). BluetoothEnabledEvent returns to InitializingScannerState, which
     * makes mutate start a new thread.
     */
    private fun reduceConnecting(
        state: BluetoothDisabledState,
        action: ModelScannerAction
    ): ModelScannerState =
        when (action) {
            is StartAction -> throw InvalidActionException(state, action)
            is SelectAction -> throw InvalidActionException(state, action)
            is StopAction -> FailedState(ScanFailure.Cancelled)
            is DeviceEvent.DeviceFound -> throw InvalidActionException(state, action)
            is DeviceEvent.DeviceLost -> throw InvalidActionException(state, action)
            is DeviceEvent.BluetoothEnabledEvent -> InitializingScannerState
            is DeviceEvent.BluetoothDisabledEvent -> state
            is DeviceEvent.ScannerThreadStarted -> throw InvalidActionException(state, action)
            is DeviceEvent.ScannerThreadStopped -> throw InvalidActionException(state, action)
        }

    /**
     * DoneState and FailedState are terminal: every action leaves them as they are.
     */
    private fun keepSelected(state: DoneState, action: ModelScannerAction): ModelScannerState =
        state

    private fun keepFailed(state: FailedState, action: ModelScannerAction): ModelScannerState =
        state

    /**
     * Handles InitialState. Only StartAction begins scanning, and a stop fails with Cancelled
     * before any thread exists.
     */
    private fun reduceIdle(state: InitialState, action: ModelScannerAction): ModelScannerState =
        when (action) {
            is StartAction -> InitializingScannerState
            is SelectAction -> throw InvalidActionException(state, action)
            is StopAction -> FailedState(ScanFailure.Cancelled)
            is DeviceEvent.DeviceFound -> throw InvalidActionException(state, action)
            is DeviceEvent.DeviceLost -> throw InvalidActionException(state, action)
            is DeviceEvent.BluetoothEnabledEvent -> throw InvalidActionException(state, action)
            is DeviceEvent.BluetoothDisabledEvent -> throw InvalidActionException(state, action)
            is DeviceEvent.ScannerThreadStarted -> throw InvalidActionException(state, action)
            is DeviceEvent.ScannerThreadStopped -> throw InvalidActionException(state, action)
        }

    /**
     * Handles InitializingScannerState while the thread opens its scan. A stop or Bluetooth loss
     * waits in StoppingScannerState because the thread will still report ScannerThreadStopped. A
     * thread that stops before announcing its scanner yields FailedState(Failed).
     */
    private fun reduceScanning(
        state: InitializingScannerState,
        action: ModelScannerAction
    ): ModelScannerState =
        when (action) {
            is StartAction -> throw InvalidActionException(state, action)
            is SelectAction -> throw InvalidActionException(state, action)
            is StopAction -> StoppingScannerState(FailedState(ScanFailure.Cancelled))
            is DeviceEvent.DeviceFound -> throw InvalidActionException(state, action)
            is DeviceEvent.DeviceLost -> throw InvalidActionException(state, action)
            is DeviceEvent.BluetoothEnabledEvent -> state
            is DeviceEvent.BluetoothDisabledEvent -> StoppingScannerState(
                BluetoothDisabledState
            )
            is DeviceEvent.ScannerThreadStarted -> ScanningState(emptyList(), action.scanner)
            is DeviceEvent.ScannerThreadStopped -> FailedState(ScanFailure.Failed)
        }

    private fun reduceFound(state: ScanningState, action: ModelScannerAction): ModelScannerState =
        when (action) {
            is StartAction -> throw InvalidActionException(state, action)
            is StopAction -> StoppingScannerState(FailedState(ScanFailure.Cancelled))
            is SelectAction -> state.devices.find { it.imageUrl == action.name }?.let {
                StoppingScannerState(DoneState(it))
            } ?: state
            is DeviceEvent.DeviceFound -> addOrUpdateReader(
                state,
                action.device.toReaderInfo(action.bluetoothEnabled)
            )
            is DeviceEvent.DeviceLost -> removeReader(state, action.device.toReaderInfo(false))
            is DeviceEvent.BluetoothEnabledEvent -> state
            is DeviceEvent.BluetoothDisabledEvent -> StoppingScannerState(
                BluetoothDisabledState
            )
            is DeviceEvent.ScannerThreadStarted -> throw InvalidActionException(state, action)
            is DeviceEvent.ScannerThreadStopped -> FailedState(ScanFailure.Failed)
        }

    /**
     * Handles StoppingScannerState, whose previousState is the state entered once
     * ScannerThreadStopped arrives. Device and Bluetooth events that arrive in between are
     * ignored.
     */
    private fun reduceDone(
        state: StoppingScannerState,
        action: ModelScannerAction
    ): ModelScannerState =
        when (action) {
            is StartAction -> throw InvalidActionException(state, action)
            is SelectAction -> throw InvalidActionException(state, action)
            is StopAction -> if (state.previousState is FailedState) {
                state
            } else {
                StoppingScannerState(
                    FailedState(ScanFailure.Cancelled)
                )
            }
            is DeviceEvent.DeviceFound -> state
            is DeviceEvent.DeviceLost -> state
            is DeviceEvent.BluetoothEnabledEvent -> state
            is DeviceEvent.BluetoothDisabledEvent -> state
            is DeviceEvent.ScannerThreadStarted -> state
            is DeviceEvent.ScannerThreadStopped -> state.previousState
        }

    private fun reduce(state: ModelScannerState, action: ModelScannerAction): ModelScannerState =
        when (state) {
            is InitialState -> reduceIdle(state, action)
            is BluetoothDisabledState -> reduceConnecting(state, action)
            is InitializingScannerState -> reduceScanning(state, action)
            is ScanningState -> reduceFound(state, action)
            is StoppingScannerState -> reduceDone(state, action)
            is DoneState -> keepSelected(state, action)
            is FailedState -> keepFailed(state, action)
        }

    /**
     * A null advertised name yields empty strings for both fields derived from the name. The
     * second of these has a fixed prefix removed.
     */
    private fun Advertisement.toReaderInfo(isEnabled: Boolean): ReaderInfo {
        // Falls back to ReaderColor.Unknown when parsing the manufacturer data yields null.
        val color = ReaderStatus.PARSER.parse(manufacturerData)?.color ?: ReaderColor.Unknown
        return ReaderInfo(
            name ?: "",
            color,
            name?.removePrefix("Acme ") ?: "",
            address,
            rssi,
            isEnabled
        )
    }

    /**
     * mutate is registered as the transition callback and receives each previous and next state.
     */
    override val state = MutableValue.create(initialState, ::mutate)

    internal fun mutate(previous: ModelScannerState, next: ModelScannerState) {
        // Requiring the previous state to differ means that a reducer returning the same
        // InitializingScannerState does not start a second thread.
        if (previous !is InitializingScannerState && next is InitializingScannerState) {
            dispatcher.newThread("readers-scanner-$scannerId") { doScan() }.start()
        }
        // Closes the scanner held by the ScanningState being left, whether the next state is
        // stopping or failed.
        if (previous is ScanningState && next !is ScanningState) {
            previous.scanner.close()
        }
        // Moving between two active states, such as from InitializingScannerState to
        // ScanningState, neither adds nor removes the observer.
        stateHolder?.let {
            if (!isActive(previous) && isActive(next)) {
                it.state.addObserverWithContext(stateListener, executor)
            }
            if (isActive(previous) && !isActive(next)) {
                it.state.removeObserver(stateListener)
            }
        }
    }

    /**
     * Turns each connection state into a Bluetooth event and queues it through dispatch, so it is
     * reduced on the executor.
     */
    private val stateListener: Observer<ReaderController.ConnectionState> =
        Observer<ReaderController.ConnectionState> { connectionState ->
            when (connectionState) {
                is ReaderController.ConnectionState.OfflineState ->
                    dispatch(DeviceEvent.BluetoothEnabledEvent)
                is ReaderController.ConnectionState.OnlineState ->
                    dispatch(DeviceEvent.BluetoothDisabledEvent)
            }
        }
}
