/*
 * Holds the activation screen state as LiveData, turning activation results into ActivationState
 * and reporting transitions to the ActivationView. startActivation and restartActivation collect
 * result flows on the main-thread scope into changeState. onReaderResult feeds it a single
 * resolved result while Ready. Entering Countdown starts a timed step flow and leaving it cancels
 * that flow. openLink builds a view intent from the LinkProvider's URL map.
 */
package qrc.activation

import android.content.Intent
import android.net.Uri

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import qrcview.ActivationView

import java.util.UUID
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.plus

import telvavo.TelvaVoModule

abstract class TelvaVoViewModelBase(
    private val sessionId: UUID,
    private val view: ActivationView,
    private val links: LinkProvider,
    private val activationSource: TelvaVoModule
) : ViewModel() {

    // Delivers on the main thread, where the state's LiveData is set, after what is already posted there.
    private val scope = viewModelScope + Dispatchers.Main
    private val mutableState: MutableLiveData<ActivationState> = MutableLiveData(ActivationState.Idle)
    open val activationState: LiveData<ActivationState>
        get() = mutableState

    /**
     * Set by the first ActivatingState; until then failures are shown as Error(null) without the
     * failure.
     */
    private var activationStarted = false

    // Step indices shown while the activation is in progress.
    private val activationSteps: Flow<Int> = flow {
        emit(0)
        delay(TimeUnit.SECONDS.toMillis(20))
        emit(1)
        delay(TimeUnit.SECONDS.toMillis(10))
        emit(2)
    }

    private var stateJob: Job? = null

    /**
     * Each result from activate goes through changeState until the view model's scope is
     * cancelled.
     */
    open fun startActivation() {
        view.onActivationStarted()
        activationSource.activate()
            .onEach { changeState(it) }
            .launchIn(scope)
    }

    open fun onCancel() {
        view.onCancelled()
    }

    /**
     * Returns null when no URL is configured for the link, and then no view callback is made.
     */
    open fun openLink(link: InfoLink): Intent? {
        val intent = resolveLinkIntent(link)
        if (intent != null) {
            when (link) {
                InfoLink.READ_MORE -> view.onReadMoreOpened()
                InfoLink.GENERAL_TERMS -> view.onGeneralTermsOpened()
                InfoLink.PAYMENT_TERMS -> view.onPaymentTermsOpened()
                InfoLink.PRIVACY_TERMS -> view.onPrivacyTermsOpened()
                else -> Unit
            }
        }
        return intent
    }

    /**
     * Only step 1 has its own callback.
     */
    open fun onActivationProgress(step: Int, done: Boolean) {
        when (step) {
            1 -> view.onSecondStepShown()
        }
        if (done) {
            view.onStepsDone()
        }
    }

    open fun restartActivation() {
        // Runs only from Idle; Done marks the check as requested, and changeState treats it like
        // Idle when reporting a disabled feature.
        if (mutableState.value !is ActivationState.Idle) {
            return
        }
        mutableState.postValue(ActivationState.Done)
        view.onActivationRequested()
        activationSource.checkActivation()
            .onEach { changeState(it) }
            .launchIn(scope)
    }

    open fun onReaderResult(connected: Boolean) {
        // Reader results are ignored unless the state is Ready.
        if (mutableState.value !is ActivationState.Ready) {
            return
        }
        val action = activationSource.resolveState(connected)
        changeState(action)
    }

    private fun changeState(action: TelvaVoModule.ActivationState) {
        val prev = mutableState.value
        val state = when (action) {
            is TelvaVoModule.ActivationState.ActivatedState ->
                ActivationState.Ready(action.isActivated)
            is TelvaVoModule.ActivationState.ActivatingState -> {
                activationStarted = true
                // Keeps the current step, so a repeated ActivatingState does not reset it:
                // Countdown(1) stays Countdown(1).
                if (prev is ActivationState.Countdown) {
                    ActivationState.Countdown(prev.seconds)
                } else {
                    ActivationState.Countdown()
                }
            }
            is TelvaVoModule.ActivationState.FailedState ->
                ActivationState.Error(if (activationStarted) action.failure else null)
            is TelvaVoModule.ActivationState.NotActivatedState ->
                ActivationState.Error(null)
            is TelvaVoModule.ActivationState.FeatureDisabledState ->
                ActivationState.Loading
            is TelvaVoModule.ActivationState.UnknownState ->
                ActivationState.Loading
        }

        // Reported only on the first transition out of Idle, or out of the Done set on restart.
        if ((prev is ActivationState.Idle || prev is ActivationState.Done)
            && action is TelvaVoModule.ActivationState.FeatureDisabledState) {
            view.onFeatureDisabled()
        }

        // Only the first entry into Countdown starts the steps, since the flow's own Countdown
        // updates make later ActivatingStates see a Countdown prev.
        if (prev !is ActivationState.Countdown && state is ActivationState.Countdown) {
            stateJob?.cancel()
            stateJob = activationSteps.onEach { seconds ->
                mutableState.setValue(ActivationState.Countdown(seconds))
            }.launchIn(scope)
        }

        // Cancels the steps so that a late emission cannot overwrite the new state with a
        // Countdown.
        if (prev is ActivationState.Countdown && state !is ActivationState.Countdown) {
            stateJob?.cancel()
            stateJob = null
        }

        // A failure during the countdown is reported with its failure, which the Error state also
        // carries because activationStarted is set.
        if (prev is ActivationState.Countdown
            && action is TelvaVoModule.ActivationState.FailedState) {
            view.onActivationFailed(action.failure)
        }

        if (prev is ActivationState.Countdown && state is ActivationState.Ready) {
            view.onActivationCompleted()
        }

        // Reported only when the ready flag flips between two Ready states.
        if (prev is ActivationState.Ready && state is ActivationState.Ready &&
            prev.ready != state.ready) {
            view.onReadyChanged(state.ready)
        }

        // Published after the view callbacks above, which compare against prev.
        mutableState.setValue(state)
    }

    private fun resolveLinkIntent(link: InfoLink): Intent? {
        // A link missing from the map yields null.
        val url = links.urls()[link] ?: return null
        return Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse(url)
        }
    }
}
