package app.cardpayment;

/**
 * Constant order fixes ordinal values, so reordering changes ordinal() and comparisons.
 */
public enum GratuityMode {
    None,
    Default,
    Amount,
    Percentage
}
