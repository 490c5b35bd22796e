package com.fenvevo.merchant.Models;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The signed-in merchant: access token, account settings (currency, VAT rates, prices with VAT), catalogue, API caller. */
public class UserModel {

    /** What the app that started the library said about itself (affiliate app id, its transaction id, callback). */
    public static class ApiInformation {
        private String mAppId;
        private String mForeignTransactionId;
        private String mCallbackType;
        private final Map<String, String> mAdditionalInfo = new HashMap<>();

        public String getAppId() {
            return mAppId;
        }

        public void setAppId(String appId) {
            mAppId = appId;
        }

        public String getForeignTransactionId() {
            return mForeignTransactionId;
        }

        public String getCallbackType() {
            return mCallbackType;
        }

        public Map<String, String> getAdditionalInfo() {
            return mAdditionalInfo;
        }

        public boolean isApiInformationPopulated() {
            return mAppId != null;
        }
    }

    /** The merchant's shelves, by id. */
    public static class ShelvesModel {
        private final Map<Integer, kcShelf> mShelves = new HashMap<>();

        public kcShelf getShelf(int id) {
            return mShelves.get(id);
        }

        public void putShelf(kcShelf shelf) {
            mShelves.put(shelf.getId(), shelf);
        }
    }

    private final ApiInformation mApiInformation = new ApiInformation();
    private final ShelvesModel mShelvesModel = new ShelvesModel();
    private final List<VatRate> mVatRates = new ArrayList<>();
    private String mAccessToken;
    private String mAffiliateKey;
    private String mServerCurrencyCode = "EUR";
    private boolean mPricesIncludeVat = true;
    private String mSupportPhoneNumber = "";
    private final java.util.Set<String> mEnabledFeatures = new java.util.HashSet<>();

    public ApiInformation APIInformation() {
        return mApiInformation;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    public void clearAccessToken() {
        mAccessToken = null;
    }

    public String getAffiliateKey() {
        return mAffiliateKey;
    }

    public void setAffiliateKey(String affiliateKey) {
        mAffiliateKey = affiliateKey;
    }

    public String getServerCurrencyCode() {
        return mServerCurrencyCode;
    }

    public void setServerCurrencyCode(String currencyCode) {
        mServerCurrencyCode = currencyCode;
    }

    public boolean getServerSetting_IncludingVat() {
        return mPricesIncludeVat;
    }

    public void setServerSetting_IncludingVat(boolean includingVat) {
        mPricesIncludeVat = includingVat;
    }

    public String getUserVisibleSupportPhoneNumber() {
        return mSupportPhoneNumber;
    }

    public void setUserVisibleSupportPhoneNumber(String number) {
        mSupportPhoneNumber = number;
    }

    /** The account's feature switches the backend turned on. */
    public java.util.Set<String> getEnabledFeatures() {
        return mEnabledFeatures;
    }

    public ShelvesModel getShelvesModel() {
        return mShelvesModel;
    }

    public void setVatRates(List<VatRate> vatRates) {
        mVatRates.clear();
        mVatRates.addAll(vatRates);
    }

    public List<VatRate> getVatRates() {
        return Collections.unmodifiableList(mVatRates);
    }

    /** The rate (e.g. 19 for 19 %) of the VAT with this id; 0 when there is none. */
    public BigDecimal getVatRate(int vatId) {
        for (VatRate rate : mVatRates) {
            if (rate.getId() != null && rate.getId() == vatId) {
                return rate.getRate();
            }
        }
        return BigDecimal.ZERO;
    }
}
