package payment.state

import apdu.Packet
import card.reader.ReaderStateListener

/**
 * A card reader's protocol state machine (Datecs V1, V2 and TouchV1): it takes reader events
 * through [onEvent] and publishes its current state through [getState]. Registries watching a
 * reader (wake lock, deep sleep, secure channel, reset tracking) react to the [State] types below.
 */
interface ReaderStateMachine : ReaderStateListener {

    /** The states a reader passes through that the registries watching it react to. */
    interface State : card.reader.ReaderState {

        /** The reader went to deep sleep; it is woken by the next connection. */
        object DeepSleep : State

        /** The reader asks for the secure channel before it takes commands. */
        object Unauthorized : State

        /** The reader answered the key check with [response]. */
        class VerifyKey(val response: Packet) : State

        /** The reader wakes up; [data] is its encrypted wake-up payload. */
        class WakingUp(val data: ByteArray) : State

        /** The reader resets itself; [commandStatus] is the status of the command that led to it, if any. */
        class Resetting(val commandStatus: Int?) : State

        /** A firmware/configuration update started. */
        object UpdateStarted : State

        /** A batch of update packets is on its way to the reader. */
        object UpdateBatch : State

        /** The reader applies the update. */
        object UpdateApplying : State

        /** The reader reboots after the update. */
        object UpdateRebooting : State

        /** The update failed. */
        object UpdateFailed : State
    }
}
