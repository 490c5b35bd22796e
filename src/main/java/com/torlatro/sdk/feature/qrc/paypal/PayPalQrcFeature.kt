/*
 * Defines the PayPal QR code payment feature as a companion-object singleton that the host drives
 * through a fixed order of calls. First, setup takes the session and the HTTP client factory from
 * the host's ServiceRegistry. Next, internalInit builds an OkHttpClient with a service URL
 * interceptor and registers modules into a key binding. The lateinit fields carry state from setup
 * to internalInit and into the bound lambdas, so setup must run before internalInit. After that,
 * requirements, screen and their dev-mode forms map each action to the checks it needs and the
 * Fragment it shows; any other action throws IllegalArgumentException.
 */
package com.torlatro.sdk.feature.qrc.paypal

import telvavo.TelvaVoModule
import qrc.activation.ui.TelvaVoScreen
import qrc.analytics.ActivationEvent
import qrc.analytics.PaymentInfoEvent
import qrc.analytics.RefundReporter
import qrc.analytics.TransactionAnalytics
import qrc.analytics.AnalyticsMapper
import qrc.analytics.ViewedReasonTracker
import qrc.analytics.createActivationEvent
import qrc.analytics.createPaymentInfoEvent
import qrc.analytics.createRefundEvent
import qrc.analytics.createTransactionEvent
import android.content.Context
import androidx.fragment.app.Fragment
import auth.AuthClientFactory
import auth.ServiceUrlsSource
import auth.UserConfigStore
import app.qrc.payment.CheckoutFragment
import com.torlatro.android.entities.PaymentType
import com.torlatro.sdk.core.permission.Prerequisite
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import com.torlatro.sdk.feature.qrc.paypal.ui.refund.PayPalQrcRefundResultMapper
import com.torlatro.sdk.features.Action
import com.torlatro.sdk.features.DevModeFeature
import com.torlatro.sdk.features.FeatureConf
import devpayment.PaymentFragment
import devrefund.RefundDevFragment
import app.logging.Logger2
import okhttp3.OkHttpClient
import app.sdk.info.AppInfo
import context.factory.KeyTag
import context.factory.Keys
import net.landevex.ServiceUrlInterceptor
import java.util.UUID
import com.torlatro.sdk.core.os.LocationInfo as LocationProvider
import app.services.Placeholder
import locator.getCached
import locator.getLogger
import locator.getService
import locator.setCached
import app.diagnostics.Loggable
import app.diagnostics.createLogger
import payment.PaymentModule
import payment.createPaymentModule
import qrcmodule.PayPalQrcModule
import qrcmodule.createPayPalQrcModule
import sdk.QrcActivationConfig
import settings.ActivationConfig
import sdk.create
import lifecycle.ServiceContainer
import lifecycle.ServiceRegistry
import app.http.NetworkClientFactory
import qrc.Feature
import app.payment.ReaderStateSource
import app.payment.create
import app.thread.Dispatcher
import config.InitConfig as FeatureFlags
import app.http2.PaymentAction
import activation.ActivationRepository
import analytics.dispatch.EventTracker2
import qrc.transaction.QrcCheckoutInfo
import qrc.transaction.QrcPaymentService
import qrc.transaction.QrcTransactionModule
import qrc.transaction.createTransaction
import app.user.SessionInfo

internal interface PayPalQrcFeature : Feature {

