/*
 * Builds and exposes the card reader feature's shared components, and maps card reader actions to
 * prerequisites and screens. setup must run first: it takes the network client factory from the
 * service registry. internalInit then builds the reader, update, refund and analytics components
 * once and stores them in CardReaderFeatureHolder. It also binds speech output, tipping and the
 * update controller into the supplied bindings. The accessors, start and stop read that holder on
 * every call, and they throw CardReaderNotInitializedException while it is empty. requirements and
 * screen (and their dev mode counterparts) choose per action, and ReaderUiFlag picks between two
 * reader UIs.
 */
package com.torlatro.sdk.feature.cardreader.ui

import app.http2.PaymentAction
import analytics.Analytics
import android.content.Context
import androidx.fragment.app.Fragment
import auth.AuthClientFactory
import auth.ServiceUrlsSource
import auth.UserConfigStore
import bluetooth.DeviceController
import card.reader.Translations
import com.torlatro.sdk.core.permission.Prerequisite
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManagerApi
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundStore
import com.torlatro.sdk.feature.cardreader.readers.update.NotificationProvider
import com.torlatro.sdk.feature.cardreader.readers.update.UpdateController
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment
import com.torlatro.sdk.feature.cardreader.ui.refunds.RefundFragment
import com.torlatro.sdk.features.Action
import com.torlatro.sdk.features.DevModeFeature
import com.torlatro.sdk.features.FeatureConf
import config.InitConfig
import context.factory.Keys
import context.factory.KeyTag
import analytics.dispatch.EventTracker2
import cardreader.feature.CardReaderFeatureImpl as CardReaderComponents
import feature.CardReaderFeatureHolder
import feature.CardReaderNotInitializedException
import flags.ReaderUiFlag
import app.http.NetworkClientFactory
import app.sdk.info.AppInfo
import lifecycle.ServiceContainer
import lifecycle.ServiceRegistry
import com.torlatro.sdk.core.os.LocationInfo
import cardreader.pairing.ReaderSessionModule
import app.session.ScreenState
import app.cardreader.session.ReaderController
import app.reader.ui.MainFragment
import app.reader.ui.ReaderDiscoveryFragment
import app.cardpayment2.SpeechOutput
import app.ui.status.CardPaymentFragment
import app.thread.Dispatcher
import tipping.TippingService
import app.tipping.ui.TippingHostFragment
import app.tipping.ui.TippingSettingsFragment

interface CardReaderFeature {
    val refunds: RefundStore

