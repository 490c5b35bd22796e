/*
 * Wires the Venmo QR code payment feature into the SDK. A process-wide companion object receives
 * its session and network modules in setup. internalInit then builds an HTTP client and registers
 * factories for analytics events, activation config, TelvaVo and transaction modules in a keyed
 * registry. Every binding is qualified by the Venmo payment type's name, so other QR code features
 * can bind the same classes separately. The object also maps each action to its prerequisites and
 * its Fragment, with separate answers for dev mode. setup must run before internalInit, because
 * internalInit and the registered factories read the lateinit modules that setup fills.
 */
package com.torlatro.sdk.feature.qrc.venmo

import android.content.Context
import androidx.fragment.app.Fragment
import app.diagnostics.Loggable
import app.diagnostics.createLogger
import bk.FeatureContext
import bk.create
import app.http.NetworkClientFactory
import ck.DevPaymentFragment
import com.torlatro.android.entities.PaymentType
import com.torlatro.sdk.core.permission.Prerequisite
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import com.torlatro.sdk.feature.qrc.venmo.ui.refund.VenmoQrcRefundResultMapper
import app.logging.Logger2
import com.torlatro.sdk.features.Action
import com.torlatro.sdk.features.DevModeFeature
import com.torlatro.sdk.features.FeatureConf
import com.torlatro.sdk.core.os.LocationInfo as LocationProvider
import dk.DevRefundFragment
import app.payment.ReaderStateSource
import app.payment.create
import app.activation.ActivationFragment
import qrc.payment.ui.QrcCheckoutFragment
import gj.HttpClientHolder
import app.user.SessionInfo
import telvavo.TelvaVoModule
import qrc.analytics.ActivationEvent
import qrc.analytics.AnalyticsMapper
import qrc.analytics.PaymentInfoEvent
import qrc.analytics.RefundReporter
import qrc.analytics.TransactionAnalytics
import qrc.analytics.ViewedReasonTracker
import qrc.analytics.createActivationEvent
import qrc.analytics.createPaymentInfoEvent
import qrc.analytics.createRefundEvent
import qrc.analytics.createTransactionEvent
import java.util.UUID
import net.landevex.ServiceUrlInterceptor
import app.sdk.info.AppInfo
import analytics.dispatch.EventTracker2
import app.http2.PaymentAction
import activation.ActivationRepository
import tj.VenmoActivationConfig
import settings.ActivationConfig
import tj.create
import qrc.transaction.QrcCheckoutInfo
import qrc.transaction.QrcPaymentService
import qrc.transaction.QrcTransactionModule
import qrc.transaction.createTransaction
import app.thread.Dispatcher
import config.InitConfig as FeatureFlags
import okhttp3.OkHttpClient
import lifecycle.ServiceRegistry
import lifecycle.ServiceContainer
import auth.AuthClientFactory
import auth.ServiceUrlsSource
import auth.UserConfigStore
import context.factory.KeyTag
import context.factory.Keys.Binding as KeysRegistry
import locator.getCached
import locator.getService
import locator.setCached
import app.services.Placeholder

/**
 * Venmo QR code feature: registers its components with the [ServiceLocator] and keeps the
 * modules it is set up with.
 */
interface VenmoQrcFeatureHolder {

