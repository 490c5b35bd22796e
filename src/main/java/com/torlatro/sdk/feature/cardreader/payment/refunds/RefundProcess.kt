/*
 * Describes a refund as a process with a fixed id, an observable current state and a send method
 * for pushing events into it. The state and event types are sealed, so a when over them can cover
 * every case. Every state except Initial carries the RefundInfo being processed; Failed adds a
 * failure reason and Completed adds the resulting payload.
 */
package com.torlatro.sdk.feature.cardreader.payment.refunds

import app.observable.Observable
import java.util.UUID

interface RefundProcess {

    val id: UUID

    val state: Observable<RefundState>

    fun send(event: RefundEvent)

    sealed class RefundState {

        object RefundStateInitial : RefundState() {
            override fun toString() = "Initial"
        }

        class RefundStateWaitingConfirmation(
            val refundInfo: RefundInfo,
        ) : RefundState() {
            override fun toString() = "WaitingConfirmation"
        }

        class RefundStateRefunding(
            val refundInfo: RefundInfo,
        ) : RefundState() {
            override fun toString() = "Refunding"
        }

        class RefundStateFailed(
            val refundInfo: RefundInfo,
            val failureReason: RefundFailureReason,
        ) : RefundState() {
            override fun toString() = "Failed"
        }

        class RefundStateCompleted(
            val refundInfo: RefundInfo,
            val payload: RefundPayload,
        ) : RefundState() {
            override fun toString() = "Completed"
        }
    }

    sealed class RefundEvent {

        object RefundEventStart : RefundEvent() {
            override fun toString() = "Start"
        }

        object RefundEventCancel : RefundEvent() {
            override fun toString() = "Cancel"
        }

        object RefundEventConfirm : RefundEvent() {
            override fun toString() = "Confirm"
        }

        object RefundEventFail : RefundEvent() {
            override fun toString() = "Fail"
        }

        /**
         * Result events carry the same kinds of outcome data that the Failed and Completed states
         * hold: a failure reason or a payload.
         */
        sealed class RefundEventResult : RefundEvent() {

            class RefundEventResultCompleted(
                val payload: RefundPayload,
            ) : RefundEventResult() {
                /**
                 * This toString gives the same text as the Completed state, and the Failed result
                 * matches the Failed state, so toString output alone does not tell an event from a
                 * state.
                 */
                override fun toString() = "Completed"
            }

            class RefundEventResultFailed(
                val failureReason: RefundFailureReason,
            ) : RefundEventResult() {
                override fun toString() = "Failed"
            }
        }
    }
}
