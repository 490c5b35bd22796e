package app.datatypes

import app.settings.BooleanPair

/**
 * Returns two bytes: the first marks which lights are set (non-null), and the second marks which
 * are on (true).
 */
fun BooleanPair.encodeLights(): ByteArray {
    val byte1 = (if (first != null) Light.RoofLight.bit else 0) + (if (second != null) Light.Light4.bit else 0)
    val byte2 = (if (first == true) Light.RoofLight.bit else 0) + (if (second == true) Light.Light4.bit else 0)

    return byteArrayOf(byte1.toByte(), byte2.toByte())
}
