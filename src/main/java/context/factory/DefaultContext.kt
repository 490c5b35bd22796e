package context.factory

/**
 * The context behind Keys: factories bound by key. bind runs its factory on every resolve,
 * bindLazy once; a binding takes effect as soon as it is made.
 */
internal class DefaultContext : Context2 {
    private val providers = HashMap<String, Provider<*>>()

    private val binding = object : Keys.Binding {
        override fun <T> bind(
            key: KeyTag<T>,
            function: Function2<in Scope2, in ContextParams, out T>,
        ): Keys.Binding = apply { register(key, LambdaProvider(function)) }

        override fun <T> bindLazy(
            key: KeyTag<T>,
            function: Function2<in Scope2, in ContextParams, out T>,
        ): Keys.Binding = apply { register(key, LazyContextValue<T> { scope, params -> function.invoke(scope, params) }) }

        override fun commit() = Unit

        override fun <T> resolve(key: KeyTag<T>, supplier: Function0<out List<Any?>>?): T =
            this@DefaultContext.resolve(key, supplier)
    }

    private fun <T> register(key: KeyTag<T>, provider: Provider<T>) = synchronized(providers) {
        providers.remove(key.key)
        providers.register(key.key, provider)
    }

    override fun getBinding(): Keys.Binding = binding

    override fun <T> resolve(key: KeyTag<T>, supplier: Function0<out List<Any?>>?): T {
        val provider = synchronized(providers) { providers.getOrThrow<T>(key.key) }
        return provider.resolve(this, ContextParams(supplier?.invoke() ?: emptyList()))
    }
}
