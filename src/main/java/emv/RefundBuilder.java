/*
 * Fluent interface for a refund request. FACTORY.create starts it from app, connection and
 * location info. The with methods add the reference, the refund amount and a card payment UUID,
 * and build returns the JSON text.
 */
package emv;

import com.torlatro.sdk.feature.cardreader.payment.TransactionReference;

import app.sdk.info.AppInfo;
import app.sdk.info.ConnectionInfo;
import log.location.Location2;

public interface RefundBuilder {
  /**
   * Shared factory instance; every create call yields a new RefundBuilderImpl.
   */
  RefundBuilder.RefundBuilderFactory FACTORY = RefundBuilder.RefundBuilderFactory.INSTANCE;

  RefundBuilder withReference(TransactionReference reference);

  String build();

  RefundBuilder withRefundAmount(long amount);

  RefundBuilder withCardPaymentUuid(String uuid);

  final class RefundBuilderFactory {
    static final RefundBuilder.RefundBuilderFactory INSTANCE;

    public final RefundBuilder create(AppInfo appInfo, ConnectionInfo connectionInfo, Location2 location) {
      return new RefundBuilderImpl(appInfo, connectionInfo, location);
    }

    private RefundBuilderFactory() {
    }

    static {
      INSTANCE = new RefundBuilder.RefundBuilderFactory();
    }
  }
}
