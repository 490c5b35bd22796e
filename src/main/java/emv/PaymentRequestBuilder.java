package emv;

import app.cardpayment.AccountType;
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference;
import app.sdk.info.AppInfo;
import app.sdk.info.ConnectionInfo;
import log.location.Location2;

import java.util.Currency;
import java.util.List;
import java.util.UUID;

/**
 * Fluent builder for the payment request body. Every setter returns the same builder so calls can
 * be chained. Some values go into the top-level message and others into a nested references
 * object, and build() joins the two.
 */
public interface PaymentRequestBuilder {

	/**
	 * Shared entry point, so callers need not reach the factory class directly.
	 */
	PaymentRequestBuilderFactory BUILDER_FACTORY = PaymentRequestBuilderFactory.FACTORY;

	/**
	 * Adds a transaction reference.
	 *
	 * @param reference The reference.
	 *
	 * @return This.
	 */
	PaymentRequestBuilder addTransactionReference(TransactionReference reference);

	/**
	 * Set reader identifier.
	 *
	 * @param readerIdentifier The reader identifier.
	 *
	 * @return This.
	 */
	PaymentRequestBuilder setReaderIdentifier(String readerIdentifier);

	/**
	 * Stringify request.
	 *
	 * @return The request as a string.
	 */
	String build();

	/**
	 * Set the EMV protocol state.
	 *
	 * @param protocolState The protocol state.
	 *
	 * @return This.
	 */
	PaymentRequestBuilder setProtocolState(String protocolState);

	/**
	 * Set transaction localUUID.
	 *
	 * @param localUuid The transaction localUUID.
	 *
	 * @return This.
	 */
	PaymentRequestBuilder setLocalUuid(UUID localUuid);

	/**
	 * Set the payloads command responses.
	 *
	 * @param payloads The command responses.
	 *
	 * @return This.
	 */
	PaymentRequestBuilder setResponsePayloads(List<byte[]> payloads);

	/**
	 * Set the conversation context.
	 *
	 * @param conversationContext The value.
	 *
	 * @return This.
	 */
	PaymentRequestBuilder setConversationContext(String conversationContext);

	/**
	 * Set the payment amount.
	 *
	 * @param amount The payment amount.
	 *
	 * @return This.
	 */
	PaymentRequestBuilder setAmount(long amount);

	/**
	 * Set the descriptor command responses.
	 *
	 * @param responses The descriptor command responses.
	 *
	 * @return This.
	 */
	PaymentRequestBuilder setDescriptorsResponse(List<byte[]> responses);

	/**
	 * Set the payment currency.
	 *
	 * @param currency The currency.
	 *
	 * @return This.
	 */
	PaymentRequestBuilder setCurrency(Currency currency);

	/**
	 * Set the gratuity amount.
	 *
	 * @param amount The gratuity amount.
	 *
	 * @return This.
	 */
	PaymentRequestBuilder setGratuityAmount(long amount);

	/**
	 * Set the transaction time gmt offset.
	 *
	 * @param offset The offset value.
	 *
	 * @return This.
	 */
	PaymentRequestBuilder setTransactionTimeGmtOffset(long offset);

	/**
	 * Set the card installment plan.
	 *
	 * @param nrInstallments The number of installments. If less or equal 1 is ignored.
	 * @param accountType    The account type. If neither Debit nor Credit, it is ignored.
	 *
	 * @return This.
	 */
	PaymentRequestBuilder setInstallmentPlan(int nrInstallments, AccountType accountType);

	/**
	 * Set the reader connection type.
	 *
	 * @param connectionType The connection type.
	 *
	 * @return This.
	 */
	PaymentRequestBuilder setReaderConnectionType(String connectionType);

	/**
	 * Set the protocol features.
	 *
	 * @param protocolFeatures The protocol feature names.
	 *
	 * @return This.
	 */
	PaymentRequestBuilder setProtocolFeatures(List<String> protocolFeatures);

	/**
	 * Factory for PaymentRequestBuilder instances.
	 */
	final class PaymentRequestBuilderFactory {
		/**
		 * The single factory instance. The private constructor below prevents any others.
		 */
		static final PaymentRequestBuilderFactory FACTORY = new PaymentRequestBuilderFactory();

		private PaymentRequestBuilderFactory() {
		}

		/**
		 * Create the builder.
		 *
		 * @param appInfo        AppInfo.
		 * @param connectionInfo Connection info.
		 * @param location       Location.
		 *
		 * @return The builder.
		 */
		public final PaymentRequestBuilder create(AppInfo appInfo, ConnectionInfo connectionInfo, Location2 location) {
			// Each call returns a new, independent builder with app, device and location data
			// already written in.
			return new PaymentRequestBuilderImpl(appInfo, connectionInfo, location);
		}
	}
}
