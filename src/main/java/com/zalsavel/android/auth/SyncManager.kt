package com.zalsavel.android.auth

import com.zalsavel.android.auth.executor.Executor
import com.zalsavel.android.auth.repository.SyncAndCacheResult

/**
 * Brings the service URLs and the user config up to date in the background whenever the account
 * is signed in (at start and after each sign-in), and drops them when it signs out.
 */
internal class SyncManager(
    private val executor: Executor,
    private val authManager: AuthManager,
    private val services: ClientServicesRepository,
    private val userConfig: UserConfigRepository,
) {
    init {
        authManager.registerAuthStateUpdateListener { state ->
            when (state) {
                AuthState.LOGGED_IN -> scheduleSync()
                AuthState.LOGGED_OUT -> {
                    services.clear()
                    userConfig.clear()
                }
                else -> Unit
            }
        }
    }

    fun scheduleSync() {
        if (!authManager.isLoggedIn()) return
        executor.execute({
            services.fetch()
            userConfig.getUserConfig(SyncAndCacheResult(true))
        })
    }
}
