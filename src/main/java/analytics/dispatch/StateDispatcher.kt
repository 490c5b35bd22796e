/*
 * Uploads stored events in batches, driven by a small state machine. Start, stop and upload
 * results become actions. Each action is queued on the executor and reduced into a new State.
 * mutate reacts to each Retrying state by sending the next batch. Success resets the attempt to 0,
 * and failure raises it by one. After attempt 3 the machine goes Idle, and Idle ignores every
 * later action.
 */
package analytics.dispatch

import app.http2.ApiClient
import app.logging.Logger2
import app.observable.MutableValue
import java.io.IOException
import lifecycle.LaunchException
import analytics.dispatch.Dispatcher.State

class StateDispatcher(
    private val config: EventSink,
    private val store: EventStore,
    private val executor: app.thread.Dispatcher,
    initialState: Dispatcher.State = Dispatcher.State.Initial
) : Dispatcher {

    /**
     * The tag plus hashCode keeps apart the log lines of instances that share a tag.
     */
    private val logger = Logger2.analytics.get("${config.tag}:${hashCode()}")
    /**
     * mutate is handed to the state holder along with the initial state; uploads start there,
     * while reduce only computes the next state.
     */
    override val state = MutableValue.create(initialState, ::mutate)

    override fun start() {
        enqueue(Action2.Start)
    }

    override fun stop() {
        enqueue(Action2.Stop)
    }

    /**
     * Reducing and logging the transition both happen inside an executor task, so start and stop
     * only post work.
     */
    private fun enqueue(action: Action2) = executor.execute {
        state.update {
            reduce(it, action).also { result ->
                logger.debug("State: $it -> $result. Action: $action")
            }
        }
    }

    /**
     * Returns false when the store has nothing for this tag. Otherwise it sends at most batchSize
     * events under the key id:count, so id 7 with 10 events gives "7:10", the key removed on
     * success.
     */
    private fun tryUpload(attempt: Int): Boolean {
        val event = store.load(config.tag) ?: return false
        val batch = event.second.take(config.batchSize)
        val handler = UploadHandler(config.tag, "${event.first}:${batch.size}", store, executor, ::enqueue, attempt)
        config.send(batch, handler)
        return true
    }

    internal fun mutate(previousState: State, newState: State) {
        if (newState is State.Retrying) {
            // Attempts run from 0 through 3, so a batch gets at most four sends; Retrying(4) ends
            // the loop.
            if (newState.attempt > 3) {
                enqueue(Action2.Done)
            } else if (!tryUpload(newState.attempt)) {
                enqueue(Action2.Done)
            }
        }
    }

    /**
     * Idle returns itself for every action, so it is terminal; Initial and Retrying throw on
     * actions that cannot reach them.
     */
    internal fun reduce(state: State, action: Action2): State {
        return when (state) {
            is State.Initial -> reduceOnStart(state, action)
            is State.Retrying -> reduceOnDone(state, action)
            is State.Idle -> reduceOnFailed(state, action)
        }
    }

    private fun reduceOnStart(state: State.Initial, action: Action2): State {
        return when (action) {
            is Action2.Start -> State.Retrying(0)
            is Action2.Stop -> State.Idle
            is Action2.Done -> throw AssertionError()
            is Action2.Failed -> throw AssertionError()
            is Action2.Succeeded -> throw AssertionError()
        }
    }

    private fun reduceOnDone(state: State.Retrying, action: Action2): State {
        return when (action) {
            is Action2.Start -> throw AssertionError()
            is Action2.Stop -> State.Idle
            is Action2.Done -> State.Idle
            is Action2.Failed -> State.Retrying(state.attempt + 1)
            is Action2.Succeeded -> State.Retrying(0)
        }
    }

    private fun reduceOnFailed(idle: State.Idle, action: Action2): State {
        return idle
    }

    sealed class Action2 {
        object Start : Action2() {
            override fun toString(): String {
                return "Start"
            }
        }

        object Stop : Action2() {
            override fun toString(): String {
                return "Stop"
            }
        }

        object Done : Action2() {
            override fun toString(): String {
                return "Done"
            }
        }

        object Failed : Action2() {
            override fun toString(): String {
                return "Failed"
            }
        }

        object Succeeded : Action2() {
            override fun toString(): String {
                return "Success"
            }
        }
    }

    class UploadHandler(
        private val tag: String,
        private val batch: String,
        private val store: EventStore,
        private val executor: app.thread.Dispatcher,
        private val onResult: (Action2) -> Unit,
        private val attempt: Int
    ) : ApiClient.UploadCallback {

        override fun onFailure(exception: IOException) {
            executor.execute {
                val logger = Logger2.analytics
                logger.error("Failed to report $tag events", exception)
                onResult(Action2.Failed)
            }
        }

        override fun onSuccess(result: ApiClient.UploadResult) {
            // Results are posted back to the executor before the store or the state is touched.
            executor.execute {
                if (result.isSuccessful()) {
                    store.remove(batch)
                    onResult(Action2.Succeeded)
                } else {
                    val logger = Logger2.analytics
                    logger.warn("Failed to report $tag events, code ${result.code}")

                    // A 400 on the last allowed attempt drops the batch and reports success, so
                    // the next batch is tried rather than stopping with this one still stored.
                    if (result.code == 400 && attempt == 3) {
                        val tail = "Max push attempt for $tag"

                        logger.error(
                            tail + "\n${result.message}",
                            LaunchException("Analytics", tail)
                        )
                        store.remove(batch)
                        onResult(Action2.Succeeded)
                    } else {
                        onResult(Action2.Failed)
                    }
                }
            }
        }
    }
}