    /**
     * Because the companion implements the interface, the name CardReaderFeature itself can be
     * passed wherever a CardReaderFeature, FeatureConf or DevModeFeature is expected.
     */
    companion object CardReaderFeatureImpl : CardReaderFeature, FeatureConf, DevModeFeature {

        private val id = "CardReaderPayments"

        /**
         * Each accessor re-reads the holder on every access instead of caching, so it reflects
         * what internalInit stored; before that, every one of them throws
         * CardReaderNotInitializedException.
         */
        override val refunds: RefundStore
            get() = CardReaderFeatureHolder.get()?.refunds ?: throw CardReaderNotInitializedException()
        val readerSession: ReaderSessionModule
            get() = CardReaderFeatureHolder.get()?.terminal ?: throw CardReaderNotInitializedException()
        val paymentProcessor: TransactionsManagerApi
            get() = CardReaderFeatureHolder.get()?.payment ?: throw CardReaderNotInitializedException()
        val container: CardReaderComponents
            get() = CardReaderFeatureHolder.get() ?: throw CardReaderNotInitializedException()

        /**
         * Assigned only by setup and read by initModules, so calling internalInit before setup
         * fails with UninitializedPropertyAccessException.
         */
        private lateinit var networkModule: NetworkClientFactory

        private fun initModules(
            application: Context,
            serviceUrlsSource: ServiceUrlsSource,
            userConfigStore: UserConfigStore,
            authClientFactory: AuthClientFactory,
            logger: LocationInfo,
            eventTracker: EventTracker2,
            appInfo: AppInfo,
            isIssuerRefundEnabled: Boolean,
            isDebugEnabled: Boolean,
            initConfig: InitConfig,
            bindings: Keys.Binding
        ) {
            // Fast path without the lock: once components exist, later init calls return
            // immediately and all their arguments are ignored.
            if (CardReaderFeatureHolder.get() != null) return
            synchronized(this) {
                // Checked again under the lock so that two threads passing the first check do not
                // both build components; the second finds the holder set and does nothing.
                if (CardReaderFeatureHolder.get() == null) {

                    // One Translations instance is created from the current user config and shared
                    // by the reader controller, the refund store and the stored components.
                    val authStatus: Translations = Translations.create(application, userConfigStore.userConfig)
                    val deviceController: DeviceController =
                        DeviceController.create(application)
                    val screenState: ScreenState = ScreenState.create
                    // Needs the device controller and networkModule, so it is created after both;
                    // the update controller, transactions, session store, speech output and
                    // tipping service are all taken from it.
                    val readerController: ReaderController = ReaderController.create(
                        application,
                        deviceController,
                        networkModule,
                        appInfo,
                        userConfigStore,
                        authClientFactory,
                        eventTracker,
                        authStatus,
                        logger
                    )
                    val updateController: UpdateController = UpdateController.create(
                        application,
                        readerController,
                        NotificationProvider.create(application)
                    )
                    val refunds = RefundStore.create(
                        userConfigStore,
                        networkModule,
                        appInfo,
                        logger,
                        authStatus
                    )
                    val analytics: Analytics = Analytics.create(eventTracker)
                    // Transactions and the session store are obtained from the reader controller
                    // rather than created, so the accessors expose the controller's own payment
                    // and session objects.
                    val transactions: TransactionsManagerApi = readerController.session
                    val sessionStore: ReaderSessionModule = readerController.sessionStore
                    val uiExecutor: Dispatcher = Dispatcher.Main

                    // Storing the components here is what makes the accessors, start and stop
                    // usable; it happens inside the lock after every component is built.
                    CardReaderFeatureHolder.set(
                        CardReaderComponents(
                            authStatus,
                            deviceController,
                            transactions,
                            screenState,
                            sessionStore,
                            refunds,
                            analytics,
                            readerController,
                            updateController,
                            logger,
                            uiExecutor,
                            appInfo
                        )
                    )

                    val speechOutput: SpeechOutput = readerController.settings.speechOutput
                    // Each binding factory ignores both arguments and returns the captured
                    // instance, so every lookup through these keys yields the same shared object.
                    bindings.bind(KeyTag(SpeechOutput::class.java)) { _, _ -> speechOutput }
                    val tipping: TippingService = readerController.session.config
                    bindings.bind(KeyTag(TippingService::class.java)) { _, _ -> tipping }
                    bindings.bind(KeyTag(UpdateController::class.java)) { _, _ -> updateController }
                }
            }
        }

        override val ID: String get() = id

        /**
         * Example: Payment with the flag on needs four prerequisites (network, payment
         * authentication, location permission, location feature); with it off, Bluetooth
         * permission and feature are added, six in all. Settings with the flag on needs only
         * authentication. Refund requires elevated rather than granted authentication. Transaction
         * needs network and authentication, and any other action an empty list, so nothing is
         * checked.
         */
        override fun requirements(action: Action): List<Prerequisite> {
            return when (action) {
                is CardReaderAction.Settings -> if (ReaderUiFlag.isEnabled()) mutableListOf(
                    Prerequisite.Authentication.Granted(
                        PaymentAction.Payment
                    )
                ) else mutableListOf(
                    Prerequisite.Authentication.Granted(
                        PaymentAction.Payment
                    ),
                    Prerequisite.Permission.Location,
                    Prerequisite.SystemFeature.Location,
                    Prerequisite.Permission.Bluetooth,
                    Prerequisite.SystemFeature.Bluetooth
                )
                is CardReaderAction.Payment -> if (ReaderUiFlag.isEnabled()) mutableListOf(
                    Prerequisite.SystemFeature.Network,
                    Prerequisite.Authentication.Granted(
                        PaymentAction.Payment
                    ),
                    Prerequisite.Permission.Location,
                    Prerequisite.SystemFeature.Location
                ) else mutableListOf(
                    Prerequisite.SystemFeature.Network,
                    Prerequisite.Authentication.Granted(
                        PaymentAction.Payment
                    ),
                    Prerequisite.Permission.Location,
                    Prerequisite.SystemFeature.Location,
                    Prerequisite.Permission.Bluetooth,
                    Prerequisite.SystemFeature.Bluetooth
                )
                is CardReaderAction.Refund -> listOf(
                    Prerequisite.SystemFeature.Network,
                    Prerequisite.Authentication.Elevated(
                        PaymentAction.Refund
                    ),
                    Prerequisite.Permission.Location,
                    Prerequisite.SystemFeature.Location
                )
                is CardReaderAction.Transaction -> mutableListOf(
                    Prerequisite.SystemFeature.Network,
                    Prerequisite.Authentication.Granted(
                        PaymentAction.Payment
                    )
                )
                else -> emptyList()
            }
        }

        /**
         * Only Settings, TippingSettings, Payment and Refund have screens; any other action,
         * Transaction included, throws AssertionError, so callers must ask only for these four.
         */
        override fun screen(action: Action): Fragment {
            if (action is CardReaderAction.Settings) return if (ReaderUiFlag.isEnabled()) ReaderDiscoveryFragment() else MainFragment()
            if (action is CardReaderAction.TippingSettings) return if (ReaderUiFlag.isEnabled()) TippingHostFragment.newInstance(
                action.marketUri
            ) else TippingSettingsFragment.newInstance(action.marketUri)
            if (action is CardReaderAction.Payment) return PaymentFragment()
            if (action is CardReaderAction.Refund) return RefundFragment()
            throw AssertionError("Action is not CardReaderAction: $action")
        }

        override fun setup(container: ServiceContainer) {
            // The container must be a ServiceRegistry that holds a NetworkClientFactory, otherwise
            // IllegalStateException is thrown; the factory is kept for initModules.
            val module: ServiceRegistry = container as? ServiceRegistry ?: throw IllegalStateException(
                "Register is not implemented correctly."
            )
            when (val mod = module[NetworkClientFactory::class.java]) {
                is NetworkClientFactory -> networkModule = mod
                else -> throw IllegalStateException("No module found for: ${NetworkClientFactory::class.java}")
            }
        }

        override fun start() {
            // Fails with CardReaderNotInitializedException when called before internalInit has
            // stored components; stop behaves the same.
            CardReaderFeatureHolder.get()?.requestStart() ?: throw CardReaderNotInitializedException()
        }

        override fun stop() {
            CardReaderFeatureHolder.get()?.requestStop() ?: throw CardReaderNotInitializedException()
        }

        /**
         * Forwards everything to initModules, so only the first call that reaches it with an empty
         * holder builds anything.
         */
        override fun internalInit(
            context: Context,
            serviceUrls: ServiceUrlsSource,
            userConfig: UserConfigStore,
            authClientFactory: AuthClientFactory,
            locationLogger: LocationInfo,
            eventTracker: EventTracker2,
            appInfo: AppInfo,
            isIssuerRefundEnabled: Boolean,
            isDebugEnabled: Boolean,
            initConfig: InitConfig,
            bindings: Keys.Binding
        ) {
            initModules(
                context,
                serviceUrls,
                userConfig,
                authClientFactory,
                locationLogger,
                eventTracker,
                appInfo,
                isIssuerRefundEnabled,
                isDebugEnabled,
                initConfig,
                bindings
            )
        }

        /**
         * Settings matches requirements exactly; Payment, Refund and every other action need no
         * prerequisites in dev mode.
         */
        override fun devModeRequirements(action: Action): List<Prerequisite> {
            return when (action) {
                is CardReaderAction.Settings -> if (ReaderUiFlag.isEnabled()) mutableListOf(
                    Prerequisite.Authentication.Granted(
                        PaymentAction.Payment
                    )
                ) else mutableListOf(
                    Prerequisite.Authentication.Granted(
                        PaymentAction.Payment
                    ),
                    Prerequisite.Permission.Location,
                    Prerequisite.SystemFeature.Location,
                    Prerequisite.Permission.Bluetooth,
                    Prerequisite.SystemFeature.Bluetooth
                )
                is CardReaderAction.Payment -> emptyList()
                is CardReaderAction.Refund -> emptyList()
                else -> emptyList()
            }
        }

        /**
         * Payment and Refund get dev mode fragments; the refund one is written with its full
         * package so it does not clash with the imported RefundFragment. TippingSettings and
         * Transaction throw here.
         */
        override fun devModeScreen(action: Action): Fragment {
            return when (action) {
                is CardReaderAction.Settings -> if (ReaderUiFlag.isEnabled()) ReaderDiscoveryFragment() else MainFragment()
                is CardReaderAction.Payment -> CardPaymentFragment()
                is CardReaderAction.Refund -> devmode.refund.RefundFragment()
                else -> throw AssertionError("Action is not CardReaderAction: $action")
            }
        }

    }

}
