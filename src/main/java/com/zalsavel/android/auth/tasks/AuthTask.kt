package com.zalsavel.android.auth.tasks

import com.zalsavel.android.auth.BrowserAuthTaskSpec
import com.zalsavel.android.auth.model.AuthData
import com.zalsavel.android.core.data.result.Result

/**
 * One browser sign-in or elevation: its spec, the state and PKCE verifier the redirect must match,
 * and the listeners told of its result (a listener added after the end gets it at once).
 */
class AuthTask(val spec: BrowserAuthTaskSpec, val state: String, val verifier: String) {
    private val listeners = mutableListOf<(Result<AuthData, Throwable>) -> Unit>()
    private var result: Result<AuthData, Throwable>? = null

    @Synchronized
    fun registerResultListener(listener: (Result<AuthData, Throwable>) -> Unit) {
        result?.let(listener) ?: listeners.add(listener)
    }

    fun complete(result: Result<AuthData, Throwable>) {
        val toCall = synchronized(this) {
            this.result = result
            listeners.toList().also { listeners.clear() }
        }
        toCall.forEach { it(result) }
    }
}
