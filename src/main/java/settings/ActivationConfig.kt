package settings

import androidx.annotation.StringRes
import qrc.activation.LinkProvider

/**
 * What an activation screen shows of a QR provider: the first and last step, its name and links.
 */
interface ActivationConfig : LinkProvider {
    @StringRes
    fun firstStepText(): Int

    @StringRes
    fun lastStepText(): Int

    fun activationName(): String
}
