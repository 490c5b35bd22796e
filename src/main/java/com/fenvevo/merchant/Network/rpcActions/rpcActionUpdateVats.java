/*
 * Builds an "updateVats" request to the "common" API that sends the given VAT rates as a "vats"
 * array of objects with id, description and rate. The response is parsed as rpcEventGetVats.
 */
package com.fenvevo.merchant.Network.rpcActions;

import json.JsonArray2;
import json.JsonException;
import json.JsonObject2;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.Models.VatRate;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetVats;

import java.util.List;
import java.util.Objects;

/**
 * Allows to update VAT rates on the backend.
 */
public class rpcActionUpdateVats extends rpcAction {
    private final static String COMMAND = "updateVats";

    public rpcActionUpdateVats(List<VatRate> vatRates) {
        super(COMMAND, "common");

        Objects.toString(vatRates);

        try {
            JsonArray2 vatJsonArray = new JsonArray2();
            // A null list throws NullPointerException here, since Objects.toString above does not
            // reject null.
            for (VatRate vatRate : vatRates) {
                JsonObject2 vatJson = new JsonObject2();
                // Rates without an id are sent without an id member.
                if (vatRate.getId() != null) {
                    vatJson.put("id", vatRate.getId());
                }
                vatJson.put("description", vatRate.getDescription());
                vatJson.put("rate", vatRate.getRate());
                vatJsonArray.put(vatJson);
            }
            addKV("vats", vatJsonArray);
        } catch (JsonException e) {
            Log.e(e.toString());
            throw new IllegalStateException("Error updating VAT rates");
        }
    }

    @Override
    public Class getEventClass() {
        return rpcEventGetVats.class;
    }
}
