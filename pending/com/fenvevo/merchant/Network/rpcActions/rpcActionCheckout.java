/*
 * Builds the JSON-RPC "checkout" request sent to the "payment" API for one order. The base
 * constructor first adds the common envelope fields. The main constructor then stores the order
 * and runs a fixed sequence of add steps; each step reads the order, the global core state or its
 * own argument, and most add a key only when there is a value. The device-info constructor
 * delegates to it and then adds reader details, and the response is parsed into rpcEventCheckout.
 */
package com.fenvevo.merchant.Network.rpcActions;

import android.text.TextUtils;
import android.util.Base64;

import json.JsonObject2;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventCheckout;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Params;
import com.fenvevo.merchant.util.BackendMoneyFormatUtils;
import com.fenvevo.merchant.util.TimeUtils;
import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;

public class rpcActionCheckout extends rpcAction {
    private static final String COMMAND = "checkout";
    /**
     * Order being checked out. Every add step and requiresReaderInfo read it, so it is assigned
     * before any of them run.
     */
    private final OrderModel mOrder;

    public rpcActionCheckout(final CardReaderDeviceInfo deviceInfo,
                             final Params kvParameterStore, OrderModel order) {
        // The delegated constructor has already added a "reader" object built from null, which is
        // an empty object. The call below adds one built from deviceInfo under the same key, again
        // only when the payment type calls for reader data.
        this(kvParameterStore, order, null);
        if (requiresReaderInfo()) {
            addKV("reader", createReaderInfo(deviceInfo));
        }
    }

    public rpcActionCheckout(final Params kvParameterStore, OrderModel order, String customerPhoneNumber) {
        super(COMMAND, "payment");
        // Assigned before the add steps because each of them reads mOrder. The base-class keys,
        // such as location and access token, are already present at this point.
        mOrder = order;
        addCardInfo();
        addPriceItems();
        addCustomItems();
        addAmounts();
        addTimeInfo();
        addCustomParams(kvParameterStore);
        addPaymentType();
        addSignature();
        addAffiliateInfo();
        addCustomerMobileNumber(customerPhoneNumber);
        addPublicKeyRequest();
        // The order's pass-through params are added after the caller's kvParameterStore, so they
        // come last among the custom keys.
        addPassThroughParams();
        if (requiresReaderInfo()) {
            addKV("reader", createReaderInfo(null));
        }
    }

    private void addAffiliateInfo() {
        // Affiliate data is added only when the user's API information has been populated.
        if (mUserModel.APIInformation().isApiInformationPopulated()) {
            addAffiliateInfo(true);
        }
    }

    private void addAmounts() {
        OrderModel.kcAmountDetails amountDetails = mOrder.calculateAmounts();

        // Amounts are formatted with the backend's standard number format. The total, tip_amount
        // and currency are always sent.
        addKV("amount", BackendMoneyFormatUtils.getStandardNF().format(amountDetails.totalAmount()));
        // Orders from terminal mode send no vat_amount.
        if (!mOrder.isOrderFromTerminalMode()) {
            addKV("vat_amount", BackendMoneyFormatUtils.getStandardNF().format(amountDetails.taxAmount()));
        }
        addKV("tip_amount", BackendMoneyFormatUtils.getStandardNF().format(amountDetails.tipAmount()));

        addKV("currency", mOrder.getCurrency());
    }

    private void addCardInfo() {

        CardReaderDevice.CardInfo cardInfo = mOrder.getCardInfo();
        if (cardInfo != null) {
            JsonObject2 card = new JsonObject2();
            jsonUtil.setString(card, "track2", cardInfo.getCard());
            // The schema value is fixed. base_64_packet holds the raw card data, and
            // Base64.DEFAULT inserts line breaks into longer encoded text.
            jsonUtil.setString(card, "schema", "datecs");
            jsonUtil.setString(card, "base_64_packet", Base64.encodeToString(cardInfo.getData(), android.util.Base64.DEFAULT));

            addKV("card", card);
        }
    }

    private void addCustomItems() {
        Object customItems = mOrder.getJsonCustomItems();
        if (customItems != null) {
            addKV("custom_items", customItems);
        }
    }

    private void addCustomParams(final Params kvParameterStore) {
        // A null store adds nothing, which also covers an order without pass-through params.
        if (kvParameterStore == null) {
            return;
        }

        for (String key : kvParameterStore.getKeys()) {
            // Known keys are skipped here.
            if (!kvParameterStore.isKnownKeyParam(key)) {
                addKV(key, kvParameterStore.get(key));
            }
        }
    }

    private void addCustomerMobileNumber(String customerMobileNumber) {
        if (!TextUtils.isEmpty(customerMobileNumber)) {
            addKV("customer_mobile_phone", customerMobileNumber);
        }
    }

    private void addPassThroughParams() {
        addCustomParams(mOrder.getPassThroughParams());
    }

    private void addPaymentType() {

        int paymentType = mOrder.getPaymentType();
        // -1 marks an unset payment type, and then no payment_type key is sent.
        if (paymentType != -1) {
            addKV("payment_type", paymentType);
        }
    }

    private void addPriceItems() {
        Object priceItems = mOrder.getJsonPriceIds();
        if (priceItems != null) {
            addKV("price_items", priceItems);
        }
    }

    private void addPublicKeyRequest() {
        Directive.Api api = CoreState.Instance().getPaymentController().getApi();
        // Only the TXGW_MANUAL_ENTRY and TXGW_ECOM_READER APIs of the current payment controller
        // set requires_key.
        if (api == Directive.Api.TXGW_MANUAL_ENTRY || api == Directive.Api.TXGW_ECOM_READER) {
            addKV("requires_key", true);
        }
    }

    private void addSignature() {

        if (mOrder.getSignature() != null) {
            addKV("signature", mOrder.getSignature());
        }
    }

    private void addTimeInfo() {
        // tz and client_start_time come from the device clock at the moment the action is
        // constructed.
        addKV("tz", TimeUtils.getGMT());
        addKV("client_transaction_id", mOrder.getClientUniqueTransactionId());
        addKV("client_start_time", TimeUtils.getCurrentDateAndTime());
    }

    private boolean requiresReaderInfo() {
        // Reads mOrder. Payment types 1 and 8 send no reader
        // object.
        final int paymentType = mOrder.getPaymentType();
        // An unset type (-1) is neither 1 nor 8, so it still gets a reader object.
        return paymentType != 1 && paymentType != 8;
    }

    @Override
    public Class getEventClass() {
        return rpcEventCheckout.class;
    }
}
