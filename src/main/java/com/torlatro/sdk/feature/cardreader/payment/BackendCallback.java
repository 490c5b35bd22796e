/*
 * Turns the outcome of one upload request into exactly one report, either a ReaderUpdated event on
 * the listener or one onError call carrying a PaymentError tagged with the stage. A transport
 * failure, or an IOException while the reply is handled, becomes NetworkError. A failed HTTP
 * response, or a parsed status other than 200, becomes BackendError. An empty body becomes
 * EmptyResponseError, and a reply with no payload becomes EmptyPayloadError. Otherwise the card
 * payment UUID read from the reply is set as the request's reader identifier, and the resulting
 * request is published.
 */
package com.torlatro.sdk.feature.cardreader.payment;

import app.http2.ApiClient;
import app.http2.HttpResponseParser;
import app.http2.ApiResult;
import app.cardpayment.TransactionRequest;
import emv.CardPaymentUuid;
import emv.PaymentUtils;
import java.io.IOException;
import java.util.UUID;
import app.logging.Logger2;
import card.reader.Translations;
import card.reader.ReaderStateListener;

public final class BackendCallback implements ApiClient.UploadCallback {
    private final UUID transactionId;
    private final Logger2 logger;
    private final ReaderStateListener listener;
    private final HttpResponseParser parser;
    private final Translations stage;
    private final TransactionRequest request;
    /**
     * Called with the transaction id and the error; its Unit result is ignored.
     */
    private final kotlin.jvm.functions.Function2<UUID, PaymentError, kotlin.Unit> onError;

    public BackendCallback(UUID transactionId, Logger2 logger, ReaderStateListener listener, HttpResponseParser parser,
            Translations stage, TransactionRequest request,
            kotlin.jvm.functions.Function2<? super UUID, ? super PaymentError, kotlin.Unit> onError) {
        this.transactionId = transactionId;
        this.logger = logger;
        this.listener = listener;
        this.parser = parser;
        this.stage = stage;
        this.request = request;
        // The unchecked cast only narrows the wildcards: a function that accepts supertypes of
        // UUID and PaymentError also accepts those types.
        this.onError = (kotlin.jvm.functions.Function2<UUID, PaymentError, kotlin.Unit>) onError;
    }

    @Override
    public void onFailure(IOException exception) {
        logger.log("Request failed", exception);
        onError.invoke(transactionId, new PaymentError.NetworkError(this.stage));
    }

    @Override
    public void onSuccess(ApiClient.UploadResult response) {
        try {
            if (!response.isSuccessful()) {
                // Only the HTTP code is logged; the body is never read on this path.
                logger.log("App <- Backend http code: " + response.getCode(), null);
                onError.invoke(transactionId, new PaymentError.BackendError(this.stage, null));
                return;
            }
            String body = response.getBody();
            logger.log("App <- Backend " + body, null);
            // A null or zero-length body skips this block and falls through to EmptyResponseError
            // below.
            if (body != null && body.length() != 0) {
                ApiResult backendResponse = parser.parse(body);
                // This status comes from the parsed body, so a successful HTTP reply can still
                // report an error here.
                if (backendResponse.getStatus() != 200) {
                    // The error is reported for every non-200 status before the 5xx check runs.
                    // For example, 404 only reports; 503 reports and then invalidates the
                    // response.
                    onError.invoke(transactionId, new PaymentError.BackendError(this.stage, null));
                    int status = backendResponse.getStatus();
                    // server errors (5xx)
                    if (500 <= status && status < 600) {
                        response.invalidate();
                    }
                    return;
                }
                if (!backendResponse.hasPayload()) {
                    onError.invoke(transactionId, new PaymentError.EmptyPayloadError(this.stage));
                    return;
                }
                CardPaymentUuid result = PaymentUtils.readCardPaymentUuid(backendResponse);
                TransactionRequest updatedRequest = PaymentUtils.withReaderIdentifier(request, result.getUuid());
                // Success path: the listener gets the event and onError is not called.
                listener.onEvent(new PaymentAction.ReaderUpdated(transactionId, updatedRequest));
                return;
            }
            onError.invoke(transactionId, new PaymentError.EmptyResponseError(this.stage));
        } catch (IOException exception) {
            logger.log("Response processing failed", exception);
            onError.invoke(transactionId, new PaymentError.NetworkError(this.stage));
        }
    }
}
