/*
 * Turns the steps of RefundModule.refundPayment into a saved State. startRefund collects the
 * module's flow, maps each step to a State and posts it into a SavedStateHandle LiveData keyed by
 * request id. The module receives a CompletableDeferred, which onRefundRequested completes. A
 * forever-observer compares each state with the one before it to fire analytics events, and it is
 * removed in onCleared. State is Parcelable by hand so the handle can keep it.
 */
package com.torlatro.sdk.feature.qrc.ui.refund

import android.app.Activity
import android.os.Parcelable
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torlatro.sdk.feature.qrc.model.QrcPayment
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import com.torlatro.sdk.feature.qrc.refund.RefundFailureReason
import com.torlatro.sdk.feature.qrc.refund.RefundModule
import com.torlatro.sdk.feature.qrc.refund.RefundType
import qrc.analytics.RefundReporter
import qrc.analytics.reportRefundFailure
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.parcelize.Parcelize
import app.qrc.socket.toRefundFailureReason
import okhttp3.OkHttpClient
import lifecycle.observeOnDefault
import context.factory.KeyTag
import context.factory.Keys
import androidx.savedstate.SavedStateRegistryOwner
import android.os.Parcel
import com.torlatro.sdk.feature.qrc.creator
import java.util.UUID

class QrcRefundViewModel(
    private val savedStateHandle: SavedStateHandle,
    private val requestId: UUID,
    val request: QrcRefundRequest,
    private val httpClient: OkHttpClient
) : ViewModel() {
    private val scope = viewModelScope.observeOnDefault

    /**
     * Built on first use with the request's payment type.
     */
    private val refundModuleLazy = lazy {
        RefundModule(httpClient, request.paymentType)
    }
    private val refundModule: RefundModule by refundModuleLazy

    /**
     * This stays null until a Ready or Refunding state supplies a payment type. Report calls made
     * before then do nothing.
     */
    private var refundReporter: RefundReporter? = null

    /**
     * Putting requestId in the key keeps the states of different requests apart.
     */
    private val stateKey = "QrcRefundViewModel#state#$requestId"
    /**
     * After restoration this returns the saved state, otherwise Initial. Values set on it are
     * written back to the handle.
     */
    private val stateLiveData =
        savedStateHandle.getLiveData<State>(
            stateKey,
            State.Initial
        )

    val state: MutableLiveData<State> get() = stateLiveData

    /**
     * Completing this more than once has no further effect; later complete calls return false.
     */
    private val actionFlow = CompletableDeferred<Unit>()

    /**
     * The reporter is looked up by class plus the payment type's string form, and the lambda
     * supplies requestId.
     */
    private fun createRefundReporter(type: QrcPaymentType): RefundReporter {
        return Keys.INSTANCE.resolve(
            KeyTag(
                RefundReporter::class.java,
                type.toString()
            )
        ) { listOf(requestId) }
    }

    /**
     * Combines the payment's fields with the refunded amount and message. paymentLink is null when
     * the payment has no details.
     */
    private fun buildRefund(
        payment: QrcPayment,
        amount: Long,
        message: String?
    ): QrcRefund {
        val paymentType = payment.type
        val providerId = payment.providerId
        val paymentLink = payment.details?.paymentLink
        val paymentDate = payment.paymentDate
        return QrcRefund(paymentType, providerId, amount, message, paymentLink, paymentDate)
    }

    /**
     * Only "VENMO", in any letter case, maps to Venmo. Every other string maps to PayPal.
     */
    private fun parsePaymentType(type: String): QrcPaymentType =
        if (type.equals(other = "VENMO", ignoreCase = true)) QrcPaymentType.Venmo else QrcPaymentType.PayPal

    /**
     * writeToParcel writes the single field of each data state and nothing for objects. Each
     * CREATOR reads that same field back, so the two sides must change together.
     */
    sealed class State : Parcelable {
        override fun describeContents() = 0

        // The parcelize plugin does not run in this build, so each state writes its field itself.
        override fun writeToParcel(dest: Parcel, flags: Int) = when (this) {
            is Ready -> dest.writeParcelable(payment, flags)
            is Refunding -> dest.writeParcelable(payment, flags)
            is Success -> dest.writeParcelable(refund, flags)
            is Failed -> dest.writeParcelable(reason, flags)
            else -> Unit
        }

        @Parcelize
        object Initial : State() { @JvmField val CREATOR = creator { Initial } }

        @Parcelize
        object Loading : State() { @JvmField val CREATOR = creator { Loading } }

        @Parcelize
        class Ready(
            val payment: QrcPayment
        ) : State() {
            /**
             * The !! makes a missing payment in the parcel throw instead of giving a Ready with no
             * payment.
             */
            companion object { @JvmField val CREATOR = creator { Ready(it.readParcelable<QrcPayment>(QrcPayment::class.java.classLoader)!!) } }
        }

        @Parcelize
        class Refunding(
            val payment: QrcPayment
        ) : State() {
            companion object { @JvmField val CREATOR = creator { Refunding(it.readParcelable<QrcPayment>(QrcPayment::class.java.classLoader)!!) } }
        }

        @Parcelize
        class Success(
            val refund: QrcRefund
        ) : State() {
            companion object { @JvmField val CREATOR = creator { Success(it.readParcelable<QrcRefund>(QrcRefund::class.java.classLoader)!!) } }
        }

        @Parcelize
        class Failed(
            val reason: RefundFailureReason
        ) : State() {
            companion object { @JvmField val CREATOR = creator { Failed(it.readParcelable<RefundFailureReason>(RefundFailureReason::class.java.classLoader)!!) } }
        }

        @Parcelize
        object Invalid : State() { @JvmField val CREATOR = creator { Invalid } }
    }

    /**
     * Events fire only on entry into a state type. For example, Initial to Ready calls onReady,
     * while Ready to Ready calls nothing.
     */
    fun observeState(
        previousState: State,
        currentState: State
    ) {
        var newPaymentType: String? = null
        when (currentState) {
            is State.Ready -> newPaymentType = currentState.payment.type
            is State.Refunding -> newPaymentType = currentState.payment.type
            else -> {
            }
        }

        // The reporter is created only once. A later state with a different payment type does not
        // replace it.
        if (newPaymentType != null && refundReporter == null) {
            refundReporter = createRefundReporter(parsePaymentType(newPaymentType))
        }

        if (previousState !is State.Ready && currentState is State.Ready) {
            refundReporter?.onReady()
        }

        if (previousState !is State.Success && currentState is State.Success) {
            refundReporter?.onSuccess()
        }

        if (previousState !is State.Failed && currentState is State.Failed) {
            refundReporter?.run {
                reportRefundFailure(this, currentState.reason)
            }
        }

        if (previousState !is State.Invalid && currentState is State.Invalid) {
            refundReporter?.onInvalidated()
        }
    }

    // Remembers the last observed state so that only transitions are reported.
    private val stateObserver: Observer<State> = run {
        // Starting from the restored value matters because observeForever delivers that value at
        // once. Since previous and current then match, a restored Success is not reported a second
        // time.
        var previousState: State = stateLiveData.value ?: State.Initial
        Observer<State> { currentState ->
            observeState(previousState, currentState)
            previousState = currentState
        }
    }

    /**
     * setValue must run on the main thread, unlike the postValue used for module steps.
     */
    fun invalidate() {
        stateLiveData.value = State.Invalid
    }

    override fun onCleared() {
        super.onCleared()

        // observeForever has no lifecycle, so the observer must be removed by hand when the view
        // model is cleared.
        stateLiveData.removeObserver(stateObserver)
        refundReporter = null
    }

    init {
        // This init must come after the stateObserver initializer, because Kotlin runs
        // initializers in order and the observer would still be null before it.
        stateLiveData.observeForever(stateObserver)
    }

    /**
     * Started and Retrieving both show as Loading. Retrieval failures are converted with
     * toRefundFailureReason, while refund failures already carry a RefundFailureReason.
     */
    private fun mapActionToState(
        action: RefundModule.RefundState
    ) =
        when (action) {
            is RefundModule.RefundState.Started -> State.Loading
            RefundModule.RefundState.Retrieving -> State.Loading
            is RefundModule.RefundState.PaymentRetrieved -> State.Ready(action.payment)
            is RefundModule.RefundState.RefundRequested -> State.Refunding(action.payment)
            is RefundModule.RefundState.RefundSucceeded ->
                State.Success(
                    buildRefund(action.payment, action.amount, action.message)
                )

            is RefundModule.RefundState.RetrieveFailed -> State.Failed(
                action.reason.toRefundFailureReason()
            )

            is RefundModule.RefundState.RefundFailed -> State.Failed(action.reason)
        }

    private fun updateViewState(action: RefundModule.RefundState) {
        val newState = mapActionToState(action)

        // postValue lets the flow emit off the main thread. If several values are posted before
        // the main thread runs, only the last one is delivered.
        stateLiveData.postValue(newState)
    }

    /**
     * Each call launches a new collection of refundPayment on the scope.
     */
    fun startRefund(
        refundType: RefundType,
        paymentReference: String,
        tippingReference: String?
    ) {
        refundModule
            .refundPayment(
                startRefund = actionFlow,
                paymentId = paymentReference,
                tipPaymentId = tippingReference,
                refundType = refundType
            ).onEach(::updateViewState)
            .launchIn(scope)
    }

    /**
     * Completing the deferred is the signal that refundPayment received as startRefund.
     */
    fun onRefundRequested(activity: Activity) {
        actionFlow.complete(Unit)
    }

    /**
     * The base factory gives each new view model a SavedStateHandle backed by the owner's
     * saved-state registry, with no default arguments. The cast to T holds only when
     * QrcRefundViewModel is the requested class.
     */
    class Factory(
        owner: SavedStateRegistryOwner,
        private val requestId: UUID,
        private val refundType: RefundType,
        private val paymentType: QrcPaymentType,
        private val paymentId: String,
        private val reference: String?,
        private val httpClient: OkHttpClient
    ) : AbstractSavedStateViewModelFactory(
        owner,
        null
    ) {
        override fun <T : ViewModel> create(
            key: String,
            modelClass: Class<T>,
            handle: SavedStateHandle
        ): T =
            QrcRefundViewModel(
                handle,
                requestId,
                QrcRefundRequest(paymentType, refundType, paymentId, reference),
                httpClient
            ) as T
    }
}
