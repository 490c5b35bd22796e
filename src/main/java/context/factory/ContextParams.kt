package context.factory

/**
 * The arguments a caller hands to resolve, read by the bound factory by position.
 */
class ContextParams(private val args: List<Any?>) {
    fun <T> getArg(index: Int, type: Class<T>): T = type.cast(args[index])
}
