/*
 * Declares the contract for a card reader controller that takes ReaderEvent values through
 * dispatch and publishes ReaderState values through an observable, and supplies the factory that
 * builds one. Four of the six states carry the current UserConfig, and HasReaders also carries the
 * readers. The factory creates one dispatcher, a card reader factory, version-keyed storage and a
 * list of ReaderCallback handlers, plus three lambdas that build per-reader objects on demand. All
 * of this goes into ReadersManagerImpl, which is handed to the card reader factory's
 * startTransaction before it is returned.
 */
package app.cardreader.session

import android.content.Context
import android.os.PowerManager
import app.connection.ConnectionState
import app.cardreader.configurator.CardReaderRegistry
import app.cardreader.configurator.ReaderConfiguratorStarter
import payment.state.DatecsV2ChannelReaderRegistry
import app.observable.Observable
import app.cardreader.configurator.ReaderConfigurationRegistry
import app.reader.update.ReaderUpdater
import app.sdk.info.BluetoothConfig
import app.thread.Dispatcher
import app.cardpayment.statemachine.CardReaderFactory
import app.cardpayment2.PaymentFlow
import app.update.storage.Storage
import analytics.dispatch.EventTracker2
import app.http.NetworkClientFactory
import auth.AuthClientFactory
import app.connection.ReaderFactory
import app.sdk.info.AppInfo
import auth.UserConfigStore
import bluetooth.DeviceController
import cardreader.pairing.ReaderSessionModule
import card.reader.CardReaderInfo
import card.reader.ReaderCallback
import card.reader.ReaderStateListener
import card.reader.Translations
import card.reader.ReaderController as CardReaderController
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManagerApi
import payment.state.DatecsV2ReaderRegistry
import app.reader.update.ReaderRegistry
import payment.state.ReadyDatecsReaderRegistry
import payment.state.ResettingReaderRegistry
import payment.state.WakeLockReaderRegistry
import usb.UsbComponentManager

/**
 * Callers drive it only through dispatch; settings, sessionStore and session expose the
 * collaborators the implementation was built with.
 */
interface ReaderController {

    val settings: PaymentFlow
    val sessionStore: ReaderSessionModule
    val session: TransactionsManagerApi

    fun dispatch(event: ReaderEvent)
    val state: Observable<ReaderState>

    /**
     * Each toString returns only the state's name, so logging a state never prints its UserConfig
     * or reader data.
     */
    sealed class ReaderState {

        object Initial : ReaderState() {
            override fun toString(): String = "Initial"
        }

        object NoUserProfile : ReaderState() {
            override fun toString(): String = "NoUserProfile"
        }

        class Paused(val config: UserConfig) : ReaderState() {
            override fun toString(): String = "Paused"
        }

        class Loading(val config: UserConfig) : ReaderState() {
            override fun toString(): String = "Loading"
        }

        class Empty(val config: UserConfig) : ReaderState() {
            override fun toString(): String = "Empty"
        }

        // readers holds connection states as a list, while readersByName looks CardReader objects
        // up by name.
        class HasReaders(
            val config: UserConfig,
            val readers: List<ConnectionState>,
            val readersByName: Map<String, CardReader>
        ) : ReaderState() {
            override fun toString(): String = "HasReaders"
        }
    }

    /**
     * As with the states, toString gives only the event name, so payloads such as tokens or reader
     * info stay out of logs.
     */
    sealed class ReaderEvent {
        object Start : ReaderEvent() {
            override fun toString(): String = "Start"
        }

        object Stop : ReaderEvent() {
            override fun toString(): String = "Stop"
        }

        /**
         * The three fields have the same types, in the same order, as the parameters of the
         * readerFn lambda built in create.
         */
        class Save(
            val reader: String,
            val data: CardReaderInfo,
            val token: ReaderStateListener
        ) : ReaderEvent() {
            override fun toString(): String = "Save"
        }

        class Forget(val token: String) : ReaderEvent() {
            override fun toString(): String = "Forget"
        }

        class ReaderStateChanged(val reader: ConnectionState) : ReaderEvent() {
            override fun toString(): String = "ReaderStateChanged"
        }

        /**
         * config is nullable here, unlike in RestoreReaders, which always needs a UserConfig.
         */
        class ProfileStateChanged(val config: UserConfig?) : ReaderEvent() {
            override fun toString(): String = "ProfileStateChanged"
        }

        /**
         * Each pair holds the same String and CardReaderInfo that the configFactory lambda in
         * create takes.
         */
        class RestoreReaders(
            val readers: List<Pair<String, CardReaderInfo>>,
            val config: UserConfig
        ) : ReaderEvent() {
            override fun toString(): String = "RestoreReaders"
        }
    }

