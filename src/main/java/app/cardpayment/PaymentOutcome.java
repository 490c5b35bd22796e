/*
 * Possible end states of a payment: success, timeout, cancellation or general error.
 */
package app.cardpayment;

public enum PaymentOutcome {

    Ok,
    Timeout,
    Canceled,
    GeneralError

}
