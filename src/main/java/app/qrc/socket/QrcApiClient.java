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

/**
 * baseUrl is joined to paths by plain concatenation, so a trailing slash in it gives "//payment".
 */
public final class QrcApiClient implements QrcApi {
    public final String baseUrl;
    public final String type;
    public final OkHttpClient httpClient;

    public QrcApiClient(String str, String str2, OkHttpClient httpClient2) {
        baseUrl = str;
        type = str2;
        httpClient = httpClient2;
    }

    @Override
    public void createPayment(QrcCheckout qrcCheckout, QrcCoordinates qrcCoordinates, Currency currency, Function1<? super Result<? extends SessionResult, ? extends Throwable>, Unit> function1) {
        JsonObject2 jsonObjectCheckoutToJson = QrcCheckoutJsonMapper.checkoutToJson(qrcCheckout, qrcCoordinates, currency);
        // enqueue runs the callback on an OkHttp worker thread, not on the caller's thread.
        httpClient.newCall(new Request.Builder().method("POST", QrcMapperKt.toRequestBody(jsonObjectCheckoutToJson)).url(baseUrl + "/payment").build()).enqueue(new CreatePaymentCallback(function1));
    }

    @Override
    public void fetchUrl(String str, Function1<? super Result<? extends CancelResult, ? extends Throwable>, Unit> function1) {
        // Takes a full URL, not a path under baseUrl.
        httpClient.newCall(new Request.Builder().method("GET", null).url(str).build()).enqueue(new FetchCallback(function1));
    }

    @Override
    public void postUrl(String str, Function1<? super Result<? extends RetrieveResult, ? extends Throwable>, Unit> function1) {
        // Like fetchUrl, takes a full URL; no payload fields are set on the body.
        httpClient.newCall(new Request.Builder().method("POST", QrcMapperKt.toRequestBody(new JsonObject2())).url(str).build()).enqueue(new PostCallback(function1));
    }

    @Override
    public void deletePayment(String str, Function1<? super Result<? extends SessionStatusResult, ? extends Throwable>, Unit> function1) {
        // The id is appended without encoding, so it must already be path-safe; an empty id
        // targets "/payment/".
        httpClient.newCall(new Request.Builder().method("DELETE", null).url(baseUrl + "/payment/" + str).build()).enqueue(new DeletePaymentCallback(function1));
    }

    @Override
    public void onboardSelf(QrcCoordinates qrcCoordinates, Function1<? super Result<? extends CreateResult, ? extends Throwable>, Unit> function1) {
        JsonObject2 jsonObject2 = new JsonObject2();
        // The onboarding request carries the coordinates and the type fixed at construction.
        jsonObject2.put("coordinates", QrcCheckoutJsonMapper.coordinatesToJson(qrcCoordinates));
        jsonObject2.put("type", type);
        httpClient.newCall(new Request.Builder().method("POST", QrcMapperKt.toRequestBody(jsonObject2)).url(baseUrl + "/onboarding/onboard/self").build()).enqueue(new OnboardCallback(function1));
    }
}
