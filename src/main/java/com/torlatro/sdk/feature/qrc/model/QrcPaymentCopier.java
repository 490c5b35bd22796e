/*
 * Fills in the value of a QRC payment by building a new QrcPaymentImpl that carries over every
 * field of the source, unless the source already has a value.
 */
package com.torlatro.sdk.feature.qrc.model;

/**
 * Utility to copy Qrc payment.
 */
public final class QrcPaymentCopier {

    public static QrcPaymentImpl copyWithValue(final QrcPaymentImpl qrcPayment, final String value) {

        // A payment that already has a non-null value is returned as the same instance, and the
        // given value is ignored; only a null value leads to a new object with the other twelve
        // fields copied in order.
        if (qrcPayment.getValue() != null) {
            return qrcPayment;
        } else {
            return new QrcPaymentImpl(
                    qrcPayment.getJson(),
                    qrcPayment.getType(),
                    qrcPayment.getUuid(),
                    qrcPayment.getReceiverOrganization(),
                    qrcPayment.getAmount(),
                    qrcPayment.getCurrency(),
                    qrcPayment.getCountry(),
                    qrcPayment.getReferenceNumber(),
                    qrcPayment.getReferences(),
                    qrcPayment.getCreatedAt(),
                    qrcPayment.getCommission(),
                    qrcPayment.getDetails(),
                    value
            );
        }
    }
}
