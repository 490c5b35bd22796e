/*
 * Implements the QR payment API over the given OkHttpClient: each method builds one request,
 * enqueues it asynchronously and wraps the caller's function in a Callback that turns the outcome
 * into a Result. Payment and onboarding calls build their URL from baseUrl, while fetchUrl and
 * postUrl use whatever full URL the caller passes. No request sets headers itself, so any extra
 * headers depend on how httpClient was configured.
 */
package app.qrc.socket;

import com.zalsavel.android.core.data.result.Result;
import com.torlatro.sdk.feature.qrc.model.QrcCheckout;
import com.torlatro.sdk.feature.qrc.model.QrcCoordinates;
import com.torlatro.sdk.feature.qrc.model.QrcCheckoutJsonMapper;

import java.util.Currency;

import kotlin.Unit;

import json.JsonObject2;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import kotlin.jvm.functions.Function1;

public final class QrcApiClient implements QrcApi {
    /**
     * Paths are appended starting with a slash, so a base of .../api gives .../api/payment, and a
     * trailing slash on the base would double it.
     */
    public final String baseUrl;
    /**
     * Sent only as the type field of the onboarding body.
     */
    public final String type;
    public final OkHttpClient httpClient;

    public QrcApiClient(String baseUrl, String type, OkHttpClient httpClient) {
        this.baseUrl = baseUrl;
        this.type = type;
        this.httpClient = httpClient;
    }

    @Override
    public void createPayment(QrcCheckout qrcCheckout, QrcCoordinates qrcCoordinates, Currency currency, Function1<? super Result<? extends SessionResult, ? extends Throwable>, Unit> callback) {
        JsonObject2 checkoutJson = QrcCheckoutJsonMapper.checkoutToJson(qrcCheckout, qrcCoordinates, currency);
        httpClient.newCall(new Request.Builder().method("POST", QrcMapperKt.toRequestBody(checkoutJson)).url(baseUrl + "/payment").build()).enqueue(new CreatePaymentCallback(callback));
    }

    @Override
    public void fetchUrl(String url, Function1<? super Result<? extends CancelResult, ? extends Throwable>, Unit> callback) {
        // GET takes a null body; OkHttp refuses to build a GET request carrying one.
        httpClient.newCall(new Request.Builder().method("GET", null).url(url).build()).enqueue(new FetchCallback(callback));
    }

    @Override
    public void postUrl(String url, Function1<? super Result<? extends RetrieveResult, ? extends Throwable>, Unit> callback) {
        // OkHttp requires a body for POST, so an empty JSON object is sent.
        httpClient.newCall(new Request.Builder().method("POST", QrcMapperKt.toRequestBody(new JsonObject2())).url(url).build()).enqueue(new PostCallback(callback));
    }

    @Override
    public void deletePayment(String sessionId, Function1<? super Result<? extends SessionStatusResult, ? extends Throwable>, Unit> callback) {
        // sessionId is appended without URL encoding, so it must already be a valid path segment.
        httpClient.newCall(new Request.Builder().method("DELETE", null).url(baseUrl + "/payment/" + sessionId).build()).enqueue(new DeletePaymentCallback(callback));
    }

    @Override
    public void onboardSelf(QrcCoordinates qrcCoordinates, Function1<? super Result<? extends CreateResult, ? extends Throwable>, Unit> callback) {
        JsonObject2 onboardingJson = new JsonObject2();
        onboardingJson.put("coordinates", QrcCheckoutJsonMapper.coordinatesToJson(qrcCoordinates));
        onboardingJson.put("type", type);
        httpClient.newCall(new Request.Builder().method("POST", QrcMapperKt.toRequestBody(onboardingJson)).url(baseUrl + "/onboarding/onboard/self").build()).enqueue(new OnboardCallback(callback));
    }
}