    /**
     * The companion implements PayPalQrcFeature itself, so the interface name can be passed
     * wherever the feature instance is expected; logging is delegated to a Loggable tagged with
     * the feature name.
     */
    companion object : PayPalQrcFeature, FeatureConf, Loggable by createLogger("PayPalQrcFeature"), DevModeFeature {

        private const val FEATURE_NAME = "PayPalQRC"

        override val ID: String get() = FEATURE_NAME
        /**
         * Reading this before internalInit has assigned qrcHttpClient throws
         * UninitializedPropertyAccessException, since the backing field is lateinit.
         */
        override val httpClient: OkHttpClient get() = qrcHttpClient

        /**
         * Bound lambdas and transactionService read these fields when they are invoked, not when
         * they are bound. A client rebuilt by a later internalInit is therefore picked up by
         * modules created after it.
         */
        private lateinit var qrcHttpClient: OkHttpClient
        private lateinit var userModule: SessionInfo
        private lateinit var networkModule: NetworkClientFactory

        override fun internalInit(
            context: Context,
            serviceUrls: ServiceUrlsSource,
            userConfig: UserConfigStore,
            authClientFactory: AuthClientFactory,
            locationProvider: LocationProvider,
            tracker: EventTracker2,
            appInfo: AppInfo,
            isTestModeAllowed: Boolean,
            areStubsAllowed: Boolean,
            featureFlags: FeatureFlags,
            binding: Keys.Binding
        ) {
            // Uses networkModule, so setup must already have run. The client is rebuilt on every
            // internalInit call, even when registerModules then returns early because modules are
            // already registered.
            qrcHttpClient = networkModule.createBuilder().addInterceptor(ServiceUrlInterceptor(serviceUrls)).build()

            registerModules(context, locationProvider, tracker, appInfo, binding)
        }

        override fun setup(host: ServiceContainer) {
            // Throws IllegalStateException in two cases. If the host is not a ServiceRegistry, the
            // message is the generic one; if the registry has no SessionInfo, the message names
            // the missing class.
            userModule = (host as? ServiceRegistry)
                ?.run {
                    get(SessionInfo::class.java) as? SessionInfo
                        ?: error("No module found for: ${SessionInfo::class.java}")
                }
                ?: error("Register is not implemented correctly.")

            // Same lookup and failure rules as userModule, here for the factory that internalInit
            // uses to build qrcHttpClient.
            networkModule = (host as? ServiceRegistry)
                ?.run {
                    get(NetworkClientFactory::class.java) as? NetworkClientFactory
                        ?: error("No module found for: ${NetworkClientFactory::class.java}")
                }
                ?: error("Register is not implemented correctly.")
        }

        /**
         * There is nothing to start or stop; all work happens in setup and internalInit.
         */
        override fun start() = Unit
        override fun stop() = Unit

        /**
         * Payment and Refund both need network and location (permission and system feature).
         * Refund asks for Elevated authentication, while Payment asks for Granted. Activation and
         * Transaction need only network and Granted payment authentication.
         */
        override fun requirements(action: Action): List<Prerequisite> {
            return when (action) {
                is PayPalQrcAction.Payment -> listOf(
                    Prerequisite.SystemFeature.Network,
                    Prerequisite.Authentication.Granted(PaymentAction.Payment),
                    Prerequisite.Permission.Location,
                    Prerequisite.SystemFeature.Location
                )

                is PayPalQrcAction.Refund -> listOf(
                    Prerequisite.SystemFeature.Network,
                    Prerequisite.Authentication.Elevated(PaymentAction.Refund),
                    Prerequisite.Permission.Location,
                    Prerequisite.SystemFeature.Location
                )

                is PayPalQrcAction.Activation -> listOf(
                    Prerequisite.SystemFeature.Network,
                    Prerequisite.Authentication.Granted(PaymentAction.Payment),
                )

                is PayPalQrcAction.Transaction -> listOf(
                    Prerequisite.SystemFeature.Network,
                    Prerequisite.Authentication.Granted(PaymentAction.Payment),
                )

                else -> throw IllegalArgumentException("$FEATURE_NAME feature can't handle action: $action")
            }
        }

        /**
         * Only Payment, Refund and Activation have screens. A Transaction action, accepted by
         * requirements, reaches the else branch here and throws IllegalArgumentException.
         */
        override fun screen(action: Action): Fragment {
            return when (action) {
                is PayPalQrcAction.Payment -> CheckoutFragment()
                is PayPalQrcAction.Refund -> PayPalQrcRefundResultMapper()
                is PayPalQrcAction.Activation -> TelvaVoScreen.create()
                else -> throw IllegalArgumentException("$FEATURE_NAME feature can't handle action: $action")
            }
        }

        /**
         * In dev mode, Payment and Refund get dev fragments, while Activation shows the same
         * screen as in normal mode.
         */
        override fun devModeScreen(action: Action): Fragment =
            when (action) {
                is PayPalQrcAction.Payment -> PaymentFragment()
                is PayPalQrcAction.Refund -> RefundDevFragment()
                is PayPalQrcAction.Activation -> TelvaVoScreen.create()
                else -> throw IllegalArgumentException("$FEATURE_NAME feature can't handle action: $action")
            }

        /**
         * Dev-mode Payment and Refund have no prerequisites at all. Activation still needs Granted
         * payment authentication, because it opens the real activation screen.
         */
        override fun devModeRequirements(action: Action): List<Prerequisite> {
            return when (action) {
                is PayPalQrcAction.Payment -> emptyList()
                is PayPalQrcAction.Refund -> emptyList()
                is PayPalQrcAction.Activation -> listOf(Prerequisite.Authentication.Granted(PaymentAction.Payment))
                else -> throw IllegalArgumentException("$FEATURE_NAME feature can't handle action: $action")
            }
        }

        private fun registerModules(
            context: Context,
            locationProvider: LocationProvider,
            tracker: EventTracker2,
            appInfo: AppInfo,
            binding: Keys.Binding
        ) {
            // The lock on the companion and the cache check inside it make concurrent internalInit
            // calls register the bindings at most once. Any later call returns here without
            // touching the binding.
            synchronized(this) {
                // The modules are registered only once
                if (getCached() != null) return
                // The logger and dispatcher are resolved once and shared by every transaction that
                // transactionService creates.
                val qrcServiceLogger = getLogger(Logger2)
                val dispatcher = getService(Dispatcher)
                val paymentType = QrcPaymentType.PayPal

                // A single ActivationRepository is created per registration and handed to every
                // TelvaVoModule that the binding builds.
                val sdkConfig = ActivationRepository.create(
                    context,
                    "zalsavel-paypal-qrc-sdk"
                )

                // Maps a checkout to a new transaction service. Each call builds a new
                // ReaderStateSource, a transaction event keyed by checkoutInfo.id and a
                // viewed-reason tracker, so no analytics state is shared between checkouts.
                val transactionService = { checkoutInfo: QrcCheckoutInfo ->
                    val readerStateSource = ReaderStateSource.create(PaymentType.PAYPAL, userModule)

                    val transactionEvent = TransactionAnalytics.createTransactionEvent(
                        checkoutInfo.id,
                        paymentType,
                        appInfo,
                        tracker
                    )

                    val viewedReason = ViewedReasonTracker.create(
                        paymentType,
                        tracker
                    )

                    QrcPaymentService.createTransaction(
                        paymentType,
                        checkoutInfo,
                        readerStateSource,
                        qrcHttpClient,
                        locationProvider,
                        AnalyticsMapper.create(
                            transactionEvent,
                            viewedReason
                        ),
                        dispatcher,
                        qrcServiceLogger
                    )
                }

                // These three objects are created eagerly, under the lock and before any binding,
                // using the userModule from setup.
                val paymentModule = PaymentModule.createPaymentModule(userModule, context)
                val payPalModule = PayPalQrcModule.createPayPalQrcModule(userModule, context)
                val activationConfig = QrcActivationConfig.create(paymentType, context, userModule)

                // This string is the tag in every KeyTag below, so the PayPal bindings are kept
                // apart from others bound under the same class with a different payment type.
                val paymentTypeMark = paymentType.toString()

                // bindLazy hands back the single instance created above on every resolve; the
                // factory arguments are ignored.
                binding.bindLazy(KeyTag(PayPalQrcModule::class.java, paymentTypeMark)) { _, _ -> payPalModule }
                binding.bindLazy(KeyTag(PaymentModule::class.java, paymentTypeMark)) { _, _ -> paymentModule }
                binding.bindLazy(KeyTag(ActivationConfig::class.java, paymentTypeMark)) { _, _ -> activationConfig }

                // Unlike the bindLazy entries, bind runs its factory on each resolve. The caller
                // must pass the checkout UUID as argument 0, and a new event is created each time.
                binding.bind(KeyTag(TransactionAnalytics::class.java, paymentTypeMark)) { _, args ->
                    val checkoutId = args.getArg(0, UUID::class.java)

                    TransactionAnalytics.createTransactionEvent(
                        checkoutId,
                        paymentType,
                        appInfo,
                        tracker
                    )
                }

                // Argument 0 must be a UUID; each resolve yields a new activation event for the
                // PayPal payment type.
                binding.bind(KeyTag(ActivationEvent::class.java, paymentTypeMark)) { _, args ->
                    val activationId = args.getArg(0, UUID::class.java)

                    ActivationEvent.createActivationEvent(
                        activationId,
                        paymentType,
                        appInfo,
                        tracker
                    )
                }

                // Same pattern as the activation event: a new payment info event is built each
                // resolve, from the UUID at argument 0.
                binding.bind(KeyTag(PaymentInfoEvent::class.java, paymentTypeMark)) { _, args ->
                    val activationId = args.getArg(0, UUID::class.java)

                    PaymentInfoEvent.createPaymentInfoEvent(
                        activationId,
                        paymentType,
                        appInfo,
                        tracker
                    )
                }

                // Argument 0 is the refund UUID, and a new refund event is created per resolve.
                binding.bind(KeyTag(RefundReporter::class.java, paymentTypeMark)) { _, args ->
                    val refundId = args.getArg(0, UUID::class.java)

                    RefundReporter.createRefundEvent(
                        refundId,
                        paymentType,
                        appInfo,
                        tracker
                    )
                }

                // A new TelvaVoModule is built on each resolve. userModule.userInfo and
                // qrcHttpClient are read at that moment, not at registration.
                binding.bind(KeyTag(TelvaVoModule::class.java, paymentTypeMark)) { _, _ ->
                    TelvaVoModule(
                        paymentType,
                        userModule.userInfo,
                        sdkConfig,
                        qrcHttpClient,
                        locationProvider
                    )
                }

                // A new QrcTransactionModule is built per resolve, wired to transactionService so
                // that each checkout gets its own transaction and analytics objects.
                binding.bind(KeyTag(QrcTransactionModule::class.java, paymentTypeMark)) { _, _ ->
                    QrcTransactionModule(
                        userModule,
                        qrcHttpClient,
                        transactionService
                    )
                }

                // Set only after every binding has been added. If any earlier step throws,
                // getCached stays null and the next internalInit call will try the whole
                // registration again.
                setCached(Placeholder())
            }
        }

    }
}
