/*
 * Turns a raw JSON reply into a PaymentResponse. parse requires a top-level object with
 * RESPONSE_CODE, then reads the optional PAYLOAD object and passes it to parseInstallment and
 * parseGratuity. Each of these returns null when the payload, or any field it needs, is null. Any
 * JsonException raised along the way is rethrown as an IOException with the message Syntax error,
 * so callers handle one checked exception type.
 */
package tipping;

import androidx.annotation.Nullable;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import json.JsonArray2;
import json.JsonException;
import json.JsonObject2;
import json.JsonParser;
import kotlin.ranges.RangesKt;

public final class ResponseParserImpl implements ResponseParser {

    /**
     * Requires non-null GRATUITY_TYPE, GRATUITY_MIN_PA_VERSION and GRATUITY_CURRENCY_EXPONENT
     * directly on the payload. If any of them is null, the whole gratuity block is dropped, even
     * when GRATUITY_TYPES is present.
     */
    @Nullable
    private PaymentResponse.GratuityInfo parseGratuity(@Nullable JsonObject2 payload)
            throws JsonException {

        if (payload == null) {

            return null;
        }
        if (payload.isNull("GRATUITY_TYPE") || payload.isNull("GRATUITY_MIN_PA_VERSION") ||
                payload.isNull("GRATUITY_CURRENCY_EXPONENT")) {

            return null;
        }

        // A null GRATUITY_TYPES becomes an empty array, which gives an empty types list rather
        // than a null one.
        JsonArray2 array = payload.isNull("GRATUITY_TYPES") ? new JsonArray2() : payload.getArray("GRATUITY_TYPES");
        // Walks indices 0 to size minus one, so three entries give 0, 1 and 2. The 10 passed to
        // collectionSizeOrDefault is only the initial list capacity, used because a range does not
        // report a size up front.
        Iterable indices = RangesKt.until(0, array.size());
        List<JsonObject2> objects = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(indices, 10));
        Iterator iterator = indices.iterator();
        while (iterator.hasNext()) {

            objects.add(array.getObject(((IntIterator) iterator).nextInt()));
        }
        // Each entry is read as a TYPE string and an ALLOW_CENTS boolean, keeping array order.
        List<PaymentResponse.GratuityType> gratuityTypes = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(objects, 10));
        for (JsonObject2 it : objects) {

            PaymentResponse.GratuityType gratuityType = new PaymentResponse.GratuityType(
                    it.getString("TYPE"), it.getBoolean("ALLOW_CENTS")
            );
            gratuityTypes.add(gratuityType);
        }

        // toMutableList copies the types into a fresh list before it is stored.
        return new PaymentResponse.GratuityInfo(
                payload.getString("GRATUITY_TYPE"),
                CollectionsKt.toMutableList(gratuityTypes),
                payload.getString("GRATUITY_MIN_PA_VERSION"),
                payload.getString("GRATUITY_CURRENCY_EXPONENT")
        );
    }

    @Nullable
    private PaymentResponse.InstallmentConfig parseInstallment(@Nullable JsonObject2 jsonResponse) {

        if (jsonResponse == null) {

            return null;
        }

        if (jsonResponse.isNull("INSTALLMENT_CONFIG")) {

            return null;
        }

        JsonObject2 payload = jsonResponse.getObject("INSTALLMENT_CONFIG");
        if (payload.isNull("MIN_AMOUNT") || payload.isNull("OPTIONS")) {

            return null;
        }

        // parse
        JsonArray2 options = payload.getArray("OPTIONS");
        // OPTIONS entries are read as ints in order, so [3, 6, 12] becomes the int array 3, 6, 12.
        Iterable indices = RangesKt.until(0, options.size());
        Collection<Integer> optionValues = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(indices, 10));
        Iterator iterator = indices.iterator();
        while (iterator.hasNext()) {

            optionValues.add(options.getInt(((IntIterator) iterator).nextInt()));
        }
        int[] installmentOptions = CollectionsKt.toIntArray(optionValues);
        int minAmount = payload.getInt("MIN_AMOUNT");

        return new PaymentResponse.InstallmentConfig(installmentOptions, minAmount);
    }

    @Override
    public PaymentResponse parse(String rawResponse) throws IOException {

        try {

            JsonParser parser = new JsonParser(rawResponse);
            Object parsed = parser.parse();
            // A reply that parses to anything other than an object, such as an array, fails here
            // with the raw text in the message.
            JsonObject2 json = parsed instanceof JsonObject2 ? (JsonObject2) parsed : null;

            if (json == null) {

                throw new IOException("Invalid response [" + rawResponse + "]");
            }
            // parse
            if (!json.has("RESPONSE_CODE")) {

                throw new IOException("RESPONSE_CODE field is missed");
            }
            // The has check above gives an absent RESPONSE_CODE its own message instead of the
            // generic syntax error.
            int responseCode = json.getInt("RESPONSE_CODE");

            JsonObject2 payload = json.optObject("PAYLOAD");
            // Selection is true only when the payload exists, contains ACCOUNT_TYPE_SELECTION and
            // that value is true.
            boolean allowAccountTypeSelection = (payload != null &&
                    payload.has("ACCOUNT_TYPE_SELECTION") &&
                    payload.getBoolean("ACCOUNT_TYPE_SELECTION"));

            // Installment is parsed before gratuity, and a JsonException from either one aborts
            // the whole parse.
            PaymentResponse.InstallmentConfig installment = parseInstallment(payload);
            PaymentResponse.GratuityInfo gratuity = parseGratuity(payload);

            return new PaymentResponse(responseCode, allowAccountTypeSelection,
                    gratuity, installment);

        } catch (JsonException e) {

            // The cause is kept, so the original JSON error stays reachable from the IOException.
            throw new IOException("Syntax error", e);
        }

    }
}
