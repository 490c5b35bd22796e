/*
 * Drives reader software updates for three supported reader models. onReaderConnected creates a
 * ReaderSession per tag that observes the reader's state on the shared Dispatcher, and each update
 * state is answered with a ReaderUpdateAction sent back to the same listener. A Preparing start
 * either reuses the steps stored for the same session id or posts a request to the backend.
 * Batches are then fed one packet at a time until a closing packet, and a reboot reports the sent
 * packets and schedules Finish. This object's lock guards the tag-to-session map.
 */
package app.reader.update

import app.http.NetworkClientFactory
import app.http.Result2
import app.http2.ApiClient
import app.logging.Logger2
import app.observable.Observer
import app.sdk.info.AppInfo
import app.sdk.info.ConnectionInfo
import app.thread.Dispatcher
import card.reader.ReaderCallback
import card.reader.ReaderState
import card.reader.ReaderStateListener
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import update.UpdateError
import app.update.storage.ReaderRecord
import app.update.storage.UpdateStorage
import payment.state.ReaderStateMachine
import java.util.concurrent.TimeUnit

internal class ReaderUpdater(
    private val store: UpdateStorage,
    private val readers: NetworkClientFactory,
    private val connectivity: AppInfo,
    private val clock: ConnectionInfo,
    private val deviceInfo: LocationInfo,
    private val scheduler: Dispatcher
) : ReaderCallback {

    private class ReaderSession(
        private val tag: String,
        private val listener: ReaderStateListener,
        private val store: UpdateStorage,
        private val client: NetworkClientFactory,
        private val appInfo: AppInfo,
        private val connection: ConnectionInfo,
        private val location: LocationInfo,
        private val scheduler: Dispatcher
    ) {
        /**
         * Taken from the single lazily created logger in ReaderUpdaterHolder, narrowed with
         * get(tag), and handed to both backend callbacks.
         */
        private val updater = ReaderUpdaterHolder.getUpdater(Logger2).get(tag)

        /**
         * The task ids embed the tag, so scheduling or cancelling here touches only this reader's
         * tasks.
         */
        private val rebootTaskId = "reboot-task-$tag"
        private val batchDelayTaskId = "batch-delay-task-$tag"

        // One instance, so that stop() removes the same observer that start() added
        private val stateObserver = object : Observer<ReaderState> {
            override fun onEvent(value: ReaderState) = onState(value)
        }

        fun start() = listener.state.addObserverWithContext(stateObserver, scheduler)

        fun stop() = listener.state.removeObserver(stateObserver)

        /**
         * The handler names do not follow the state names: UpdateApplying sends Retry and
         * UpdateRebooting runs finish. Every other reader state is ignored.
         */
        private fun onState(state: ReaderState): Unit = when (state) {
            is ReaderStateMachine.ReaderState.UpdateStarted -> handleStatus(state)
            is ReaderStateMachine.ReaderState.UpdateBatch -> sendPacket(state)
            is ReaderStateMachine.ReaderState.UpdateRebooting -> finish(state)
            is ReaderStateMachine.ReaderState.UpdateApplying -> handleReboot(state)
            else -> Unit
        }

        private fun handleReboot(state: ReaderStateMachine.ReaderState.UpdateApplying) {
            listener.onEvent(ReaderUpdateAction.Retry)
        }

        private fun sendPacket(state: ReaderStateMachine.ReaderState.UpdateBatch) {
            val result = state.session.subtype
            if (result !is ReaderUpdateStatus.InProgress) {
                throw AssertionError("Not expected status [$result] for current state $state")
            }
            // The count of packets already sent is the index of the next step. With 3 sent of 5
            // steps, steps[3] is built; at 5 of 5, the closing packet built from the reader
            // command goes out instead.
            val index = result.sentPackets.size

            if (index < result.steps.size) {
                val nextPacketBuilder = result.steps[index].builder()
                // For DatecsV2 the send is delayed 750 ms, and any pending delayed send for this
                // tag is cancelled first.
                if (state.card.model == ReaderModel.DatecsV2) {
                    scheduler.cancel(batchDelayTaskId)
                    scheduler.schedule(batchDelayTaskId, 750L, TimeUnit.MILLISECONDS) {
                        listener.onEvent(ReaderUpdateAction.SendPacket(nextPacketBuilder))
                    }
                } else {
                    listener.onEvent(ReaderUpdateAction.SendPacket(nextPacketBuilder))
                }
            } else { // finish
                val closePacketBuilder = result.reader.command.builder()
                listener.onEvent(ReaderUpdateAction.Complete(closePacketBuilder))
            }
        }

        private fun sendIdle() {
            /* restart */
            listener.onEvent(ReaderUpdateAction.Restart)
        }

        private fun sendRequest(state: ReaderStateMachine.ReaderState.UpdateStarted, preparing: ReaderUpdateStatus.Preparing) {
            // The session id, as text, is matched against the tag of the record stored for this
            // reader. On a match, the stored steps are verified with a command carrying that
            // record's name, and no request is made.
            val serial = preparing.reader.sessionId.toString()
            val saved = store.get(tag)
            if (saved != null && saved.tag == serial) {
                val cmd = ReaderCommand(preparing.reader.sessionId, saved.name, preparing.reader.command, preparing.reader.request)
                listener.onEvent(ReaderUpdateAction.Verify(saved.readers, cmd))
                return
            }
            val currentState = client.currentState()
            // When the client's current state is Result2.Done, the update fails with NetworkError
            // and nothing is posted.
            if (currentState is Result2.Done) {
                listener.onEvent(ReaderUpdateAction.Fail(UpdateError.NetworkError))
                return
            }
            val conversationBuilder = ConversationBuilder.FACTORY
                    .create(appInfo, connection, location.location)
                    .setContext(preparing.reader.context)
                    .setResponsePayloads(preparing.packets)
                    .setProtocolState("RESPONSE_FROM_READER")
                    .setSerialNumber(state.card.serial)

            // The callback is handed the serial along with onRequestSucceed and onRequestFailed.
            postRequest(preparing.reader.request, conversationBuilder,
                    UpdateReplyCallback(updater, ::onRequestSucceed, ::onRequestFailed, serial))
        }

        private fun finish(state: ReaderStateMachine.ReaderState.UpdateRebooting) {
            val result = state.session.subtype
            if (result !is ReaderUpdateStatus.InProgress) {
                throw AssertionError("Not expected status [$result] for current state $state")
            }
            // Finish is scheduled before the client check, so it still arrives 120 seconds later
            // even when the report below is skipped.
            scheduler.schedule(rebootTaskId, 120L, TimeUnit.SECONDS) {
                listener.onEvent(ReaderUpdateAction.Finish)
            }
            val currentState = client.currentState()
            if (currentState is Result2.Done) {
                return
            }
            val conversationBuilder = ConversationBuilder.FACTORY
                    .create(appInfo, connection, location.location)
                    .setContext(result.reader.context)
                    .setResponsePayloads(result.sentPackets)
                    .setProtocolState("RESPONSE_FROM_READER")
                    .setSerialNumber(state.card.serial)

            // The report's outcome goes only to BackendCallback; no action is sent from here.
            postRequest(result.reader.request, conversationBuilder, BackendCallback(updater))
        }

        private fun onRequestFailed(error: UpdateError) {
            listener.onEvent(ReaderUpdateAction.Fail(error))
        }

        /**
         * The record is stored under the reader tag, so a later Preparing start whose session id
         * matches the record's tag skips the backend. Cancel follows.
         */
        private fun onRequestSucceed(record: ReaderRecord) {
            store.put(tag, record)
            listener.onEvent(ReaderUpdateAction.Cancel)
        }

        private fun handleStatus(state: ReaderStateMachine.ReaderState.UpdateStarted) {
            // Preparing asks for steps and InProgress restarts the update; any other subtype
            // throws AssertionError.
            when (val result = state.session.subtype) {
                is ReaderUpdateStatus.Preparing -> sendRequest(state, result)
                is ReaderUpdateStatus.InProgress -> sendIdle()
                else -> throw AssertionError("Not expected status [$result] for current state $state")
            }
        }

        private fun postRequest(
            api: ApiClient,
            builder: ConversationBuilder,
            callback: ApiClient.UploadCallback
        ) {
            api.sendForm("datecs/readersoftware/update",
                builder.build(), callback)
        }
    }

    /**
     * Maps tag to session; it is read and written only inside synchronized(this).
     */
    private val readerStates = mutableMapOf<String, ReaderSession>()

    override fun onReaderConnected(tag: String, model: ReaderModel, listener: ReaderStateListener) {
        // Other models get no session, so their later disconnect finds nothing to stop.
        if (model != ReaderModel.DatecsV1
                && model != ReaderModel.DatecsV2
                && model != ReaderModel.DatecsTouchV1) return

        // The session is registered under the lock but started after the lock is released. A
        // second connect with the same tag throws.
        synchronized(this) {
            if (readerStates.containsKey(tag)) {
                throw AssertionError("Reader with tag '$tag' already registered")
            }
            val state = ReaderSession(tag, listener, store, readers, connectivity, clock, deviceInfo, scheduler)
            readerStates[tag] = state
            state
        }.start()
    }

    override fun onReaderDisconnected(tag: String) {
        synchronized(this) {
            readerStates.remove(tag)
        }?.stop()
    }
}
