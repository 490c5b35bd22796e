/*
 * Builds the JSON body of a payment request step by step. The constructor seeds the top-level
 * message with app, device and location data. Each setter writes one field into either that
 * message or a separate references object and returns this for chaining. build attaches the
 * references object under REFERENCES and serializes the whole message, so only values set before
 * build appear in the returned string.
 */
package emv;

import app.cardpayment.AccountType;
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference;
import app.http2.RequestParams;
import app.sdk.info.AppInfo;
import app.sdk.info.ConnectionInfo;
import log.location.Location2;

import java.util.Currency;
import java.util.List;
import java.util.UUID;

public final class PaymentRequestBuilderImpl implements PaymentRequestBuilder {

	public final json.JsonObject2 message;

	/**
	 * Holds localUUID, gratuityAmount and whatever transaction references write, and reaches the
	 * output only through build.
	 */
	public final json.JsonObject2 references;

	public PaymentRequestBuilderImpl(AppInfo appInfo, ConnectionInfo connectionInfo, Location2 location) {
		json.JsonObject2 message = new json.JsonObject2();
		RequestParams.putAppInfo(message, appInfo);
		RequestParams.putDeviceInfo(message, connectionInfo);
		RequestParams.putLocation(message, location);

		this.message = message;

		this.references = new json.JsonObject2();
	}

	@Override
	public PaymentRequestBuilder addTransactionReference(TransactionReference reference) {
		reference.writeTo(references);
		return this;
	}

	@Override
	public PaymentRequestBuilder setReaderIdentifier(String readerIdentifier) {
		message.put("READER_IDENTIFIER", readerIdentifier);
		return this;
	}

	@Override
	public String build() {
		message.put("REFERENCES", references);

		return message.toString();
	}

	@Override
	public PaymentRequestBuilder setProtocolState(String protocolState) {
		message.put("EMV_PROTOCOL_STATE", protocolState);
		return this;
	}

	@Override
	public PaymentRequestBuilder setLocalUuid(UUID localUuid) {
		references.put("localUUID", localUuid.toString());
		return this;
	}

	@Override
	public PaymentRequestBuilder setResponsePayloads(List<byte[]> payloads) {
		RequestParams.putByteChunks(message, "RESPONSE_PAYLOADS", payloads);
		return this;
	}

	@Override
	public PaymentRequestBuilder setConversationContext(String conversationContext) {
		message.put("CONVERSATION_CONTEXT", conversationContext);
		return this;
	}

	@Override
	public PaymentRequestBuilder setAmount(long amount) {
		message.put("AMOUNT", amount);
		return this;
	}

	@Override
	public PaymentRequestBuilder setDescriptorsResponse(List<byte[]> responses) {

		// All responses are concatenated into a single byte array
		byte[] result = new byte[0];
		for (byte[] arr : responses) {
			result = kotlin.collections.ArraysKt.plus(result, arr);
		}

		RequestParams.putBytes(message, "DESCRIPTORS_RESPONSE", result);
		return this;
	}

	@Override
	public PaymentRequestBuilder setCurrency(Currency currency) {
		// Stores the ISO 4217 code, e.g. EUR for the euro, under a lower-case key, unlike most
		// message fields.
		message.put("currency", currency.getCurrencyCode());
		return this;
	}

	@Override
	public PaymentRequestBuilder setGratuityAmount(long amount) {
		// Goes into references, not the top-level message, so it appears under REFERENCES after
		// build.
		references.put("gratuityAmount", amount);
		return this;
	}

	@Override
	public PaymentRequestBuilder setTransactionTimeGmtOffset(long offset) {
		message.put("TRANSACTION_TIME_GMT_OFFSET", offset);
		return this;
	}

	@Override
	public PaymentRequestBuilder setInstallmentPlan(int nrInstallments, AccountType accountType) {
		// A count of 1 or less writes nothing, e.g. 1 leaves NR_INSTALLMENTS absent while 3 stores
		// 3.
		if (nrInstallments > 1) {
			message.put("NR_INSTALLMENTS", nrInstallments);
		}
		// Only Debit and Credit set ACCOUNT_TYPE, and any other value leaves the field untouched.
		switch (accountType) {
			case Debit:
				message.put("ACCOUNT_TYPE", "DEBIT");
				break;
			case Credit:
				message.put("ACCOUNT_TYPE", "CREDIT");
				break;
			default:
				break;
		}

		return this;
	}

	@Override
	public PaymentRequestBuilder setReaderConnectionType(String connectionType) {
		this.message.put("READER_CONNECTION_TYPE", connectionType);
		return this;
	}

	@Override
	public PaymentRequestBuilder setProtocolFeatures(List<String> protocolFeatures) {
		json.JsonObject2 jsonObject = this.message;
		json.JsonArray2 protocolFeaturesJsonArray = new json.JsonArray2();
		for (String protocolFeature : protocolFeatures) {
			// Features are added in list order, and an empty list still writes an empty
			// EMV_PROTOCOL_FEATURES array.
			protocolFeaturesJsonArray = protocolFeaturesJsonArray.put(protocolFeature);
		}
		jsonObject.put("EMV_PROTOCOL_FEATURES", protocolFeaturesJsonArray);
		return this;
	}
}
