/*
 * Builds the card payment request from two JSON objects. The constructor seeds request with app,
 * location and device info. The with methods write either top-level fields into request or the
 * transaction reference and local UUID into references. build then nests references under
 * REFERENCES and returns request as a string. The with calls only write keys, so their order does
 * not matter.
 */
package emv;

import com.torlatro.sdk.feature.cardreader.payment.TransactionReference;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import app.cardpayment.CardRecordGroups;
import app.http2.RequestParams;
import app.sdk.info.AppInfo;
import app.sdk.info.ConnectionInfo;
import json.JsonArray2;
import json.JsonObject2;
import log.location.Location2;
import kotlin.Pair;
import kotlin.Triple;
import kotlin.TuplesKt;

public final class CardPaymentBuilderImpl implements CardPaymentBuilder {
  public final JsonObject2 request;
  public final JsonObject2 references;

  @Override
  public CardPaymentBuilder withReference(TransactionReference reference) {
    // The reference writes its own fields into the references object, not into request.
    reference.writeTo(references);
    return this;
  }

  @Override
  public CardPaymentBuilder withReaderIdentifier(String identifier) {
    request.put("READER_IDENTIFIER", identifier);
    return this;
  }

  @Override
  public String build() {
    // This runs on every build, so calling build again after more with calls puts the current
    // references in once more.
    request.put("REFERENCES", this.references);
    return request.toString();
  }

  @Override
  public CardPaymentBuilder withEmvProtocolState(String state) {
    request.putOpt("EMV_PROTOCOL_STATE", state);
    return this;
  }

  @Override
  public CardPaymentBuilder withLocalUuid(UUID uuid) {
    references.put("localUUID", uuid.toString());
    return this;
  }

  @Override
  public CardPaymentBuilder withSignature(CardRecordGroups signature) {
    // The signature groups are turned into a nested JSON array by toSignatureArray before they are
    // added.
    request.putOpt("SIGNATURE_POINTS", this.toSignatureArray(signature.getGroups()));
    return this;
  }

  @Override
  public CardPaymentBuilder withSignatureSkipped() {
    request.putBoolean("SIGNATURE_SKIPPED", true);
    return this;
  }

  // Nested lists and tuples become nested arrays; other values are added as they are.
  public final <T> JsonArray2 toSignatureArray(List<? extends T> values) {
    JsonArray2 array = new JsonArray2();
    Iterator<? extends T> iterator = values.iterator();

    while(iterator.hasNext()) {
      Object item = iterator.next();
      // Recursion handles any depth of nesting. For example, a list of Pair(3, 4) and Pair(5, 6)
      // becomes [[3,4],[5,6]], because TuplesKt.toList turns each Pair into a two-element list.
      if (item instanceof List) {
        array.add(this.toSignatureArray((List)item));
      } else if (item instanceof Pair) {
        array.add(this.toSignatureArray(TuplesKt.toList((Pair)item)));
      } else if (item instanceof Triple) {
        array.add(this.toSignatureArray(TuplesKt.toList((Triple)item)));
      } else {
        // Numbers, strings and any other leaf values are added without conversion.
        array.add(item);
      }
    }

    return array;
  }

  public CardPaymentBuilderImpl(AppInfo appInfo, ConnectionInfo connectionInfo, Location2 location) {

    super();
    // The common fields go in at construction, before any with call can add to request.
    request =    new JsonObject2(  );
    RequestParams.putAppInfo(request, appInfo);
    RequestParams.putLocation(request, location);
    RequestParams.putDeviceInfo(request, connectionInfo);
    // references stays a separate object until build nests it into request.
    references = new JsonObject2();

  }
}
