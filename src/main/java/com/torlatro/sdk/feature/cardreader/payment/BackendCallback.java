package com.torlatro.sdk.feature.cardreader.payment;

import backend.BackendResponse;
import backend.HttpClient;
import backend.ResponseParser;
import app.cardpayment.TransactionRequest;
import emv.EmvMapper;
import emv.EmvResult;
import java.io.IOException;
import java.util.UUID;
import logging.Logger;
import reader.PaymentStage;
import card.reader.ReaderStateListener;

/**
 * Ends every outcome in either one ResponseReceived event on the listener or one onError call
 * tagged with the stage.
 */
public final class BackendCallback implements HttpClient.Callback {
    private final UUID transactionId;
    private final Logger logger;
    private final ReaderStateListener listener;
    private final ResponseParser parser;
    private final PaymentStage stage;
    private final TransactionRequest request;
    private final kotlin.jvm.functions.Function2<UUID, PaymentError, kotlin.Unit> onError;

    public BackendCallback(UUID transactionId, Logger logger, ReaderStateListener listener, ResponseParser parser,
            PaymentStage stage, TransactionRequest request,
            kotlin.jvm.functions.Function2<? super UUID, ? super PaymentError, kotlin.Unit> onError) {
        this.transactionId = transactionId;
        this.logger = logger;
        this.listener = listener;
        this.parser = parser;
        this.stage = stage;
        this.request = request;
        this.onError = (kotlin.jvm.functions.Function2<UUID, PaymentError, kotlin.Unit>) onError;
    }

    @Override
    public void onFailure(IOException exception) {
        logger.log("Request failed", exception);
        onError.invoke(transactionId, new PaymentError.NetworkError(this.stage));
    }

    @Override
    public void onResponse(HttpClient.Response response) {
        try {
            // An unsuccessful HTTP response is reported as a BackendError with no code, and the
            // body is not read.
            if (!response.isSuccessful()) {
                Logger.Defaults.log(logger, "App <- Backend http code: " + response.getCode(), null, 2, null);
                onError.invoke(transactionId, new PaymentError.BackendError(this.stage, null));
                return;
            }
            String body = response.getBody();
            Logger.Defaults.log(logger, "App <- Backend " + body, null, 2, null);
            // A null or empty body falls through to EmptyResponse.
            if (body != null && body.length() != 0) {
                BackendResponse backendResponse = parser.parse(body);
                // The parsed body has its own status; anything other than 200 is reported as a
                // BackendError.
                if (backendResponse.getStatus() != 200) {
                    onError.invoke(transactionId, new PaymentError.BackendError(this.stage, null));
                    int status = backendResponse.getStatus();
                    // server errors (5xx)
                    if (500 <= status && status < 600) {
                        response.retry();
                    }
                    return;
                }
                // A 200 status that is not accepted is reported as Rejected.
                if (!backendResponse.isAccepted()) {
                    onError.invoke(transactionId, new PaymentError.Rejected(this.stage));
                    return;
                }
                EmvResult result = EmvMapper.parse(backendResponse);
                // The EMV data from the response is applied to the original request before it is
                // sent on.
                TransactionRequest updatedRequest = EmvMapper.apply(request, result.getData());
                listener.send(new BackendEvent.ResponseReceived(transactionId, updatedRequest));
                return;
            }
            onError.invoke(transactionId, new PaymentError.EmptyResponse(this.stage));
        } catch (IOException exception) {
            logger.log("Response processing failed", exception);
            onError.invoke(transactionId, new PaymentError.NetworkError(this.stage));
        }
    }
}
