/*
 * Base class for JSON-RPC request envelopes. Each subclass passes a method name and a target API
 * to the constructor, which records them with the current base URL and user model and adds the
 * fields shared by every request; the subclass then adds its own keys. getEventClass names the
 * event type used for the response. The class also offers helpers for shaping payloads: a
 * reader-info builder and a filter that strips negative ids.
 */
package com.fenvevo.merchant.Network.rpcActions;

import android.location.Location;
import android.text.TextUtils;

import json.JsonException;
import json.JsonObject2;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcProtocol;
import com.fenvevo.merchant.jsonRpcUtilities.jsonEnvelope;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.merchant.location.LocationManager;
import com.fenvevo.merchant.util.TimeUtils;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;

public abstract class rpcAction extends jsonEnvelope implements rpcProtocol {
    /**
     * Matches an "id" member with a negative integer value plus the comma after it. For example,
     * {"id":-3,"name":"a"} becomes {"name":"a"}.
     */
    protected final static String NEGATIVE_IDS_PATTERN = "\"id\"\\:\\-[0-9]+(,)?";
    private final String mMethod;
    private String mTargetApi;
    private String mBaseUrl;
    /**
     * Empty string until setRpcId is called.
     */
    private String mRpcId = "";

    public rpcAction(String method, String targetApi) {
        mMethod = method;
        mTargetApi = targetApi;
        mBaseUrl = CoreState.getApiBaseUrl();

        // Must be set before addAccessToken, which reads it through getAccessToken.
        mUserModel = CoreState.Instance().get(UserModel.class);

        addLocation();
        // requiresAuthentication and getAccessToken are overridable and run here, inside the base
        // constructor. An override therefore cannot rely on its subclass's own fields, which are
        // not yet initialised.
        addAccessToken();
        addLanguage();
        addLocale();
        addDeviceInfo();
        addAppInfo();
    }

    private void addAccessToken() {
        if (requiresAuthentication()) {
            String accessToken = getAccessToken();
            if (accessToken != null) {
                addKV("accesstoken", accessToken);
            }
        }
    }

    public void addLocation() {
        final LocationManager locationManager = CoreState.Instance().get(LocationManager.class);
        Location loc = locationManager.getLatestLocation();
        if (loc == null) {
            // Create an invalid location
            loc = new Location("invalid");
        }

        final JsonObject2 locObj = new JsonObject2();
        addKV(locObj, "lat", loc.getLatitude());
        addKV(locObj, "lon", loc.getLongitude());
        addKV(locObj, "horizontal_accuracy", loc.getAccuracy());
        addKV(locObj, "time_stamp", TimeUtils.getGMTDateAndTime(loc.getTime()));

        addKV("location", locObj);
    }

    protected JsonObject2 createReaderInfo(CardReaderDeviceInfo deviceInfo) {
        JsonObject2 readerJson = new JsonObject2();

        // A null deviceInfo yields an empty object. Otherwise each member is added only when its
        // getter returns a value.
        if (deviceInfo != null) {

            if (deviceInfo.getSerialNumber() != null) {
                jsonUtil.setString(readerJson, "serial_number", deviceInfo.getSerialNumber());
            }

            if (deviceInfo.getFirmwareVersionString() != null) {
                jsonUtil.setString(readerJson, "firmware_vsn", deviceInfo.getFirmwareVersionString());
            }

            if (deviceInfo.getFirmwareVersionInt() != null) {
                jsonUtil.setInt(readerJson, "firmware_vsn_int", deviceInfo.getFirmwareVersionInt());
            }

            if (deviceInfo.getDeviceName() != null) {
                jsonUtil.setString(readerJson, "firmware_identifier", deviceInfo.getDeviceName());
            }

            if (deviceInfo.getBaseFirmwareVersion() != null) {
                jsonUtil.setInt(readerJson, "basefirmware_vsn_int", deviceInfo.getBaseFirmwareVersion());
            }

            // Only a positive battery level is sent; 0 and negative values are left out.
            if (deviceInfo.getBatteryLevel() != -1 && deviceInfo.getBatteryLevel() > 0) {
                jsonUtil.setInt(readerJson, "battery_level", deviceInfo.getBatteryLevel());
            }

            String connection;
            // Cable connections are named by reader type: PINPLUS_AIR is usb, and CHIPSIG and
            // PINPLUS_GMX are audio. Any other reader on cable, or any connection mode other than
            // CABLE and BLUETOOTH_SMART, throws IllegalStateException to the caller.
            switch (deviceInfo.getConnectionMode()) {
                case CABLE:
                    switch (deviceInfo.getReaderType()) {
                        case PINPLUS_AIR:
                            connection = "usb";
                            break;
                        case CHIPSIG:
                        case PINPLUS_GMX:
                            connection = "audio";
                            break;
                        default:
                            throw new IllegalStateException("Cable is not a valid connection mode for reader: " + deviceInfo.getReaderType());
                    }
                    break;
                case BLUETOOTH_SMART:
                    connection = "btle";
                    break;
                default:
                    throw new IllegalStateException("Unknown connection mode " + deviceInfo.getConnectionMode());
            }
            jsonUtil.setString(readerJson, "connection_type", connection);
        }

        return readerJson;
    }

    protected String getAccessToken() {
        return mUserModel.getAccessToken();
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }

    public abstract Class<? extends rpcEvent> getEventClass();

    public final String getMethod() {
        // A null method is reported as the empty string.
        return (mMethod != null) ? mMethod : "";
    }

    public String getRpcId() {
        return mRpcId;
    }

    public final String getTargetApi() {

        return mTargetApi;
    }

    // Remove all "id" fields that have a negative value.
    public JsonObject2 removeNegativeIds(JsonObject2 msg) {
        if (msg != null) {
            // If the removed member was the last one, the comma before it stays, so
            // {"a":1,"id":-2} becomes {"a":1,}. If the result cannot be parsed, the catch below
            // keeps the original object.
            String adaptedMsg = msg.toString().replaceAll(NEGATIVE_IDS_PATTERN, "");
            if (!TextUtils.isEmpty(adaptedMsg)) {
                try {
                    msg = new JsonObject2(adaptedMsg);
                } catch (JsonException exc) {
                    // Keep the original object if the adapted string can't be parsed.
                }
            }
        }
        return msg;
    }

    /**
     * Subclasses return false to leave accesstoken out. The value is consulted only during
     * construction.
     */
    protected boolean requiresAuthentication() {
        return true;
    }

    public void setBaseUrl(String baseUrl) {
        mBaseUrl = baseUrl;
    }

    public void setRpcId(String rpcId) {
        mRpcId = rpcId;
    }

    public void setTargetApi(String targetApi) {

        // The target is normalised against the current base URL, so call setBaseUrl first when
        // changing both. With a null base URL or a null target nothing changes. The constructor
        // assigns mTargetApi without this normalisation.
        if (mBaseUrl != null && targetApi != null) {
            // Avoid double slashes
            if ((mBaseUrl.endsWith("/")) && (targetApi.startsWith("/"))) {
                // For example, base "api/" with "/payment" gives "payment", and base "api" with
                // "payment" gives "/payment". Joining base and target therefore yields exactly one
                // slash.
                mTargetApi = targetApi.substring(1);
            }
            // Add slash in the middle if not already there
            else if (!(mBaseUrl.endsWith("/")) && !(targetApi.startsWith("/"))) {
                mTargetApi = "/" + targetApi;
            }
            // No change
            else {
                mTargetApi = targetApi;
            }
        }
    }
}
