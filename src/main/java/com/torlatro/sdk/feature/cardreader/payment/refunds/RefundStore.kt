package com.torlatro.sdk.feature.cardreader.payment.refunds

import app.http.NetworkClientFactory
import app.observable.Observable
import app.sdk.info.AppInfo
import app.sdk.info.BluetoothConfig
import auth.UserConfigStore
import card.reader.Translations
import com.torlatro.sdk.core.os.LocationInfo
import java.util.UUID

/**
 * Store for refund state.
 */
public interface RefundStore {

    /** The Refund State. */
    public sealed class RefundState {

        /** Empty State. */
        internal object EmptyState : RefundState() {

            /** Returns string representation. */
            override fun toString() = "Empty"
        }

        /** Holds the current Refunds. */
        internal data class HasRefundsState(

            /** All Refunds. */
            val refunds: List<RefundProcess>,

            /** Pending Refunds. */
            val pendingRefunds: List<RefundProcess>,
        ) : RefundState() {

            /** Returns string representation. */
            override fun toString() = "HasRefunds"
        }
    }

    /** Store Action. */
    public sealed class RefundAction {

        /**
         * Schedule Refund Action.
         *
         * @param refundInfo Information about the refund.
         */
        public class ScheduleRefundAction(val refundInfo: RefundInfo) : RefundAction() {

            /** Returns string representation. */
            override fun toString() = "ScheduleRefund[${refundInfo.reference.value}]"
        }

        /** Result Action. */
        public sealed class RefundResultAction : RefundAction() {

            /**
             * Result action carrying a refund id.
             *
             * @param refundId Refund ID.
             */
            public class RefundIdAction(val refundId: UUID) : RefundResultAction()
        }
    }

    /**
     * RefundCallback Listener.
     *
     * @param T Refund Result Payload.
     */
    public interface RefundCallback<T, in E> {

        /**
         * Called on success.
         */
        public fun onSuccess(payload: T)

        /**
         * Called on failure.
         *
         * @param reason Cause of the failure.
         */
        public fun onFailure(reason: E)
    }

    /** Creates a [RefundStore]. */
    public companion object RefundFactory {

        /** Creates the store together with its [RefundImpl] factory. */
        internal fun create(configStore: UserConfigStore, client: NetworkClientFactory, appInfo: AppInfo, locationInfo: LocationInfo, translations: Translations): RefundStore {
            // Each RefundInfo gets its own RefundImpl from this factory. All instances share the
            // client, translations, app and location info, and take connection info from
            // BluetoothConfig.connectionInfo(). No dispatcher is passed, so each one uses
            // TransactionsManagerApi.scope.
            return RefundsManagerImpl(configStore, client, translations, { refundInfo -> RefundImpl(client, translations, refundInfo, appInfo, BluetoothConfig.connectionInfo(), locationInfo) })
        }
    }

    /** Provides a State View. Subscribers are notified when the state changes. */
    public val state: Observable<RefundState>

    /** Dispatches an action. */
    public fun dispatch(action: RefundAction)

    /** Retrieves a Card Payment. */
    public fun retrieveCardPayment(paymentUuid: String, callback: RefundCallback<CardPaymentPayload, RetrieveCardPaymentFailureReason>)
}
