/*
 * Holds the JSON parameter object of a request and fills it with keys, either one at a time
 * through chainable addKV overloads or as whole sections for device, app and host app, affiliate,
 * language and locale. Static addKV overloads put one value into any JsonObject2 and ignore
 * failures; the instance overloads route to them with the held object. The object can be given at
 * construction or swapped later through setParams.
 */
package com.fenvevo.merchant.jsonRpcUtilities;

import android.content.pm.PackageManager;
import android.os.Build;

import json.JsonObject2;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.helpers.LocationHelper;

import java.util.Locale;
import java.util.Map;

public class jsonEnvelope {

    protected final static String EMPTY_STRING = "";
    /**
     * Protected, and must be assigned before addAffiliateInfo, which reads it without a null
     * check.
     */
    protected UserModel mUserModel;

    private JsonObject2 mParams;

    public jsonEnvelope() {
        this(new JsonObject2());
    }

    /**
     * Any exception from put is swallowed and the same object is returned, so callers cannot tell
     * that a value was dropped.
     */
    public static JsonObject2 addKV(JsonObject2 obj, String k, Object v) {
        try {
            obj.put(k, v);
        } catch (Exception e) {
        }
        return obj;
    }

    public static JsonObject2 addKV(JsonObject2 obj, String k, String s) {
        try {
            obj.put(k, s);
        } catch (Exception e) {
        }
        return obj;
    }

    /**
     * Overload resolution prefers widening to boxing, so an int such as 5 lands here and is stored
     * as the double 5.0.
     */
    public static JsonObject2 addKV(JsonObject2 obj, String k, double v) {
        try {
            obj.put(k, v);
        } catch (Exception e) {
        }
        return obj;
    }

    public static JsonObject2 addKV(JsonObject2 obj, String k, boolean v) {
        try {
            obj.put(k, v);
        } catch (Exception e) {
        }
        return obj;
    }

    /**
     * Static, so device data can be built without an envelope; the uuid comes from the stored user
     * preferences.
     */
    public static JsonObject2 getDeviceInfoObject() {
        String uuid = CoreState.Instance().getUserPreferences().getDeviceUUID().toString();

        JsonObject2 object = new JsonObject2();
        jsonEnvelope.addKV(object, "name", Build.PRODUCT);
        jsonEnvelope.addKV(object, "system_name", "Android");
        jsonEnvelope.addKV(object, "model", Build.MODEL);
        jsonEnvelope.addKV(object, "system_version", Build.VERSION.RELEASE);
        jsonEnvelope.addKV(object, "uuid", uuid);
        return object;
    }

    public jsonEnvelope(JsonObject2 jsonObject) {
        mParams = jsonObject;
    }

    private String getHostAppPackage() {
        return CoreState.Instance().getContext().getPackageName();
    }

    /**
     * Returns null after logging when the package lookup fails; getHostAppVersionCode does the
     * same.
     */
    private Integer getHostAppTargetSdkVersionCode() {
        try {
            return CoreState.Instance().getContext().getPackageManager().getApplicationInfo(getHostAppPackage(), 0).targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("package: %s not found.", getHostAppPackage());
        }
        return null;
    }

    private Integer getHostAppVersionCode() {
        try {
            return CoreState.Instance().getContext().getPackageManager().getPackageInfo(getHostAppPackage(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("package: %s not found.", getHostAppPackage());
        }
        return null;
    }

    /**
     * Builds the affiliate section. foreign_transaction_id and android_api_callback_type are
     * written only when not null, and tags only when addTags is true, with one string entry per
     * additional-info key.
     */
    public void addAffiliateInfo(boolean addTags) {
        JsonObject2 AffiliateObject = new JsonObject2();
        jsonUtil.setString(AffiliateObject, "key", mUserModel.getAffiliateKey());
        jsonUtil.setString(AffiliateObject, "app_id", mUserModel.APIInformation().getAppId());

        if (addTags) {
            JsonObject2 TagsObject = new JsonObject2();
            Map<String, String> extraInfo = mUserModel.APIInformation().getAdditionalInfo();
            for (String key : extraInfo.keySet()) {
                jsonUtil.setString(TagsObject, key, extraInfo.get(key));
            }
            jsonUtil.setObject(AffiliateObject, "tags", TagsObject);
        }

        if (mUserModel.APIInformation().getForeignTransactionId() != null) {
            jsonUtil.setString(AffiliateObject, "foreign_transaction_id", mUserModel.APIInformation().getForeignTransactionId());
        }

        if (mUserModel.APIInformation().getCallbackType() != null) {
            jsonUtil.setString(AffiliateObject, "android_api_callback_type", mUserModel.APIInformation().getCallbackType());
        }

        // Goes into the held object under affiliate, replacing any earlier section of that name.
        addKV("affiliate", AffiliateObject);
    }

    public void addAppInfo() {
        JsonObject2 appInfoObject = new JsonObject2();
        jsonUtil.setString(appInfoObject, "version", "193231518");
        jsonUtil.setString(appInfoObject, "version_name", "3.2.2");
        jsonUtil.setString(appInfoObject, "id", CoreState.isSDK() ? "com.acmepay.merchant.sdk" : "com.acmepay.merchant");
        addKV("app", appInfoObject);
        // The host_app section is added only in SDK mode.
        if (CoreState.isSDK()) {
            JsonObject2 hostAppInfoObject = new JsonObject2();
            // Concatenating with an empty string turns a null lookup result into the text null.
            jsonUtil.setString(hostAppInfoObject, "version", getHostAppVersionCode() + "");
            jsonUtil.setString(hostAppInfoObject, "target_sdk_version", getHostAppTargetSdkVersionCode()+"");
            jsonUtil.setString(hostAppInfoObject, "id", getHostAppPackage());
            jsonUtil.setBool(hostAppInfoObject, "with_GSL", LocationHelper.hasGoogleLocationServicesAPI());
            addKV("host_app", hostAppInfoObject);
        }
    }

    public void addDeviceInfo() {
        addKV("device", getDeviceInfoObject());
    }

    /**
     * Each instance overload writes into jsonObject() and returns this, so calls can be chained.
     */
    public jsonEnvelope addKV(String key, Object value) {
        addKV(jsonObject(), key, value);
        return this;
    }

    public jsonEnvelope addKV(String key, String value) {
        addKV(jsonObject(), key, value);
        return this;
    }

    public jsonEnvelope addKV(String key, boolean value) {
        addKV(jsonObject(), key, value);
        return this;
    }

    public jsonEnvelope addKV(String key, double value) {
        addKV(jsonObject(), key, value);
        return this;
    }

    /**
     * For a default locale of English in the US, addLanguage writes en while addLocale writes
     * en_US.
     */
    public void addLanguage() {
        addKV("language", Locale.getDefault().getLanguage());
    }

    public void addLocale() {
        addKV("locale", Locale.getDefault().toString());
    }

    public JsonObject2 jsonObject() {
        return mParams;
    }

    /**
     * Later addKV calls write into the new object, and the old one is no longer touched.
     */
    protected void setParams(JsonObject2 jsonObject) {
        mParams = jsonObject;
    }
}
