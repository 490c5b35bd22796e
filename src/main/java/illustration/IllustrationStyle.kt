package illustration

import androidx.annotation.StyleRes
import com.cyridor.dispatch.x.R

/**
 * The theme an illustration's colours resolve against; [fromValue] reads a layout attribute.
 */
enum class IllustrationStyle(@StyleRes val themeResId: Int) {
    DEFAULT(R.style.IllustrationDefault);

    companion object {
        @JvmStatic
        fun fromValue(value: Int): IllustrationStyle = values().getOrElse(value) { DEFAULT }
    }
}
