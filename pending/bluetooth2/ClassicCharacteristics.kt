package bluetooth2

import app.logging.Logger2
import bluetooth.getBluetooth

/**
 * Created once on first access and shared by every caller.
 */
private val lazyCharacteristics: Logger2 by lazy {
    getBluetooth(Logger2).get("ClassicCharacteristic")
}

fun getCharacteristics(scope: Logger2.LogScope): Logger2 {
    return lazyCharacteristics
}
