/*
 * Declares the contract of the payment transactions manager and the factory that builds its
 * default implementation. Callers schedule and finish transactions by dispatching Action2 values,
 * and they watch the resulting State through the state observable. The factory builds the shared
 * collaborators once: the tipping service, gratuity flow, planner, command factory and calendar.
 * It hands them both to a per-transaction factory lambda and to the list of reader callbacks.
 * Apart from the calendar, every collaborator here that takes a dispatcher receives the same
 * lazily created "payments" dispatcher.
 */
package com.torlatro.sdk.feature.cardreader.payment

import android.content.Context
import auth.AuthClientFactory
import auth.UserConfigStore
import app.cardpayment.DatecsReaderRegistry
import app.cardpayment.GratuityMode
import app.cardpayment.ReaderRegistry
import com.torlatro.sdk.feature.cardreader.payment.ReaderRegistry as ReaderMessagesRegistry
import app.cardpayment.UserTimeZoneCalendar
import environment.CardPaymentEnvironment
import app.http.NetworkClientFactory
import app.observable.Observable
import app.sdk.info.AppInfo
import app.sdk.info.BluetoothConfig
import app.thread.Dispatcher
import analytics.dispatch.EventTracker2
import card.reader.ReaderCallback
import card.reader.ReaderController
import card.reader.Translations
import com.torlatro.sdk.core.os.LocationInfo
import id.DeviceIdRegistry
import java.io.File
import java.util.UUID
import paymentflow.CardStateReader
import app.cardreader.state.DatecsReaderBackend
import app.cardreader.state.PaymentAction
import app.cardreader.state.PaymentFlow
import tipping.ItemMerger
import tipping.PreferenceStore
import tipping.TippingService

interface TransactionsManagerApi {
    val state: Observable<State>
    val config: TippingService
    val handlers: List<ReaderCallback>

    sealed class State {
        object EmptyState : State() {
            /**
             * Fixed names keep the dispatch trace short, for example "State Empty ->
             * HasTransaction. Action: ScheduleTransaction", with no transaction details.
             */
            override fun toString(): String = "Empty"
        }

        // Active transactions stay observed until they complete or fail, and finishedTransactions
        // holds the trimmed history, which by default is only the last one.
        class HasTransactionState(
            val activeTransactions: List<Transaction>,
            val finishedTransactions: List<Transaction>,
        ) : State() {
            override fun toString(): String = "HasTransaction"
        }
    }

    /**
     * Dispatching TransactionFinished in EmptyState throws, while in HasTransactionState an id
     * that is not active leaves the state unchanged.
     */
    fun dispatch(action: Action2)

    sealed class Action2 {
        class TransactionFinished(val transactionId: UUID) : Action2() {
            override fun toString(): String = "TransactionFinished"
        }

        // flags is a bit set read in createTransaction: bit 0 forces Connected reader status, bit
        // 2 forces quick chip, bit 3 enables sca and bit 32 marks a digital receipt, and any mode
        // other than GratuityMode.None also yields Connected.
        class ScheduleTransaction(
            val amount: Long,
            val reference: TransactionReference,
            val mode: GratuityMode,
            val flags: Long,
        ) : Action2() {
            override fun toString(): String = "ScheduleTransaction"
        }
    }

    companion object TransactionsManagerFactory {
        fun create(
            context: Context,
            networkClientFactory: NetworkClientFactory,
            appInfo: AppInfo,
            locationInfo: LocationInfo,
            authClientFactory: AuthClientFactory,
            userConfigStore: UserConfigStore,
            eventTracker: EventTracker2,
            translations: Translations,
            readerStateHolder: ReaderStateHolder,
            readerController: ReaderController?,
            environment: CardPaymentEnvironment,
        ): TransactionsManagerApi {
            val planner = DefaultPaymentPlanner(translations)
            val commandFactory = ReaderCommandFactory.factory.create()
            val store = PreferenceStore.factory.create(context)
            val itemMerger = ItemMerger.factory(eventTracker)

            // The tipping configuration lives in "payment.config" under the app's files directory
            // and is given the cached user config.
            val service = TippingService.create(
                appInfo, BluetoothConfig, File(context.filesDir, "payment.config"),
                networkClientFactory, userConfigStore.getCachedUserConfig(), store, itemMerger
            )

            // One gratuity flow is shared by every transaction and by several reader callbacks
            // below.
            val flow = GratuityFlow(eventTracker, userConfigStore.userConfig, scope)

            val completedManager = TransactionPolicy.factory.create()

            // Invoked by the manager for each scheduled transaction, with the payment id and the
            // reference that already carries the device id; every other argument is shared.
            val transactionFactory = { id: UUID, reference: TransactionReference ->
                Transaction.create(
                    id,
                    reference,
                    service.state,
                    readerStateHolder,
                    flow,
                    readerController,
                    planner,
                    commandFactory,
                    translations,
                    scope,
                )
            }

            // The calendar alone runs on Dispatcher.DEFAULT rather than on the payments
            // dispatcher.
            val calendar = UserTimeZoneCalendar(userConfigStore.userConfig, Dispatcher.DEFAULT)

            // ReaderRegistry here is the app.cardpayment class, while ReaderMessagesRegistry is
            // this package's ReaderRegistry under an alias. The last argument initializes the
            // device id registry every time it is invoked, which happens once per created
            // transaction.
            return TransactionsManagerImpl(
                listOf(
                    CardReaderSessions(
                        networkClientFactory,
                        appInfo,
                        BluetoothConfig,
                        locationInfo,
                        translations,
                        scope,
                        userConfigStore.userConfig,
                        flow,
                        completedManager,
                        calendar,
                    ),
                    CardReaderManager2(
                        networkClientFactory,
                        appInfo,
                        BluetoothConfig,
                        locationInfo,
                        userConfigStore.userConfig,
                        translations,
                        scope,
                        flow,
                        calendar,
                    ),
                    SignatureRegistry(
                        networkClientFactory, appInfo, BluetoothConfig, locationInfo, translations, scope
                    ),
                    ReaderTransactionPinEntranceAnalyticsReporter(eventTracker, scope),
                    ReaderTransactionOnlinePinEntranceAnalyticsReporter(eventTracker, scope),
                    ReaderTransactionSCAAnalyticsReporter(eventTracker, scope),
                    ReaderRegistry2(eventTracker, scope),
                    ReaderRegistryLite(scope),
                    ReaderRegistry(translations, scope),
                    ReaderMessagesRegistry(translations, scope),
                    ThankYouReaderManager(translations, scope),
                    PaymentReaderRegistry(translations, scope),
                    GratuityManager(commandFactory, translations, scope),
                    InstallmentRegistry(translations, scope),
                    PaymentAction(scope),
                    CardStateReader(translations, scope),
                    PaymentFlow.create(
                        networkClientFactory, calendar, translations, scope, userConfigStore.userConfig
                    ),
                    DatecsReaderBackend(appInfo, BluetoothConfig, locationInfo, scope, flow),
                    DatecsReaderRegistry(scope),
                ),
                service,
                scope,
                transactionFactory,
                environment,
                { DeviceIdRegistry.init(context); DeviceIdRegistry.getDeviceId().orEmpty() })
        }

        /**
         * Created on first access during the first create call, then reused, so every manager
         * built here shares one "payments" dispatcher.
         */
        val scope: Dispatcher by lazy { Dispatcher.create("payments") }
    }
}
