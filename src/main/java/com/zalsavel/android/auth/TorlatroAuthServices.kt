package com.zalsavel.android.auth

import com.zalsavel.android.auth.executor.Executor

/** The parts of the account's sign-in, built once from the configuration (TorlatroAuth.init). */
internal class TorlatroAuthServices(val configuration: TorlatroAuth.Configuration) {
    val executor: Executor = Executor.create()
    val tokenRepository = TokenRepository(configuration.context)
    private val client = OAuthClient(configuration)
    val tokenManager = TokenManager(tokenRepository, client)
    val authWebLauncher = AuthWebLauncher()
    val authManager = AuthManager(configuration, tokenRepository, client, authWebLauncher, executor)
    val clientDataProvider = ClientDataProvider(configuration)
    val clientServicesRepository = ClientServicesRepository(configuration, tokenManager)
    val userConfigRepository = UserConfigRepository(configuration, clientServicesRepository, tokenManager, clientDataProvider)
    val syncManager = SyncManager(executor, authManager, clientServicesRepository, userConfigRepository)
}
