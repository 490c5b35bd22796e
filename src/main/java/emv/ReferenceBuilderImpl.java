/*
 * Implements ReferenceBuilder with two JSON objects. request holds the top-level fields: app,
 * location and device info from the constructor, plus the reader identifier and reversal reason.
 * references holds the transaction reference and localUUID until build nests it under REFERENCES
 * and serializes request.
 */
package emv;

import com.torlatro.sdk.feature.cardreader.payment.TransactionReference;

import java.util.UUID;

import app.http2.RequestParams;
import app.sdk.info.AppInfo;
import app.sdk.info.ConnectionInfo;
import json.JsonObject2;
import log.location.Location2;

public final class ReferenceBuilderImpl implements ReferenceBuilder {
  public final JsonObject2 request;
  public final JsonObject2 references;

  @Override
  public ReferenceBuilder withReference(TransactionReference reference) {
    // The reference writes its own fields into references.
    reference.writeTo(this.references);
    return this;
  }

  @Override
  public ReferenceBuilder withReaderIdentifier(String identifier) {
    this.request.putOpt("READER_IDENTIFIER", identifier);
    return this;
  }

  @Override
  public String build() {
    // Each build puts references in again, so a later build picks up with calls made after an
    // earlier one.
    this.request.put("REFERENCES", this.references);
    return this.request.toString();
  }

  @Override
  public ReferenceBuilder withLocalUuid(UUID uuid) {
    // The UUID is stored in its string form, under the same localUUID key the other builders use.
    this.references.put("localUUID", uuid.toString());
    return this;
  }

  @Override
  public ReferenceBuilder withReversalReason(String reason) {
    this.request.putOpt("REVERSAL_REASON", reason);
    return this;
  }

  public ReferenceBuilderImpl(AppInfo appInfo, ConnectionInfo connectionInfo, Location2 location) {
   super();
    this.request = new JsonObject2();
    RequestParams.putAppInfo(this.request, appInfo);
    RequestParams.putLocation(this.request, location);
    RequestParams.putDeviceInfo(this.request, connectionInfo);
    this.references = new JsonObject2();
  }
}
