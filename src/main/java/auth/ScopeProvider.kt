package auth

import kotlinx.coroutines.CoroutineScope
import lifecycle.CoroutineScopes

/** The scope the account's background work runs in. */
object ScopeProvider {
    private val scope by lazy { CoroutineScopes.create("Auth") }

    fun scope(): CoroutineScope = scope
}
