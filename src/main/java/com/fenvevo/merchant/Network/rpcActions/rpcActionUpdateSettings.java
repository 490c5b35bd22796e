/*
 * Builds an "updateDetails" request to the "user" API that changes one setting, sent as
 * {"settings": {setting: value}}. The private constructors are reached only through the static
 * factories, and the response is parsed as rpcEventGetDetails.
 */
package com.fenvevo.merchant.Network.rpcActions;

import json.JsonArray2;
import json.JsonObject2;

import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetDetails;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import java.util.List;

public class rpcActionUpdateSettings extends rpcAction {
    private final static String COMMAND = "updateDetails";

    public static rpcActionUpdateSettings changeCheckoutPreference(int checkoutPreference) {
        return new rpcActionUpdateSettings("checkout_preference_id", checkoutPreference);
    }

    /**
     * The boolean is boxed and goes to the Object constructor, since there is no boolean one.
     */
    public static rpcActionUpdateSettings changeIncludingVat(boolean includeVat) {
        return new rpcActionUpdateSettings("include_vat", includeVat);
    }

    /**
     * Overloads are chosen at compile time, so a List passed here as an Object is stored through
     * setObject rather than converted to a JsonArray2.
     */
    public static rpcActionUpdateSettings changeFeatureSetting(String setting, Object value) {
        return new rpcActionUpdateSettings(setting, value);
    }

    /**
     * A String value also ends up in the Object constructor.
     */
    public static rpcActionUpdateSettings changeFeatureSetting(String setting, String value) {
        return new rpcActionUpdateSettings(setting, value);
    }

    public static rpcActionUpdateSettings changeFeatureSetting(String setting, List value) {
        return new rpcActionUpdateSettings(setting, value);
    }

    @Override
    public Class getEventClass() {
        return rpcEventGetDetails.class;
    }

    private rpcActionUpdateSettings(String setting, int value) {
        super(COMMAND, "user");

        JsonObject2 settingsObject = new JsonObject2();
        jsonUtil.setInt(settingsObject, setting, value);
        addKV("settings", settingsObject);
    }

    private rpcActionUpdateSettings(String setting, Object value) {
        super(COMMAND, "user");

        JsonObject2 settingsObject = new JsonObject2();
        jsonUtil.setObject(settingsObject, setting, value);
        addKV("settings", settingsObject);
    }

    private rpcActionUpdateSettings(String setting, List value) {
        super(COMMAND, "user");

        JsonObject2 settingsObject = new JsonObject2();
        // The list is wrapped in a JsonArray2 before being stored under the setting name.
        jsonUtil.setArrayObject(settingsObject, setting, new JsonArray2(value));
        addKV("settings", settingsObject);
    }
}
