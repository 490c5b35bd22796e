/*
 * Fluent interface for a reversal request. FACTORY.create seeds it with app, connection and
 * location info. The reference, reader identifier and local UUID can then be added before build
 * returns the JSON string.
 */
package emv;

import com.torlatro.sdk.feature.cardreader.payment.TransactionReference;

import java.util.UUID;

import app.sdk.info.AppInfo;
import app.sdk.info.ConnectionInfo;
import log.location.Location2;

public interface ReversalBuilder {
  /**
   * Shared factory instance; create returns a new ReversalBuilderImpl each time.
   */
  ReversalBuilder.ReversalBuilderFactory FACTORY = ReversalBuilder.ReversalBuilderFactory.INSTANCE;

  ReversalBuilder withReference(TransactionReference reference);

  ReversalBuilder withReaderIdentifier(String identifier);

  String build();

  ReversalBuilder withLocalUuid(UUID uuid);

  public final class ReversalBuilderFactory {
    static final ReversalBuilder.ReversalBuilderFactory INSTANCE;

    public final ReversalBuilder create(AppInfo appInfo, ConnectionInfo connectionInfo, Location2 location) {
      return new ReversalBuilderImpl(appInfo, connectionInfo, location);
    }

     private ReversalBuilderFactory() {
    }

    static {
      INSTANCE = new ReversalBuilder.ReversalBuilderFactory();
    }
  }
}
