package connection

/** The link a reader is reached over; a lower [priority] is preferred (USB over Bluetooth). */
enum class ReaderType2(val priority: Int) {
    Usb(0),
    Bluetooth(1),
}
