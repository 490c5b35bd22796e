/*
 * Version details of a reader's software; bluetoothVersion is optional and defaults to null.
 */
package card.reader

data class ReaderSoftwareInfo(
    val softwareVersionCode: Long,
    val softwareVersionName: String,
    val firmwareVersion: String,
    val bluetoothVersion: String? = null
)
