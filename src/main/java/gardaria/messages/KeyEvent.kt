/*
 * The "XKE" message: one key press, its DeviceKey held in a single byte.
 */
package gardaria.messages

import app.datatypes.DeviceKey
import app.datatypes.SimpleCommand
import app.dispatch.FieldSpec

class KeyEvent(
    @FieldSpec(bytes = 1)
    val key: DeviceKey
) : SimpleCommand("XKE") {
    
    companion object {

    }
    
}
