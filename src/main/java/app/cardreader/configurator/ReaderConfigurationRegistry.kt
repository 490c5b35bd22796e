/*
 * Tracks configuration progress for each connected reader and sends analytics events. Connecting a
 * reader creates a reporter keyed by tag and subscribes it to the reader's state on the
 * dispatcher. Each reader state event moves the reporter's state machine, and the mutate callback
 * reports the Started, Failed and Finished transitions. Disconnecting removes the reporter and
 * unsubscribes it.
 */
package app.cardreader.configurator

import analytics.dispatch.EventRecord
import analytics.dispatch.EventTracker2
import app.observable.MutableValue
import app.observable.Observer
import app.sdk.info.AppInfo
import app.thread.Dispatcher
import json.JsonObject2
import card.reader.ReaderCallback
import card.reader.ReaderConfigEvent
import card.reader.ReaderState
import card.reader.ReaderStateListener
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import connection.resolveConnectionType

internal class ReaderConfigurationRegistry(
    private val analytics: EventTracker2,
    private val stateProvider: Dispatcher,
    private val clock: AppInfo
) : ReaderCallback {

    /**
     * Readers are keyed by tag. Every read and write of the map holds the registry's monitor.
     */
    private val readers = LinkedHashMap<String, ReaderConfigurationReporter>()

    /**
     * A tag already in the map throws AssertionError. The reporter is stored under the lock but
     * started after the lock is released, so observer registration never runs while the monitor is
     * held.
     */
    override fun onReaderConnected(tag: String, model: ReaderModel, listener: ReaderStateListener) {
        synchronized(this) {
            if (readers.containsKey(tag)) {
                throw AssertionError("Reader with tag '$tag' already registered")
            }

            ReaderConfigurationReporter(listener, analytics, clock).also { reporter ->
                readers[tag] = reporter
            }
        }.also { reporter ->
            reporter.start(stateProvider)
        }
    }

    /**
     * An unknown tag returns null from remove, so nothing is stopped. stop also runs outside the
     * lock.
     */
    override fun onReaderDisconnected(tag: String) {
        synchronized(this) {
            readers.remove(tag)
        }?.also {
            it.stop()
        }
    }

    class ReaderConfigurationReporter(
        private val reader: ReaderStateListener,
        private val analytics: EventTracker2,
        private val clock: AppInfo
    ) {
        /**
         * The state starts at Idle, and mutate is passed in with the current and next states,
         * which is where the analytics are sent.
         */
        private val stateMachine = MutableValue.create<ReaderConfigurationState>(ReaderConfigurationState.Idle, ::mutate)

        /**
         * Only configuration progress and finish events change the state. Every other ReaderState
         * keeps the current one.
         */
        private val listener = object : Observer<ReaderState> {
            override fun onEvent(event: ReaderState) {
                stateMachine.update {
                    when (event) {
                        is ReaderConfigEvent.ConfigurationProgress -> it.toProgressState(event)
                        is ReaderConfigEvent.ConfigurationFinished -> it.toFinishedState(event)
                        else -> it
                    }
                }
            }
        }

        /**
         * The first three fields are fixed, so every report differs only in its name and params.
         */
        private fun report(name: String, params: JsonObject2) {
            analytics.track(
                EventRecord(
                    "CardReader",
                    "Configuration",
                    "Background",
                    name,
                    params
                )
            )
        }

        /**
         * Only three transitions report: Idle to Started, Started to Failed and Started to
         * Finished. A jump from Idle straight to Finished, or a repeated Started, sends nothing.
         */
        internal fun mutate(old: ReaderConfigurationState, next: ReaderConfigurationState) {
            if ((old is ReaderConfigurationState.Idle) && (next is ReaderConfigurationState.Started)) {
                JsonObject2().apply {
                    put("serialNumber", next.serialNumber)
                    put("readerType", next.readerType)
                    put("sdkVersionV2", next.sdkVersion)
                    // The connection type is added only when it resolves to a non-null value.
                    reader.resolveConnectionType()?.also { put("readerConnectionType", it) }
                    report("Started", this)
                }
            }
            if ((old is ReaderConfigurationState.Started) && (next is ReaderConfigurationState.Failed)) {
                JsonObject2().apply {

                    put("serialNumber", next.serialNumber)
                    put("readerType", next.readerType)
                    put("error", next.error.toString())
                    put("sdkVersionV2", next.sdkVersion)
                    reader.resolveConnectionType()?.also { put("readerConnectionType", it) }
                    report("Failed", this)
                }
            }
            if ((old is ReaderConfigurationState.Started) && (next is ReaderConfigurationState.Finished)) {
                JsonObject2().apply {
                    put("serialNumber", next.serialNumber)
                    put("readerType", next.readerType)
                    put("sdkVersionV2", next.sdkVersion)
                    reader.resolveConnectionType()?.also { put("readerConnectionType", it) }
                    report("Finished", this)
                }
            }
        }

        /**
         * The receiver state is ignored. Any current state is replaced by Finished, built from the
         * event's card data.
         */
        fun ReaderConfigurationState.toFinishedState(event: ReaderConfigEvent.ConfigurationFinished): ReaderConfigurationState {
            return ReaderConfigurationState.Finished(
                event.getCard().serial, event.getCard().model.getTag(event.getCard().capabilities), clock.sdkVersion()
            )
        }

        /**
         * Progress events other than CardReadingStarted and CardReadingFailed return the receiver,
         * so they leave the state unchanged.
         */
        fun ReaderConfigurationState.toProgressState(event: ReaderConfigEvent.ConfigurationProgress): ReaderConfigurationState {
            return when (event) {
                is CardReadingStarted -> {
                    ReaderConfigurationState.Started(
                        event.getCard().serial,
                        event.getCard().model.getTag(event.getCard().capabilities),
                        clock.sdkVersion()
                    )
                }
                is CardReadingFailed -> {
                    ReaderConfigurationState.Failed(
                        event.getCard().serial,
                        event.getCard().model.getTag(event.getCard().capabilities),
                        event.error,
                        clock.sdkVersion()
                    )
                }
                else -> this
            }
        }

        /**
         * The observer is called with the given dispatcher as its context, so state updates and
         * reports follow that dispatcher.
         */
        fun start(dispatcher: Dispatcher) {
            reader.state.addObserverWithContext(listener, dispatcher)
        }

        /**
         * This removes the same listener instance that start added.
         */
        fun stop() {
            reader.state.removeObserver(listener)
        }
    }

    /**
     * These states are only held by the reporter. Started, Finished and Failed copy the card
     * serial, reader type and SDK version at the moment of the transition.
     */
    sealed class ReaderConfigurationState {

        object Idle : ReaderConfigurationState()

        class Started(
            val serialNumber: String,
            val readerType: String,
            val sdkVersion: String
        ) : ReaderConfigurationState() {
            override fun toString(): String {
                return "ReaderConfigurationStarted(serial: $serialNumber, readerType: $readerType, sdkVersion: $sdkVersion)"
            }
        }

        class Finished(
            val serialNumber: String,
            val readerType: String,
            val sdkVersion: String
        ) : ReaderConfigurationState() {
            override fun toString(): String {
                return "ReaderConfigurationFinished(serial: $serialNumber, readerType: $readerType, sdkVersion: $sdkVersion)"
            }
        }

        class Failed(
            val serialNumber: String,
            val readerType: String,
            val error: ConfigError,
            val sdkVersion: String
        ) : ReaderConfigurationState() {
            override fun toString(): String {
                return "ReaderConfigurationFailed(serial: $serialNumber, readerType: $readerType, error: $error, sdkVersion: $sdkVersion)"
            }
        }
    }
}
