/*
 * Turns a payment JSON object into a QrcPayment. It reads the top-level fields first, then hands
 * the optional references, commission and details sub-objects to their private parsers. Those
 * parsers build the nested models, and coordinates go one level deeper inside details. A missing
 * uuid, amount, latitude or longitude aborts the whole parse with a JsonException, while other
 * fields may come back null.
 */
package com.torlatro.sdk.feature.qrc.model;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import json.JsonException;
import json.JsonObject2;
import json.JsonFieldReader;

/**
 * Utility to parse payment json.
 */
public final class QrcPaymentJsonParser {

    /**
     * Copies every key of the references object with its string value into a LinkedHashMap, so the
     * entries keep the object's key iteration order.
     */
    private static BaseQrcReferences parseReferences(final JsonObject2 jsonObject) {

        final Map<String, String> map = new LinkedHashMap<>();
        final Iterator<String> iterator = jsonObject.keys();

        while (iterator.hasNext()) {
            final String key = iterator.next();
            map.put(key, jsonObject.getString(key));
        }

        return new QrcReferencesInternal(map);
    }

    /**
     * The payment is built without a value argument; QrcPaymentCopier.copyWithValue supplies one
     * later by making a copy.
     */
    public static QrcPayment parsePayment(final JsonObject2 jsonObject) throws JsonException {
        // The whole input is kept as text so the payment carries the JSON it was parsed from.
        final String json = jsonObject.toString();

        final String type = JsonFieldReader.getString(jsonObject, "type");

        final String uuid = JsonFieldReader.getString(jsonObject, "uuid");

        // The uuid and amount are the only required top-level fields; the other string fields are
        // passed on even when the reader returns null for them.
        if (uuid == null) {
            throw new JsonException("Broken json");
        }

        final String receiverOrganization = JsonFieldReader.getString(jsonObject, "receiverOrganization");
        final Long amount = JsonFieldReader.getLong(jsonObject, "amount");

        if (amount == null) {
            throw new JsonException("Broken json");
        }

        final String currency = JsonFieldReader.getString(jsonObject, "currency");
        final String country = JsonFieldReader.getString(jsonObject, "country");
        final String referenceNumber = JsonFieldReader.getString(jsonObject, "referenceNumber");
        final String createdAt = JsonFieldReader.getString(jsonObject, "createdAt");

        final BaseQrcReferences references;

        {
            // Each optional sub-object is parsed only when present; an absent one leaves the
            // matching field null rather than failing.
            final JsonObject2 referencesJson = jsonObject.optJsonObject("references");
            references = referencesJson != null ? parseReferences(referencesJson) : null;
        }

        final QrcPayment.Commission commission;

        {
            final JsonObject2 commissionJson = jsonObject.optJsonObject("commission");
            commission = commissionJson != null ? parseCommission(commissionJson) : null;
        }

        final QrcPayment.Details details;

        {
            final JsonObject2 detailsJson = jsonObject.optJsonObject("details");
            details = detailsJson != null ? parseDetails(detailsJson) : null;
        }

        return new QrcPaymentImpl(
                json,
                type,
                uuid,
                receiverOrganization,
                amount,
                currency,
                country,
                referenceNumber,
                references,
                createdAt,
                commission,
                details
        );
    }

    /**
     * No commission field is checked, so any of the amounts, rate, model id or model may be null.
     */
    private static QrcPayment.Commission parseCommission(final JsonObject2 jsonObject) {

        final JsonObject2 modelJson = jsonObject.optJsonObject("model");

        return new QrcPaymentCommissionImpl(
                JsonFieldReader.getLong(jsonObject, "totalAmount"),
                JsonFieldReader.getLong(jsonObject, "vatAmount"),
                JsonFieldReader.getDouble(jsonObject, "vatRate"),
                JsonFieldReader.getString(jsonObject, "modelId"),
                modelJson != null ? parseCommissionModel(modelJson) : null
        );
    }

    private static QrcPayment.Commission.Model parseCommissionModel(final JsonObject2 jsonObject) {

        return new QrcPaymentCommissionModelImpl(
                JsonFieldReader.getLong(jsonObject, "fixed"),
                JsonFieldReader.getDouble(jsonObject, "percentage")
        );
    }

    /**
     * A JsonException from the coordinates parser is not caught here, so incomplete coordinates
     * fail the whole payment instead of being dropped.
     */
    private static QrcPayment.Details parseDetails(final JsonObject2 jsonObject) throws JsonException {

        final JsonObject2 coordinatesJson = jsonObject.optJsonObject("coordinates");

        return new QrcPaymentDetailsImpl(
                JsonFieldReader.getString(jsonObject, "transactionId"),
                coordinatesJson != null ? parseCoordinates(coordinatesJson) : null
        );
    }

    /**
     * Both coordinates are required; for example, an object with a latitude but no longitude
     * throws once the longitude read returns null.
     */
    private static QrcCoordinates parseCoordinates(final JsonObject2 jsonObject) throws JsonException {

        final Double latitude = JsonFieldReader.getDouble(jsonObject, "latitude");

        if (latitude == null) {
            throw new JsonException("Broken json");
        }

        final Double longitude = JsonFieldReader.getDouble(jsonObject, "longitude");

        if (longitude == null) {
            throw new JsonException("Broken json");
        }

        return new QrcCoordinates(latitude, longitude);
    }
}
