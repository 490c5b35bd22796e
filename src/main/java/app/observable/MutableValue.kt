package app.observable

interface MutableValue<T> : Observable<T> {

    /**
     * @return true if the value changed
     * @throws AssertionError when called from the change listener
     */
    fun update(transform: (T) -> T): Boolean

    companion object {

        /**
         * Observers added without a dispatcher get events on Dispatcher.getDefault(); the listener
         * runs synchronously inside update.
         */
        fun <T> create(value: T, listener: ((T, T) -> Unit)? = null): MutableValue<T> =
                MutableValueImpl(value, listener, DefaultScopeProvider)
    }
}
