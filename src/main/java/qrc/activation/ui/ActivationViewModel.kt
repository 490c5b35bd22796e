/*
 * Supplies the activation screens with an ordered list of steps and the activation name, both read
 * from an injected config, on top of a shared base view model. Its nested factory resolves the
 * config, the module and the analytics tracker from the Keys registry. It gives the tracker the
 * same time-based id that the view model receives.
 */
package qrc.activation.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.services.ActivationStepTexts
import context.factory.KeyTag
import context.factory.Keys
import illustration.IllustrationImage
import java.util.UUID
import qrc.activation.ActivationPresenter
import qrc.activation.ActivationStep
import qrc.activation.TelvaVoViewModelBase
import qrc.analytics.ActivationEvent as AnalyticsTracker
import telvavo.TelvaVoModule
import settings.ActivationConfig
import util.uuid.UuidGenerator

class ActivationViewModel(
    private val uuid: UUID,
    private val analytics: AnalyticsTracker,
    private val config: ActivationConfig,
    private val module: TelvaVoModule
) : TelvaVoViewModelBase(uuid, analytics, config, module) {

    /**
     * The four steps are shown in this fixed order. The first and last texts come from config, the
     * middle two from ActivationStepTexts.
     */
    fun createActivationState(): ActivationPresenter {
        return ActivationPresenter(
            listOf(
                ActivationStep(config.firstStepText(), IllustrationImage.KLARNA_TORLATRO_1),
                ActivationStep(ActivationStepTexts.stepTwoText, IllustrationImage.KLARNA_TORLATRO_2),
                ActivationStep(ActivationStepTexts.stepThreeText, IllustrationImage.KLARNA_TORLATRO_3),
                ActivationStep(config.lastStepText(), IllustrationImage.MONEY_HAND)
            )
        )
    }

    fun getActivationName(): String {
        return config.activationName()
    }

    class ActivationViewModelFactory : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // A fresh time-based id is made on each create call, so every new view model instance
            // gets its own id.
            val uuid = UuidGenerator.newTimeUuid()
            val keys = Keys.INSTANCE
            val configName = RefundsManager.key()
            // All three lazy delegates are read when the constructor call below runs, in argument
            // order: analytics first, then config, then module.
            val config: ActivationConfig by lazy {
                keys.resolve(KeyTag(ActivationConfig::class.java, configName), null)
            }
            val moduleName = RefundsManager.key()
            val module: TelvaVoModule by lazy {
                keys.resolve(KeyTag(TelvaVoModule::class.java, moduleName), null)
            }
            val analyticsName = RefundsManager.key()
            // the tracker is created with this view model's id as its parameter
            val parameters = { listOf(uuid) }
            val analytics: AnalyticsTracker by lazy {
                keys.resolve(KeyTag(AnalyticsTracker::class.java, analyticsName), parameters)
            }
            // modelClass is not consulted: whatever type is requested, an ActivationViewModel is
            // returned through an unchecked cast to T.
            return ActivationViewModel(uuid, analytics, config, module) as T
        }
    }
}
