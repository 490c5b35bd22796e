package illustration

import androidx.annotation.DrawableRes
import com.cyridor.dispatch.x.R

/**
 * The illustrations the screens show, each a vector drawable; [fromValue] reads the index a
 * layout attribute gives.
 */
enum class IllustrationImage(@DrawableRes val resId: Int) {
    GENERIC_ERROR(R.drawable.illustration_generic_error),
    PERMISSIONS_LOCATION(R.drawable.illustration_permissions_location),
    PERMISSIONS_BLUETOOTH(R.drawable.illustration_permissions_bluetooth),
    KLARNA_TORLATRO_1(R.drawable.illustration_activation_1),
    KLARNA_TORLATRO_2(R.drawable.illustration_activation_2),
    KLARNA_TORLATRO_3(R.drawable.illustration_activation_3),
    MONEY_HAND(R.drawable.illustration_money_hand);

    companion object {
        @JvmStatic
        fun fromValue(value: Int): IllustrationImage? = values().getOrNull(value)
    }
}
