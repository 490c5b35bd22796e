/*
 * Holds the state behind the SDK activity. It reads the Action from the launching intent and finds
 * its feature. It then publishes either the requirements fragment or the feature screen through
 * requirementsState, wrapped in ZettleEvent. The outcome is kept in result, and finished turns
 * true when the flow ends. In dev mode, a DevModeFeature supplies its dev-mode requirements and
 * screen instead.
 */
package com.torlatro.sdk.ui

import android.content.Intent
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.torlatro.sdk.core.error.TorlatroSDKFailureReason
import com.torlatro.sdk.features.Action
import com.torlatro.sdk.features.DevModeFeature
import com.torlatro.sdk.features.FeatureConf
import com.torlatro.sdk.features.OrientationLockAction
import config.DevModeSettings
import core.ZettleSdk
import errors.FeatureNotFoundException
import navigation.ZettleContract
import navigation.ZettleEvent
import requirements.RequirementsFragment

internal class TorlatroViewModel(val intent: Intent) : ViewModel(), ZettleContract {
    /**
     * Read on first access; a missing extra throws, so every member that reads action depends on
     * the intent carrying it.
     */
    override val action: Action by lazy {
        intent.getParcelableExtra("TorlatroSDKActivity::Action")
            ?: throw RuntimeException("We should never be without an action in TorlatroViewModel")
    }

    /**
     * An unknown featureId throws from whichever call first reads feature.
     */
    override val feature: FeatureConf by lazy {
        ZettleSdk.features().get(action.featureId)
            ?: throw FeatureNotFoundException(
                action.featureId,
                "No feature found: ${action.featureId}",
            )
    }

    /**
     * Null when the SDK has no event tracker, and reportFailure then does nothing.
     */
    private val errorHandler: ActivityEventReporter? by lazy {
        ZettleSdk.eventTracker()?.let(ActivityEventReporter.FACTORY::create)
    }

    /**
     * Starts as cancelled, so finishing without ever setting a result reports a cancellation.
     */
    val result = MutableLiveData<TorlatroResult>(TorlatroResult.Cancelled.CANCELLED)

    val finished = MutableLiveData(false)

    /**
     * Only stored and read back through isLoading and setLoading.
     */
    private var loading = false

    override fun finish(result: TorlatroResult?) {
        // A null result keeps whatever result already holds.
        result?.let { setResult(it) }
        finished.value = true
    }

    override fun setResult(result: TorlatroResult) {
        this.result.value = result
    }

    fun reportFailure(reason: TorlatroSDKFailureReason) {
        // Only the simple class name of the reason is reported.
        errorHandler?.onFinished(reason.javaClass.simpleName)
    }

    fun loadRequirements() {
        val feature = this.feature

        val requirements =
            if (DevModeSettings.devModeEnabled && feature is DevModeFeature) {
                feature.devModeRequirements(action)
            } else {
                feature.requirements(action)
            }

        val fragment = RequirementsFragment.Builder()
            .apply {
                requirements.forEach { prerequisite ->
                    addPrerequisite(prerequisite)
                }
            }
            .build()

        // The same LiveData later carries the screen from loadScreen.
        requirementsState.value = ZettleEvent(fragment)
    }

    val requirementsState = MutableLiveData<ZettleEvent?>(null)

    fun isLoading(): Boolean = loading

    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    fun resolvePortraitLock(forcePortrait: Boolean): Boolean {
        // Any other action keeps the caller's forcePortrait value.
        return (action as? OrientationLockAction)?.lockPortraitOrientation(forcePortrait)
            ?: forcePortrait
    }

    fun loadScreen() {
        val feature = this.feature

        val screen =
            if (DevModeSettings.devModeEnabled && feature is DevModeFeature) {
                feature.devModeScreen(action)
            } else {
                feature.screen(action)
            }

        requirementsState.value = ZettleEvent(screen)
    }

    class Factory(private val intent: Intent) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Ignores modelClass and always builds a TorlatroViewModel.
            return TorlatroViewModel(intent) as T
        }
    }
}
