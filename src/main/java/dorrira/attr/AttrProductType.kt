/*
 * Product kinds, each tied to a raw resource id, looked up from an integer attribute by
 * declaration position.
 */
package dorrira.attr

import app.resources.ProductRawResIds

enum class AttrProductType(
    val rawRes: Int
) {
    PRODUCT_LIB(ProductRawResIds.productLib),
    QUICK_PAYMENTS(ProductRawResIds.quickPayments),
    SMART_POINT_OF_SALE(ProductRawResIds.smartPointOfSale),
    START_RUN_GROW(ProductRawResIds.startRunGrow),
    TEAMWORK(ProductRawResIds.teamwork);

    companion object {

        /**
         * Matches by ordinal: 2 gives SMART_POINT_OF_SALE, while -1 or 5 gives null.
         */
        fun fromValue(value: Int): AttrProductType? {
            return values().firstOrNull { it.ordinal == value }
        }
    }
}
