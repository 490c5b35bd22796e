package app.dispatch

/**
 * How a list field of a meter message is read: a fixed size, or a key expression ("A - B") over
 * fields read before it, capped at max; each element is read by the companion's parseFn.
 */
@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class ListSpec(
    val size: Int = -1,
    val keyExpression: String = "",
    val max: Int = 0,
    val parseFn: String = "",
)
