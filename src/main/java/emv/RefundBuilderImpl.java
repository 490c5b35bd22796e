/*
 * Builds the refund request JSON. The constructor fills request with app, device and location
 * info. withRefundAmount and withCardPaymentUuid add top-level fields, and withReference fills the
 * separate references object. build nests references under REFERENCES and returns request as a
 * string.
 */
package emv;

import com.torlatro.sdk.feature.cardreader.payment.TransactionReference;

import app.http2.RequestParams;
import app.sdk.info.AppInfo;
import app.sdk.info.ConnectionInfo;
import json.JsonObject2;
import log.location.Location2;

public final class RefundBuilderImpl implements RefundBuilder {
  public final JsonObject2 request;
  public final JsonObject2 references;

  @Override
  public RefundBuilder withReference(TransactionReference reference) {
    reference.writeTo(this.references);
    return this;
  }

  @Override
  public String build() {
    this.request.put("REFERENCES", this.references);
    return this.request.toString();
  }

  @Override
  public RefundBuilder withRefundAmount(long amount) {
    // Stored as a long under REFUND_AMOUNT; the sign is passed through unchanged.
    this.request.putLong("REFUND_AMOUNT", amount);
    return this;
  }

  @Override
  public RefundBuilder withCardPaymentUuid(String uuid) {
    this.request.put("CARD_PAYMENT_UUID", uuid);
    return this;
  }

  public RefundBuilderImpl(AppInfo appInfo, ConnectionInfo connectionInfo, Location2 location) {
    super();
    this.request = new JsonObject2();
    RequestParams.putAppInfo(this.request, appInfo);
    RequestParams.putDeviceInfo(this.request, connectionInfo);
    // Here device info is written before location, the reverse of the order in the other builders.
    RequestParams.putLocation(this.request, location);
    this.references = new JsonObject2();
  }
}
