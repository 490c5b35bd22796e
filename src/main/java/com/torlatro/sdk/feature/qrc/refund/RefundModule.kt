/*
 * Runs a QR-code payment refund as a cold Flow of RefundState values. refundPayment fetches the
 * payment, waits on a caller-held CompletableDeferred, then posts the refund and maps the reply to
 * a final state. Each network call turns OkHttp's enqueue callback into a suspend function through
 * suspendCancellableCoroutine, with one private Callback class per request type resuming the
 * continuation. Every call builds a derived client whose PaymentReferenceInterceptor carries a
 * per-call reference, and the injected client is left unchanged.
 */
package com.torlatro.sdk.feature.qrc.refund

import json.JsonObject2
import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.Success
import com.zalsavel.android.core.data.result.getOrNull
import com.torlatro.sdk.feature.qrc.model.QrcPayment
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import app.http2.PaymentAction
import java.io.IOException
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.suspendCancellableCoroutine
import app.qrc.socket.PaymentReferenceInterceptor
import app.qrc.socket.RefundResult2
import app.qrc.socket.RetrieveRefundResult
import app.qrc.socket.toRefundResult
import app.qrc.socket.toRequestBody
import app.qrc.socket.toRetrieveRefundResult
import app.qrc.socket.toRetrieveResult
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class RefundModule(
    private val client: OkHttpClient,
    type: QrcPaymentType
) {
    /**
     * This is chosen once at construction, and only the retrieve URL uses it. Klarna makes the
     * constructor throw, so a RefundModule can't exist for that type.
     */
    private val baseUrl = when (type) {
        QrcPaymentType.PayPal -> "https://qrc_service/paypal"
        QrcPaymentType.Venmo -> "https://qrc_service/venmo"
        QrcPaymentType.Klarna -> throw IllegalArgumentException("RefundModule doesn't handle Klarna yet")
    }

    /**
     * Nothing runs until the flow is collected, and collecting it again repeats the whole
     * sequence. A run ends after at most one RetrieveFailed, RefundSucceeded or RefundFailed
     * state.
     */
    fun refundPayment(
        startRefund: CompletableDeferred<Unit>,
        paymentId: String,
        tipPaymentId: String?,
        refundType: RefundType
    ): Flow<RefundState> = flow {
        emit(RefundState.Started)
        emit(RefundState.Retrieving)
        // A null means fetchPayment produced a Failure, such as the IOException path, so it is
        // reported as NetworkError.
        val retrieved = retrievePayment(paymentId) ?: run {
            emit(RefundState.RetrieveFailed(RetrieveFailureReason.NetworkError))
            return@flow
        }
        val qrcPayment = when (retrieved) {
            is RetrieveRefundResult.Failure2 ->
                return@flow emit(
                    RefundState.RetrieveFailed(retrieved.reason)
                )
            is RetrieveRefundResult.Payment -> retrieved.payment
        }
        emit(RefundState.PaymentRetrieved(qrcPayment))
        // Suspends until the caller lets the refund go ahead
        startRefund.await()
        // This client is built after the wait, so the refund call carries tipPaymentId rather than
        // paymentId in its interceptor. It shadows the field for the rest of the flow.
        val client = client.newBuilder()
            .addInterceptor(PaymentReferenceInterceptor(tipPaymentId))
            .build()
        emit(RefundState.RefundRequested(qrcPayment))
        // For example, a retrieved payment of 2500 refunded with Full posts 2500, while a Partial
        // carrying 1000 posts 1000. The amount isn't checked against the payment here.
        val amount = when (refundType) {
            is RefundType.Full -> qrcPayment.amount
            is RefundType.Partial -> refundType.amount
        }
        val result = executeRefund(client, qrcPayment, amount)
        if (result is Success) {
            when (val refund = result.value) {
                is RefundResult2.Refunded ->
                    emit(RefundState.RefundSucceeded(refund.payment, amount, tipPaymentId))
                is RefundResult2.Failed ->
                    emit(RefundState.RefundFailed(refund.reason))
            }
        }
        // Any Failure, whether the IOException from RefundCallback or one returned by
        // toRefundResult, is reported as NetworkError.
        if (result is Failure) {
            emit(RefundState.RefundFailed(RefundFailureReason.NetworkError))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * The same reference is sent both as the query parameter and through the interceptor. Any
     * Failure collapses to null.
     */
    suspend fun retrievePayment(referenceNumber: String): RetrieveRefundResult? {
        val client = client.newBuilder()
            .addInterceptor(PaymentReferenceInterceptor(referenceNumber))
            .build()
        return fetchPayment(referenceNumber, client)
            .getOrNull()
    }

    private suspend fun fetchPayment(
        referenceNumber: String,
        client: OkHttpClient
    ): Result<RetrieveRefundResult, Throwable> = suspendCancellableCoroutine { continuation ->
        val url = "$baseUrl/payment".toHttpUrl()
            .newBuilder()
            .addQueryParameter("sdkPaymentReference", referenceNumber)
            .build()
        val request = Request.Builder()
            .get()
            .url(url)
            .build()
        // enqueue runs the call on OkHttp's dispatcher, and the coroutine stays suspended until
        // one of the callback methods resumes it.
        client.newCall(request).enqueue(PaymentCallback(continuation))
    }

    private suspend fun executeRefund(
        client: OkHttpClient,
        payment: QrcPayment,
        amount: Long
    ): Result<RefundResult2, Throwable> =
        suspendCancellableCoroutine { continuation ->
            val json = JsonObject2().apply { put("amount", amount) }
            val request = Request.Builder()
                .post(json.toRequestBody())
                .tag(PaymentAction::class.java, PaymentAction.Refund)
                .url("https://qrc_service/payments/${payment.id}/refund".toHttpUrl())
                .build()
            client.newCall(request).enqueue(RefundCallback(continuation))
        }

    private class PaymentCallback(
        private val continuation: CancellableContinuation<Result<RetrieveRefundResult, Throwable>>
    ) : Callback {

        /**
         * An IOException is wrapped as a Failure and returned to the suspended caller, so
         * retrievePayment returns null for it.
         */
        override fun onFailure(call: Call, e: IOException) {
            continuation.resume(Failure(e))
        }

        override fun onResponse(call: Call, response: Response) {
            continuation.resume(toRetrieveRefundResult(toRetrieveResult(response)))
        }
    }

    private class RefundCallback(
        private val continuation: CancellableContinuation<Result<RefundResult2, Throwable>>
    ) : Callback {

        override fun onFailure(call: Call, e: IOException) {
            continuation.resume(Failure(e))
        }

        override fun onResponse(call: Call, response: Response) {
            continuation.resume(toRefundResult(response))
        }
    }

    /**
     * Progress and outcome of a refund, as emitted by [refundPayment].
     */
    sealed class RefundState {

        object Started : RefundState()

        object Retrieving : RefundState()

        class PaymentRetrieved(val payment: QrcPayment) : RefundState()

        class RefundRequested(val payment: QrcPayment) : RefundState()

        /**
         * message holds the refund reference passed to refundPayment.
         */
        class RefundSucceeded(
            val payment: QrcPayment,
            val amount: Long,
            val message: String?
        ) : RefundState()

        /**
         * This state is emitted before startRefund is awaited, so no refund request is made after
         * it.
         */
        class RetrieveFailed(val reason: RetrieveFailureReason) : RefundState()

        class RefundFailed(val reason: RefundFailureReason) : RefundState()
    }
}
