/*
 * Runs the activation workflow for one QR payment type, PayPal or Venmo, for the signed-in
 * organization. activate() emits states as a flow: it reads the device location, calls
 * onboardSelf, and when the server answers Created with a location string, it polls fetchUrl until
 * a state other than Activating arrives. checkActivation() and resolveState() work out the current
 * state from userInfo flags and ActivationRepository. Each remote call builds a new client from
 * the injected builder and carries the one requestId made per instance. The callback results are
 * bridged into coroutines with suspendCancellableCoroutine.
 */
package telvavo

import activation.ActivationRepository
import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.Success
import com.zalsavel.android.core.data.result.get
import com.zalsavel.android.core.data.result.onErrorResume
import com.torlatro.android.entities.OrganizationSettings
import com.torlatro.android.entities.UserInfo
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.feature.qrc.model.QrcCoordinates
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import app.diagnostics.Loggable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.suspendCancellableCoroutine
import app.logging.Logger2
import okhttp3.OkHttpClient
import app.qrc.socket.CancelResult
import app.qrc.socket.CreateResult
import app.qrc.socket.QrcApi
import app.qrc.socket.startPayment
import util.uuid.UuidGenerator.newTimeUuid
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume

class TelvaVoModule(
    private val paymentType: QrcPaymentType,
    private val userInfo: UserInfo?,
    private val activationRepository: ActivationRepository,
    clientBuilder: OkHttpClient,
    private val locationProvider: LocationInfo
) : Loggable {

    /**
     * Made once per module instance, so the onboarding call and every poll share the same id.
     */
    private val requestId: UUID = newTimeUuid()

    // Builds an API client for the given request, optionally with a read timeout in seconds
    private val clientFactory = { uuid: UUID, readTimeout: Long? ->
        val client = clientBuilder.newBuilder()
        readTimeout?.let { client.readTimeout(it, TimeUnit.SECONDS) }
        startPayment(QrcApi.INSTANCE, paymentType, uuid, client.build(), Logger2.get("TelvaVoModule"))
    }
    private val organizationUuid = userInfo?.organizationUUID
    /**
     * Klarna throws here, while the instance is being built, so a module for Klarna can never be
     * created.
     */
    private val featureName = when (paymentType) {
        QrcPaymentType.PayPal -> "PAYPAL_QRC"
        QrcPaymentType.Venmo -> "VENMO_QRC"
        QrcPaymentType.Klarna -> throw IllegalArgumentException("TelvaVoModule doesn't handle Klarna yet")
    }
    /**
     * False when userInfo or its feature list is null.
     */
    private val featureEnabled = userInfo?.features?.contains(featureName) ?: false
    /**
     * The receiver may be null, and both extension getters return false in that case.
     */
    private val qrcSettingsPresent = userInfo?.organizationSettings.hasPaymentSettings
    private val checkoutEnabled = userInfo?.organizationSettings.isCheckoutEnabled

    /**
     * label becomes toString, so ActivatedState(true) prints as "Activated(true)".
     */
    sealed class ActivationState(private val label: String) {
        override fun toString() = label
        object UnknownState : ActivationState("Unknown")
        object FeatureDisabledState : ActivationState("FeatureNotEnabled")
        object ActivatingState : ActivationState("Activating")
        class FailedState(val failure: ActivationFailure) : ActivationState("ActivationFailed")
        object NotActivatedState : ActivationState("NotActivated")
        class ActivatedState(val isActivated: Boolean) : ActivationState("Activated($isActivated)")
    }

    /**
     * Steps run in this order: identity check, Activating, location, remote onboarding, then
     * polling. A missing location ends the flow with FailedState(NoLocation), and no request is
     * sent.
     */
    fun activate(): Flow<ActivationState> = flow {
        if (userInfo == null || organizationUuid == null) {
            emit(ActivationState.UnknownState)
            return@flow
        }
        emit(ActivationState.ActivatingState)

        val location = locationProvider.location
        if (location == null) {
            emit(ActivationState.FailedState(ActivationFailure.NoLocation))
            return@flow
        }

        // activateRemote pairs ActivatingState with the server's location string on Created. Any
        // other answer gives a FailedState paired with null.
        val (state, location2) = activateRemote(QrcCoordinates(location.latitude, location.longitude))
        emit(state)

        // Polling starts only after a successful Created. A FailedState is emitted and then ends
        // the flow.
        if (state !is ActivationState.ActivatingState || location2 == null) return@flow

        // The organization UUID fills the merchantDisplayName parameter, and checkRemote later
        // passes it to activationRepository.isActivated.
        emitAll(onCheckActivation(organizationUuid, requestId, location2))
    }

    fun checkActivation(): Flow<ActivationState> = flow {
        // Collectors always get two emissions: this UnknownState and then the resolved state.
        emit(ActivationState.UnknownState)

        emit(
            when {
                userInfo == null || organizationUuid == null -> {
                    ActivationState.UnknownState
                }
                // Branch order matters. For example, with the feature enabled, checkout disabled
                // and payment settings present, the result is NotActivatedState. With checkout
                // enabled, the repository decides.
                !featureEnabled -> ActivationState.FeatureDisabledState
                checkoutEnabled -> ActivationState.ActivatedState(activationRepository.isActivated(organizationUuid))
                qrcSettingsPresent -> ActivationState.NotActivatedState
                else -> ActivationState.UnknownState
            }
        )
    }

    /**
     * Runs synchronously, without a flow. refresh is passed straight to the repository lookup.
     */
    fun resolveState(refresh: Boolean): ActivationState {
        if (organizationUuid == null) {
            return ActivationState.UnknownState
        }

        val isActivated = activationRepository.isActivated(organizationUuid, refresh)
        return ActivationState.ActivatedState(isActivated)
    }

    /**
     * A transport Failure maps to FailedState(Error), so the continuation is always resumed with a
     * pair and never with an exception.
     */
    private suspend fun activateRemote(coordinates: QrcCoordinates) =
        suspendCancellableCoroutine<Pair<ActivationState, String?>> { cont ->
            clientFactory(requestId, null).onboardSelf(coordinates) { result ->
                val mapped: Result<Pair<ActivationState, String?>, Throwable> = when (result) {
                    is Success -> Success(
                        when (val value = result.value) {
                            is CreateResult.Created -> ActivationState.ActivatingState to value.location
                            else -> ActivationState.FailedState(value.toFailure()) to null
                        }
                    )
                    is Failure -> result
                }
                cont.resume(
                    mapped.onErrorResume {
                        ActivationState.FailedState(ActivationFailure.Error) to null
                    }.get()
                )
            }
        }

    /**
     * Makes at most 20 polls. Each Timeout answer maps to Activating and leads to another poll.
     * After 20 Activating results the collector has seen 20 emissions plus a final
     * NotActivatedState.
     */
    private fun onCheckActivation(merchantDisplayName: String, requestId: UUID, location: String): Flow<ActivationState> = flow {
        (0 until 20).forEach { _ ->
            val newState = checkRemote(
                merchantDisplayName,
                requestId,
                location
            )
            emit(newState)
            if (newState !is ActivationState.ActivatingState) {
                return@flow
            }
        }
        // stopped after x number of attempts
        emit(ActivationState.NotActivatedState)
    }

    /**
     * Uses a 90-second read timeout, so 20 polls can wait about 20 × 90 = 1800 seconds in all. A
     * transport failure here maps to Rejected, whereas onboarding maps it to Error.
     */
    private suspend fun checkRemote(merchantDisplayName: String, requestId: UUID, location: String) =
        suspendCancellableCoroutine<ActivationState> { cont ->
            clientFactory(requestId, 90).fetchUrl(location) { result ->
                val mapped: Result<ActivationState, Throwable> = when (result) {
                    is Success -> Success(
                        when (val value = result.value) {
                            is CancelResult.Cancelled -> ActivationState.ActivatedState(activationRepository.isActivated(merchantDisplayName))
                            is CancelResult.Timeout -> ActivationState.ActivatingState
                            else -> ActivationState.FailedState(value.toFailure())
                        }
                    )
                    is Failure -> result
                }
                cont.resume(
                    mapped.onErrorResume {
                        ActivationState.FailedState(ActivationFailure.Rejected)
                    }.get()
                )
            }
        }

    /**
     * Chooses the settings block that matches paymentType. Klarna always yields false.
     */
    private val OrganizationSettings?.hasPaymentSettings
        get() = when (paymentType) {
            QrcPaymentType.PayPal -> this?.payPalQrcSettings != null
            QrcPaymentType.Venmo -> this?.venmoQrcSettings != null
            QrcPaymentType.Klarna -> false
        }

    private val OrganizationSettings?.isCheckoutEnabled
        get() = when (paymentType) {
            QrcPaymentType.PayPal -> this?.payPalQrcSettings?.isCheckoutEnabled == true
            QrcPaymentType.Venmo -> this?.venmoQrcSettings?.isCheckoutEnabled == true
            QrcPaymentType.Klarna -> false
        }

    /**
     * Only Forbidden and Unknown keep their own failure. Unprocessable, Rejected and any other
     * CreateResult become Rejected.
     */
    private fun CreateResult.toFailure() =
        when (this) {
            is CreateResult.Forbidden -> ActivationFailure.Forbidden
            is CreateResult.Unprocessable -> ActivationFailure.Rejected
            is CreateResult.Rejected -> ActivationFailure.Rejected
            is CreateResult.Unknown -> ActivationFailure.Unknown
            else -> ActivationFailure.Rejected
        }

    /**
     * NotFound, Rejected and any unmatched CancelResult all become Rejected.
     */
    private fun CancelResult.toFailure() =
        when (this) {
            is CancelResult.Forbidden -> ActivationFailure.Forbidden
            is CancelResult.NotFound -> ActivationFailure.Rejected
            is CancelResult.Rejected -> ActivationFailure.Rejected
            is CancelResult.Unknown -> ActivationFailure.Unknown
            else -> ActivationFailure.Rejected
        }
}
