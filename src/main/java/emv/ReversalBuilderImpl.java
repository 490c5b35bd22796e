/*
 * The constructor fills request with app, location and device info. A separate references object
 * collects the transaction reference and localUUID. build nests references under REFERENCES and
 * returns request serialized as a string.
 */
package emv;

import com.torlatro.sdk.feature.cardreader.payment.TransactionReference;

import java.util.UUID;

import app.http2.RequestParams;
import app.sdk.info.AppInfo;
import app.sdk.info.ConnectionInfo;
import json.JsonObject2;
import log.location.Location2;

public final class ReversalBuilderImpl implements ReversalBuilder {
  public final JsonObject2 request;
  public final JsonObject2 references;

  @Override
  public ReversalBuilder withReference(TransactionReference reference) {
    reference.writeTo(references);
    return this;
  }

  @Override
  public ReversalBuilder withReaderIdentifier(String identifier) {
    // The reader identifier is added with putOpt here, while the card payment builder uses put for
    // the same key.
    request.putOpt("READER_IDENTIFIER", identifier);
    return this;
  }

  @Override
  public String build() {
    request.put("REFERENCES", this.references);
    return request.toString();
  }

  @Override
  public ReversalBuilder withLocalUuid(UUID uuid) {
    // Stored under the same localUUID key that the other builders use.
    this.references.put("localUUID", uuid.toString());
    return this;
  }

  public ReversalBuilderImpl(AppInfo appInfo, ConnectionInfo connectionInfo, Location2 location) {
    super();
    request = new JsonObject2( );
    RequestParams.putAppInfo(request, appInfo);
    RequestParams.putLocation(request, location);
    RequestParams.putDeviceInfo(request, connectionInfo);
    references = new JsonObject2();

  }
}
