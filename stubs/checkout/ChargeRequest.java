package checkout;

import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the point-of-sale SDK's charge request (not served): amount in the currency's
 * smallest unit, currency, how long the point-of-sale app may wait, and the caller's metadata that
 * comes back with the result.
 */
public final class ChargeRequest {
    public final int amount;
    public final CurrencyCode currency;
    public final long timeoutMillis;
    public final String requestMetadata;

    private ChargeRequest(Builder builder) {
        amount = builder.amount;
        currency = builder.currency;
        timeoutMillis = builder.timeoutMillis;
        requestMetadata = builder.requestMetadata;
    }

    public static final class Builder {
        private final int amount;
        private final CurrencyCode currency;
        private long timeoutMillis;
        private String requestMetadata;

        public Builder(int amount, CurrencyCode currency) {
            this.amount = amount;
            this.currency = currency;
        }

        public Builder setTimeout(long timeout, TimeUnit unit) {
            timeoutMillis = unit.toMillis(timeout);
            return this;
        }

        public Builder setRequestMetadata(String metadata) {
            requestMetadata = metadata;
            return this;
        }

        public ChargeRequest build() {
            return new ChargeRequest(this);
        }
    }

    /** A charge the point-of-sale app took: its transaction id and the request's metadata. */
    public static final class Success {
        public final String clientTransactionId;
        public final String requestMetadata;

        public Success(String clientTransactionId, String requestMetadata) {
            this.clientTransactionId = clientTransactionId;
            this.requestMetadata = requestMetadata;
        }
    }

    /** A charge the point-of-sale app refused. */
    public static final class Error {
        public final ErrorCode code;
        public final String description;

        public Error(ErrorCode code, String description) {
            this.code = code;
            this.description = description;
        }
    }

    public enum ErrorCode { TRANSACTION_ALREADY_IN_PROGRESS, UNEXPECTED }
}