    /**
     * As a companion object this is a single shared instance, so its lateinit fields and the
     * registration guard are shared by every caller; logging is delegated to the logger created
     * for "VenmoQrcFeature".
     */
    companion object VenmoQrcFeature : VenmoQrcFeatureHolder, FeatureConf,
        HttpClientHolder, DevModeFeature, Loggable by createLogger("VenmoQrcFeature") {

        /**
         * Serves as the feature ID and prefixes the IllegalArgumentException message thrown for
         * unsupported actions.
         */
        private val TAG = "VenmoQRC"
        /**
         * Filled only by setup; reading it earlier throws UninitializedPropertyAccessException, as
         * it does for networkModule and qrcHttpClient.
         */
        private lateinit var userModule: SessionInfo
        private lateinit var networkModule: NetworkClientFactory
        private lateinit var qrcHttpClient: OkHttpClient

        /**
         * Throws UninitializedPropertyAccessException until internalInit has built the client.
         */
        override val httpClient: OkHttpClient
            get() = qrcHttpClient

        override fun internalInit(
            context: Context,
            serviceUrls: ServiceUrlsSource,
            userConfig: UserConfigStore,
            authClientFactory: AuthClientFactory,
            locationProvider: LocationProvider,
            eventTracker: EventTracker2,
            appInfo: AppInfo,
            debugEnabled: Boolean,
            devMode: Boolean,
            featureFlags: FeatureFlags,
            registry: KeysRegistry
        ) {
            // Needs networkModule from setup. Each call replaces the field with a new client, and
            // the factories below read the field when they run rather than when they are bound, so
            // they pick up the latest client.
            qrcHttpClient = networkModule.createBuilder()
                .addInterceptor(ServiceUrlInterceptor(serviceUrls))
                .build()
            // The client is rebuilt on every call, but component registration runs only once (see
            // the guard inside).
            registerComponents(context, locationProvider, eventTracker, appInfo, registry)
        }

        /**
         * Holding the lock on the feature object makes the cache check and the final setCached one
         * step, so concurrent init calls register the bindings at most once.
         */
        private fun registerComponents(
            context: Context,
            locationProvider: LocationProvider,
            qrcEventTracker: EventTracker2,
            appInfo: AppInfo,
            registry: KeysRegistry,
        ): Unit = synchronized(this) {
            // A non-null cached value means an earlier call finished registration, so this call
            // returns without binding again.
            if (getCached() != null) return

            val uiDispatcher: Dispatcher = getService(Dispatcher)
            // The type's string form becomes the qualifier in every KeyTag below.
            val type = QrcPaymentType.Venmo
            val name = type.toString()
            // This config is captured once and shared by every TelvaVoModule the factory below
            // creates.
            val config = ActivationRepository.create(context, "zalsavel-venmo-qrc-sdk")

            // Factory given to QrcTransactionModule: each checkout gets its own service, with a
            // fresh ReaderStateSource from the current userModule and a transaction event keyed by
            // that checkout's id.
            val transactionService: (QrcCheckoutInfo) -> QrcPaymentService = { info: QrcCheckoutInfo ->
                QrcPaymentService.createTransaction(
                    type = type,
                    checkout = info,
                    readerStateSource = ReaderStateSource.create(PaymentType.VENMO, userModule),
                    httpClient = qrcHttpClient,
                    locationInfo = locationProvider,
                    analytics = AnalyticsMapper.create(
                        TransactionAnalytics.createTransactionEvent(
                            info.id,
                            type,
                            appInfo,
                            qrcEventTracker
                        ),
                        ViewedReasonTracker.create(type, qrcEventTracker)
                    ),
                    dispatcher = uiDispatcher,
                    logger = Logger2.get("QrcService"),
                )
            }

            // These two objects are built once here. Their bindings below always hand back these
            // same instances.
            val featureContext = FeatureContext.create(context)
            val activationConfig = VenmoActivationConfig.create(type, context, userModule)

            registry.bindLazy(KeyTag(FeatureContext::class.java, name)) { _, _ ->
                featureContext
            }
            registry.bind(KeyTag(ActivationConfig::class.java, name)) { _, _ ->
                activationConfig
            }
            // This binding and the three after it read argument 0 as a UUID transaction id, so
            // callers must pass one when resolving; each lookup builds a new event object for that
            // id.
            registry.bind(KeyTag(TransactionAnalytics::class.java, name)) { _, parameters ->
                val transactionId = parameters.getArg(0, UUID::class.java)
                TransactionAnalytics.createTransactionEvent(
                    transactionId,
                    type,
                    appInfo,
                    qrcEventTracker
                )
            }
            registry.bind(KeyTag(ActivationEvent::class.java, name)) { _, parameters ->
                val transactionId = parameters.getArg(0, UUID::class.java)
                ActivationEvent.createActivationEvent(
                    transactionId,
                    type,
                    appInfo,
                    qrcEventTracker
                )
            }
            registry.bind(KeyTag(PaymentInfoEvent::class.java, name)) { _, parameters ->
                val transactionId = parameters.getArg(0, UUID::class.java)
                PaymentInfoEvent.createPaymentInfoEvent(
                    transactionId,
                    type,
                    appInfo,
                    qrcEventTracker
                )
            }
            registry.bind(KeyTag(RefundReporter::class.java, name)) { _, parameters ->
                val transactionId = parameters.getArg(0, UUID::class.java)
                RefundReporter.createRefundEvent(
                    transactionId,
                    type,
                    appInfo,
                    qrcEventTracker
                )
            }

            // Each invocation of this factory constructs a new TelvaVoModule from the
            // current userModule.userInfo.
            registry.bind(KeyTag(TelvaVoModule::class.java, name)) { _, _ ->
                TelvaVoModule(
                    type,
                    userModule.userInfo,
                    config,
                    qrcHttpClient,
                    locationProvider
                )
            }
            // Each lookup builds a new module; it gets the transactionService factory rather than
            // a service, so a service is made per checkout.
            registry.bind(KeyTag(QrcTransactionModule::class.java, name)) { _, _ ->
                QrcTransactionModule(
                    userModule,
                    qrcHttpClient,
                    transactionService
                )
            }
            // Set only after every binding has been made, so if any earlier step throws, the cache
            // stays null and the next call runs the whole registration again.
            setCached(Placeholder())
        }

        /**
         * Branches are tested in order, so a Refund or Transaction action that is also a
         * VenmoQrcAction gets its own list instead of the general one.
         */
        override fun requirements(action: Action): List<Prerequisite> {
            return when {
                // Refund is the only case that asks for elevated authentication rather than
                // granted authentication.
                action is VenmoQrcAction.Refund -> listOf(
                    Prerequisite.SystemFeature.Network,
                    Prerequisite.Authentication.Elevated(PaymentAction.Refund),
                    Prerequisite.Permission.Location,
                    Prerequisite.SystemFeature.Location,
                )

                // Transaction needs network and payment authentication but no location.
                action is VenmoQrcAction.Transaction -> listOf(
                    Prerequisite.SystemFeature.Network,
                    Prerequisite.Authentication.Granted(PaymentAction.Payment)
                )

                // Any other VenmoQrcAction needs network, payment authentication and location
                // access.
                action is VenmoQrcAction -> listOf(
                    Prerequisite.SystemFeature.Network,
                    Prerequisite.Authentication.Granted(PaymentAction.Payment),
                    Prerequisite.Permission.Location,
                    Prerequisite.SystemFeature.Location
                )

                else -> throw IllegalArgumentException("$TAG feature can't handle action: $action")
            }
        }

        /**
         * Unlike requirements, no dev mode list includes the network prerequisite.
         */
        override fun devModeRequirements(action: Action): List<Prerequisite> {
            return when {

                // Payment and Refund need no prerequisites in dev mode.
                action is VenmoQrcAction.Payment -> emptyList()

                action is VenmoQrcAction.Refund -> emptyList()

                action is VenmoQrcAction -> listOf(
                    Prerequisite.Authentication.Granted(PaymentAction.Payment),
                    Prerequisite.Permission.Location,
                    Prerequisite.SystemFeature.Location
                )

                else -> throw IllegalArgumentException("$TAG feature can't handle action: $action")
            }
        }

        /**
         * Only Payment, Refund and Activation have a screen; any other action, Venmo or not,
         * throws IllegalArgumentException.
         */
        override fun screen(action: Action): Fragment {
            return when {

                action is VenmoQrcAction.Payment -> QrcCheckoutFragment()

                action is VenmoQrcAction.Refund -> VenmoQrcRefundResultMapper()

                action is VenmoQrcAction.Activation -> ActivationFragment()

                else -> throw IllegalArgumentException("$TAG feature can't handle action: $action")
            }
        }

        /**
         * Matches the actions that screen handles, but Payment and Refund open their dev
         * fragments; Activation opens the same ActivationFragment.
         */
        override fun devModeScreen(action: Action): Fragment {
            return when {

                action is VenmoQrcAction.Payment -> DevPaymentFragment()

                action is VenmoQrcAction.Refund -> DevRefundFragment()

                action is VenmoQrcAction.Activation -> ActivationFragment()

                else -> throw IllegalArgumentException("$TAG feature can't handle action: $action")
            }
        }

        /**
         * Must run before internalInit, which builds the HTTP client from networkModule; a missing
         * module fails here with IllegalStateException rather than later in the factories.
         */
        override fun setup(registrar: ServiceContainer) {
            // The registrar must be a ServiceRegistry that holds both SessionInfo and
            // NetworkClientFactory. Otherwise error() throws IllegalStateException.
            userModule = ((registrar as? ServiceRegistry)
                ?: error("Register is not implemented correctly."))
                .get(SessionInfo::class.java) as? SessionInfo
                ?: error("No module found for: ${SessionInfo::class.java}")
            networkModule = ((registrar as? ServiceRegistry)
                ?: error("Register is not implemented correctly."))
                .get(NetworkClientFactory::class.java) as? NetworkClientFactory
                ?: error("No module found for: ${NetworkClientFactory::class.java}")
        }

        /**
         * Both lifecycle hooks are no-ops; all work happens in setup and internalInit.
         */
        override fun start() {}

        override fun stop() {}

        override val ID: String
            get() = TAG
    }

}
