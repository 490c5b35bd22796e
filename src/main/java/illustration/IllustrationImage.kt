package illustration

import androidx.annotation.DrawableRes
import app.resources.R

/** Illustrations of the design system; value is the integer an illustrationImage attribute gives. */
enum class IllustrationImage(val value: Int, @DrawableRes val resId: Int) {
    GENERIC_ERROR(0, R.drawable.kit_illustration_generic_error),
    PERMISSIONS_LOCATION(1, R.drawable.kit_illustration_permissions_location),
    PERMISSIONS_BLUETOOTH(2, R.drawable.kit_illustration_permissions_bluetooth),
    KLARNA_TORLATRO_1(3, R.drawable.kit_illustration_step_1),
    KLARNA_TORLATRO_2(4, R.drawable.kit_illustration_step_2),
    KLARNA_TORLATRO_3(5, R.drawable.kit_illustration_step_3),
    MONEY_HAND(6, R.drawable.kit_illustration_money_hand);

    companion object {
        fun fromValue(value: Int): IllustrationImage? = values().firstOrNull { it.value == value }
    }
}
