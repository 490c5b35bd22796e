package com.fenvevo.merchant.Network.rpcEvents;

import json.JsonArray2;
import json.JsonObject2;

import com.fenvevo.merchant.Models.VatRate;
import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.Network.json.JsonParsingException;

import java.util.ArrayList;

public class rpcEventGetVats extends rpcEvent {
    public rpcEventGetVats(JsonObject2 jsonEnvelope) {
        super(jsonEnvelope);
    }

    public ArrayList<VatRate> getVatRates() throws JsonParsingException {
        // Expects a "result" array. Its string form is parsed as VatRate[]; without one (an error
        // envelope) the parse fails with JsonParsingException.
        JsonArray2 result = jsonObject().optArray("result");

        ArrayList<VatRate> vatRates = new ArrayList<VatRate>(
                JsonHelperFactory.getParser()
                                 .parseModelList(result != null ? result.toString() : null, VatRate[].class));
        vatRates.toString();
        return vatRates;
    }
}
