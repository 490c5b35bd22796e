/*
 * Fluent interface for assembling a card payment request as a JSON string. Get an instance through
 * FACTORY.create, which takes app, connection and location info. Chain the with methods in any
 * order, then call build to get the serialized request.
 */
package emv;

import com.torlatro.sdk.feature.cardreader.payment.TransactionReference;

import java.util.UUID;

import app.cardpayment.CardRecordGroups;
import app.sdk.info.AppInfo;
import app.sdk.info.ConnectionInfo;
import log.location.Location2;

public interface CardPaymentBuilder {
  /**
   * Shared factory instance. Each create call returns a new CardPaymentBuilderImpl, so builders
   * never share state.
   */
  CardPaymentBuilder.CardPaymentBuilderFactory FACTORY = CardPaymentBuilder.CardPaymentBuilderFactory.INSTANCE;

  CardPaymentBuilder withReference(TransactionReference reference);

  CardPaymentBuilder withReaderIdentifier(String identifier);

  String build();

  CardPaymentBuilder withEmvProtocolState(String state);

  CardPaymentBuilder withLocalUuid(UUID uuid);

  CardPaymentBuilder withSignature(CardRecordGroups signature);

  /**
   * Records that the signature was skipped, instead of supplying signature points.
   */
  CardPaymentBuilder withSignatureSkipped();

  public final class CardPaymentBuilderFactory {
    static final CardPaymentBuilder.CardPaymentBuilderFactory INSTANCE;

    public final CardPaymentBuilder create(AppInfo appInfo, ConnectionInfo connectionInfo, Location2 location) {
      return new CardPaymentBuilderImpl(appInfo, connectionInfo, location);
    }

    private CardPaymentBuilderFactory() {
    }

    static {
      INSTANCE = new CardPaymentBuilder.CardPaymentBuilderFactory();
    }
  }
}
