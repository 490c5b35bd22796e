/*
 * A concrete PaymentContext with public final fields. Each overridden accessor returns one field
 * directly, and withTag copies the record under a new id.
 */
package app.cardpayment;

import app.http2.ApiClient;

import java.util.List;

public final class TransactionRecord extends PaymentContext {
    public final String id;
    public final List<byte[]> records;
    public final CardEntryMode mode;
    public final ApiClient config;

    public TransactionRecord(String id, List<byte[]> records, CardEntryMode mode, ApiClient config) {
        this.id = id;
        this.records = records;
        this.mode = mode;
        this.config = config;
    }

    @Override
    public String getMode() {
        return this.id;
    }

    @Override
    public List<byte[]> getPayloads() {
        return this.records;
    }

    @Override
    public CardEntryMode getAmount() {
        return this.mode;
    }

    @Override
    public ApiClient getSource() {
        return this.config;
    }

    @Override
    public PaymentContext withTag(String tag) {
        return new TransactionRecord(tag, this.records, this.mode, this.config);
    }
}
