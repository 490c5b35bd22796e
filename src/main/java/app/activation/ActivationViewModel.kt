/*
 * Defines the activation ViewModel and the factory that assembles it from the Keys container. Each
 * create call makes a new time-based call id and resolves config and module without parameters. It
 * resolves the analytics tracker with that id as its parameter, then passes the same id to the
 * base class, so the tracker and the ViewModel share it.
 */
package app.activation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import context.factory.Keys
import context.factory.KeyTag
import qrc.activation.TelvaVoViewModelBase
import qrc.analytics.ActivationEvent
import telvavo.TelvaVoModule
import settings.ActivationConfig
import util.uuid.UuidGenerator
import java.util.UUID

class ActivationViewModel(
    callId: UUID,
    analytics: ActivationEvent,
    config: ActivationConfig,
    module: TelvaVoModule
) : TelvaVoViewModelBase(callId, analytics, config, module) {

    class ActivationViewModelFactory() : ViewModelProvider.Factory {

        private fun lazyConfig(it: Lazy<ActivationConfig>) = it.value
        private fun lazyModule(it: Lazy<TelvaVoModule>) = it.value
        private fun lazyAnalytics(it: Lazy<ActivationEvent>) = it.value

        /**
         * modelClass is not consulted: the result is always an ActivationViewModel cast to T.
         */
        override fun <T: ViewModel> create(modelClass: Class<T>): T {
            val callId = UuidGenerator.newTimeUuid()
            val container = Keys.INSTANCE
            val configQualifier = defaultQualifier()
            // Config and module are resolved with no parameters.
            val config = lazy { container.resolve(KeyTag(ActivationConfig::class.java, configQualifier), null) }
            val moduleQualifier = defaultQualifier()
            val module = lazy { container.resolve(KeyTag(TelvaVoModule::class.java, moduleQualifier), null) }
            val analyticsQualifier = defaultQualifier()
            // The analytics tracker is resolved with the call id as its parameter
            val analyticsParameters = { listOf(callId) }
            val analytics = lazy { container.resolve(KeyTag(ActivationEvent::class.java, analyticsQualifier), analyticsParameters) }
            // The lazy helpers read each value at once, so all three container lookups happen
            // here, before the constructor runs.
            return ActivationViewModel(
                callId = callId,
                analytics = lazyAnalytics(analytics),
                config = lazyConfig(config),
                module = lazyModule(module)
            ) as T
        }
    }
}
