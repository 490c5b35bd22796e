package qrc

import app.logging.Logger2
import app.qrc.socket.QrcApi
import app.qrc.socket.QrcSession
import app.qrc.socket.RetrieveResult
import app.qrc.socket.SessionResult
import app.qrc.socket.createSession
import app.qrc.socket.startPayment
import app.thread.Dispatcher
import com.torlatro.sdk.feature.qrc.model.QrcCheckout
import com.torlatro.sdk.feature.qrc.model.QrcCoordinates
import com.torlatro.sdk.feature.qrc.model.QrcPayment
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.Success
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import standin.qrc.QrcServiceStandIn
import java.util.Currency
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** A client whose "qrc_service" host points at the stand-in, as the SDK's service URLs do. */
fun QrcServiceStandIn.client(): OkHttpClient {
    val target = url.toHttpUrl()
    return OkHttpClient.Builder().addInterceptor { chain ->
        val request = chain.request()
        if (request.url.host != "qrc_service") chain.proceed(request)
        else chain.proceed(request.newBuilder().url(request.url.newBuilder().scheme(target.scheme).host(target.host).port(target.port).build()).build())
    }.build()
}

fun <T> await(call: ((Result<T, Throwable>) -> Unit) -> Unit): T {
    val future = CompletableFuture<Result<T, Throwable>>()
    call { future.complete(it) }
    return (future.get(30, TimeUnit.SECONDS) as Success).value
}

/** Pays [amount] through the app's QR API and socket, the buyer paying at the stand-in. */
fun QrcServiceStandIn.pay(amount: Long, reference: String, type: QrcPaymentType = QrcPaymentType.PayPal): QrcPayment {
    val id = UUID.randomUUID()
    val client = client().newBuilder().addInterceptor(app.qrc.socket.PaymentReferenceInterceptor(reference)).build()
    val api = startPayment(QrcApi.INSTANCE, type, id, client, Logger2.get("test"))
    val checkout = QrcCheckout(amount, listOf(QrcCheckout.Product("Ride", amount)))
    val created = await<app.qrc.socket.SessionResult> { api.createPayment(checkout, QrcCoordinates(59.3, 18.0), Currency.getInstance("USD"), it) }
    val details = (created as SessionResult.Session).session
    val socket = QrcSession.createSession(id, client, Dispatcher.create("test-socket"), Logger2.get("test"))
    val completed = CompletableFuture<String>()
    val subscribed = java.util.concurrent.atomic.AtomicBoolean()
    socket.state.addObserver {
        if (it is QrcSession.SessionState.StateReady && subscribed.compareAndSet(false, true)) {
            socket.send(QrcSession.SessionAction.ActionSend(QrcSession.SessionCommand.CommandSubscribe(details.qrcSessionUuid)))
        }
        if (it is QrcSession.SessionState.StateEvent) when (val event = it.event) {
            is QrcSession.SessionEvent.EventSubscribed -> Thread { buyerPays(details.qrcSessionUuid) }.start()
            is QrcSession.SessionEvent.EventCompleted -> completed.complete(event.ackUrl)
            else -> Unit
        }
    }
    socket.send(QrcSession.SessionAction.ActionStart(details.wssUrl))
    val ackUrl = completed.get(30, TimeUnit.SECONDS)
    socket.send(QrcSession.SessionAction.ActionStop)
    return (await<RetrieveResult> { api.postUrl(ackUrl, it) } as RetrieveResult.Payment).payment
}

/** The signed-in merchant of organization [organization], with the features and QR settings given. */
fun merchant(
    organization: String = "org-1",
    features: Set<String> = setOf("PAYPAL_QRC", "VENMO_QRC"),
    payPal: com.torlatro.android.entities.QrcSettings? = null,
) = com.torlatro.android.entities.UserInfo(
    "Cab 7", "driver", "Cabs Ltd", true, com.torlatro.android.entities.TimeZoneId("UTC"), emptyList(),
    com.torlatro.android.entities.CurrencyId.USD, false, false, false, null, null, false, java.math.BigDecimal.ZERO,
    emptyList(), null, null, 1, 1, "en_US", com.torlatro.android.entities.CountryId.US, emptySet(), features, null,
    com.torlatro.android.entities.OrganizationSettings(payPal?.isCheckoutEnabled == true, payPal != null, payPal, null),
    "user-1", organization, false, false, false, emptyList(), false, null, null, null, null, null,
)
