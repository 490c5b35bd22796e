package app.resources;

/** Lottie animations of the product illustrations. */
public final class ProductRawResIds {
    public static final int productLib = R.raw.kit_product_lib;
    public static final int quickPayments = R.raw.kit_quick_payments;
    public static final int smartPointOfSale = R.raw.kit_smart_point_of_sale;
    public static final int startRunGrow = R.raw.kit_start_run_grow;
    public static final int teamwork = R.raw.kit_teamwork;
}
