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
    callService: ActivationEvent,
    storeService: ActivationConfig,
    configService: TelvaVoModule
) : TelvaVoViewModelBase(callId, callService, storeService, configService) {

    class ActivationViewModelFactory() : ViewModelProvider.Factory {

        /**
         * Reading the value here means all three services are resolved inside create, not
         * deferred.
         */
        private fun lazyStore(it: Lazy<ActivationConfig>) = it.value
        private fun lazyConfig(it: Lazy<TelvaVoModule>) = it.value
        private fun lazyService(it: Lazy<ActivationEvent>) = it.value

        /**
         * A new call id is made on each create. The provider only calls create when no instance is
         * stored, so the id lasts as long as that view model.
         */
        override fun <T: ViewModel> create(modelClass: Class<T>): T {
            val callId = UuidGenerator.newTimeUuid()
            val container = Keys.INSTANCE
            val storeQualifier = defaultQualifier()
            // Store and config are resolved with no parameters.
            val storeService = lazy { container.resolve(KeyTag(ActivationConfig::class.java, storeQualifier), null) }
            val configQualifier = defaultQualifier()
            val configService = lazy { container.resolve(KeyTag(TelvaVoModule::class.java, configQualifier), null) }
            val serviceQualifier = defaultQualifier()
            // The session service is resolved with the call id as its parameter
            val serviceParameters = { listOf(callId) }
            val callService = lazy { container.resolve(KeyTag(ActivationEvent::class.java, serviceQualifier), serviceParameters) }
            // The cast is unchecked. modelClass is ignored, so callers must ask for
            // ActivationViewModel.
            return ActivationViewModel(
                callId = callId,
                callService = lazyService(callService),
                storeService = lazyStore(storeService),
                configService = lazyConfig(configService)
            ) as T
        }
    }
}
