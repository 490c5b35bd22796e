package app.dispatch

/**
 * How a message field is laid out: a fixed byte width, a maximum width for text, or skipped; text in its character set.
 */
@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class FieldSpec(val bytes: Int = 0, val maxBytes: Int = 0, val skip: Boolean = false,
                           val charsetType: GardariaCharsets = GardariaCharsets.Default)
