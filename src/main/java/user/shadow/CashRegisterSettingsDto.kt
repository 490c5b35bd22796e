/*
 * Holds one optional cash register setting, which decodes as null when absent.
 */
package user.shadow

import com.torlatro.android.entities.TssOptInOut
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.torlatro.sdk.core.user.shadow.CashRegisterSettingsDto")
internal data class CashRegisterSettingsDto(
    val tss: TssOptInOut? = null
)
