/*
 * Fluent interface for a reference request. FACTORY.create seeds it with app, connection and
 * location info. The with methods add the transaction reference, local UUID, reader identifier and
 * reversal reason, and build returns the JSON string.
 */
package emv;

import com.torlatro.sdk.feature.cardreader.payment.TransactionReference;

import java.util.UUID;

import app.sdk.info.AppInfo;
import app.sdk.info.ConnectionInfo;
import log.location.Location2;

public interface ReferenceBuilder {
  /**
   * Shared factory instance; each create call returns a new ReferenceBuilderImpl.
   */
  ReferenceBuilder.ReferenceBuilderFactory FACTORY = ReferenceBuilder.ReferenceBuilderFactory.INSTANCE;

  ReferenceBuilder withReference(TransactionReference reference);

  ReferenceBuilder withReaderIdentifier(String identifier);

  String build();

  ReferenceBuilder withLocalUuid(UUID uuid);

  ReferenceBuilder withReversalReason(String reason);

  public final class ReferenceBuilderFactory {
    static final ReferenceBuilder.ReferenceBuilderFactory INSTANCE;

    public final ReferenceBuilder create(AppInfo appInfo, ConnectionInfo connectionInfo, Location2 location) {
      return new ReferenceBuilderImpl(appInfo, connectionInfo, location);
    }

    private ReferenceBuilderFactory() {
    }

    static {
      INSTANCE = new ReferenceBuilder.ReferenceBuilderFactory();
    }
  }
}
