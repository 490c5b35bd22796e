/*
 * Plain data holders whose public snake_case fields mirror the JSON bodies of the payment and
 * tariff calls. Requests carry a reservation id, company id and reservation token, and responses
 * wrap initiation data or tariff options.
 */
package com.cyridor.common.data.api.v2;

import com.cyridor.common.data.api.v2.payment.PaymentInitiationData;
import com.cyridor.common.data.tariff.TariffOptions;

public class PaymentsApi {

    public static class ReservationPaymentSuccessRequest {
        public String reservation_id;
        public String request_id;
        public int company_id;
        public RideshareApiTypes.ReservationToken token;
    }
    public static class InitiatePaymentResponse {
        public PaymentInitiationData init_data;
    }

    public static class InitiatePaymentForReservationRequest {
        public String reservation_id;
        public int company_id;
        /**
         * Created up front, so a new request already has a token object to fill in, while
         * ReservationPaymentSuccessRequest.token starts as null.
         */
        public RideshareApiTypes.ReservationTokenWithExpiry token = new RideshareApiTypes.ReservationTokenWithExpiry();
    }

    public static class GetTariffOptionsResponse
    {
        public TariffOptions tariff_options;
    }
}
