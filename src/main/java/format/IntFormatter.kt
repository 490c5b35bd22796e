package format

/** Formats a reader command status (two status bytes) the way the logs and analytics show it: 0x6985. */
object IntFormatter {
    @JvmStatic
    fun format(value: Int): String = "0x%04X".format(value and 0xFFFF)
}
