package qrc.activation

import android.content.Context
import accessibility.Accessibility

/** How the activation sheet's header is laid out: the accessibility layout under a large font scale. */
enum class ActivationMode { Default, Accessibility }

object GattClient {
    fun getActivationMode(context: Context) =
        if (Accessibility.isLargeFontScale(context)) ActivationMode.Accessibility else ActivationMode.Default
}
