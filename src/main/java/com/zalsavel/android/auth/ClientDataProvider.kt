package com.zalsavel.android.auth

import com.zalsavel.android.auth.dto.ClientInfo

/** The app as the account servers see it, from the configuration and the installed package. */
internal class ClientDataProvider(private val configuration: TorlatroAuth.Configuration) {
    fun getClientInfo(): ClientInfo {
        val context = configuration.context
        val version = runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull()
        return ClientInfo(configuration.appName, version ?: "", "torlatro-auth", configuration.appLocale.toLanguageTag())
    }
}
