package illustration

import androidx.annotation.StyleRes
import app.resources.R

/** Colour styles of illustrations: themeResId themes vector illustrations, styleRes holds the colours of animated ones. */
enum class IllustrationStyle(val value: Int, @StyleRes val themeResId: Int, @StyleRes val styleRes: Int) {
    DEFAULT(0, R.style.kit_Illustration_Default, R.style.kit_Illustration_Default),
    DARK(1, R.style.kit_Illustration_Dark, R.style.kit_Illustration_Dark);

    companion object {
        fun fromValue(value: Int): IllustrationStyle = values().firstOrNull { it.value == value } ?: DEFAULT
    }
}