    companion object ReaderControllerFactory {

        fun create(
            context: Context,
            deviceController: DeviceController,
            networkClientFactory: NetworkClientFactory,
            appInfo: AppInfo,
            userConfigStore: UserConfigStore,
            authClientFactory: AuthClientFactory,
            eventTracker: EventTracker2,
            translations: Translations,
            locationInfo: LocationInfo
        ): ReaderController {

            // This one dispatcher goes to the card reader factory, almost every handler, each
            // CardReader, the session module and the manager, so all of them share it.
            val dispatcher = Dispatcher.readersCache
            val cardReaderFactory = CardReaderFactory.createCardReader(context, eventTracker, dispatcher)

            // A separate reader controller is only needed while the factory's state is inactive
            val readerController = if (cardReaderFactory.state.isAvailable)
                // When the factory is available, null is passed to TransactionsManagerApi.create
                // and to the session module factory, so both receive no separate controller.
                null
            else CardReaderController.create(deviceController, dispatcher)

            // The non-null cast throws if the system returns no PowerManager; the wake-lock
            // registry below depends on it.
            val powerManager: PowerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager

            // Storage is created for the current app version; its keyManager, configStore,
            // connection and readerStore are split among the handlers, readers and manager.
            val storage = Storage.FACTORY.create(context, appInfo.appVersion())
            // The list is mutable so the transactions manager's handlers can be added once that
            // manager exists; the registries stay ahead of them in list order.
            val handlers: MutableList<ReaderCallback> = mutableListOf(
                DatecsV2ChannelReaderRegistry(storage.keyManager, dispatcher),
                CardReaderRegistry(storage.configStore, networkClientFactory, appInfo, BluetoothConfig, locationInfo, userConfigStore.getCachedUserConfig(), translations, dispatcher),
                ReaderConfiguratorStarter(networkClientFactory, dispatcher),
                DatecsV2ReaderRegistry(storage.keyManager, dispatcher),
                ReaderRegistry(networkClientFactory, translations, dispatcher),
                ReaderUpdater(storage.connection, networkClientFactory, appInfo, BluetoothConfig.connectionInfo(), locationInfo, dispatcher),
                ReadyDatecsReaderRegistry(dispatcher),
                WakeLockReaderRegistry(powerManager, dispatcher),
                ReaderConfigurationRegistry(eventTracker, dispatcher, appInfo),
                ResettingReaderRegistry(eventTracker, dispatcher, appInfo)
            )

            // This cached config is read again here and reused for the USB manager, each reader,
            // the session module and the manager's userConfigObservable.
            val userConfigState = userConfigStore.getCachedUserConfig()

            // One presenter is shared: the transactions manager gets it, and the manager gets it
            // as stateSink.
            val cardPresenter = CardReaderPresenter.Companion.INSTANCE.create()
            val transactionsManager = TransactionsManagerApi.create(
                context, networkClientFactory, appInfo, locationInfo, authClientFactory,
                userConfigStore, eventTracker, translations, cardPresenter, readerController,
                cardReaderFactory.touchSettings
            )

            // Appends the transactions manager's own handlers and then the empty provider's
            // handlers, after the ten registries.
            handlers.addAll(transactionsManager.handlers + EmptyTransactionsProvider.INSTANCE.getTransactions(dispatcher))

            val usbManager = UsbComponentManager.TOGGLER.getInstance(context, userConfigState, eventTracker)

            // Each call creates a connection for one reader, using the config and USB manager
            // captured when create ran.
            val readerStateListenerFn = { reader: String, config: CardReaderInfo ->

                ReaderFactory.createReader(
                    ReaderStateListener.INSTANCE,
                    cardReaderFactory,
                    deviceController,
                    reader,
                    config,
                    userConfigState,
                    usbManager
                )
            }

            // Each reader gets its own analytics listener, built from its token, and writes
            // through storage.readerStore, which the manager also gets as readerNotifier.
            val readerFn = { reader: String, data: CardReaderInfo, token: ReaderStateListener ->
                val analytics = cardreader.update.ReaderStateListener.factory.create(eventTracker, context, token)

                CardReader.create(reader, data, token, storage.readerStore, translations, analytics, dispatcher)
            }
            // The controller comes in as a parameter because this lambda is defined before
            // readersManager exists and so cannot capture it.
            val sessionFn = { controller: ReaderController ->
                ReaderSessionModule.FACTORY.create(
                    controller,
                    eventTracker,
                    storage.keyManager,
                    deviceController,
                    userConfigState,
                    dispatcher,
                    readerController,
                    usbManager
                )
            }

            val readersManager = ReadersManagerImpl(
                listeners = handlers,
                session = transactionsManager,
                stateSink = cardPresenter,
                settings = cardReaderFactory.touchSettings,
                readerNotifier = storage.readerStore,
                configFactory = readerStateListenerFn,
                readerFactory = readerFn,
                transitionsFactory = sessionFn,
                userConfigObservable = userConfigState,
                dispatcher = dispatcher
            )

            // This is called only after the manager is fully built, and the same manager object is
            // returned to the caller.
            cardReaderFactory.startTransaction(readersManager, transactionsManager)

            return readersManager
        }
    }
}
