package com.zalsavel.android.auth

import android.app.Activity
import android.os.Bundle

/**
 * Receives the browser's redirect back to the app (the configured redirect URL) and hands it to
 * the sign-in that waits for it.
 */
class AuthRedirectActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent?.data?.let { (TorlatroAuth.instance as TorlatroAuthImpl).services.authManager.handleRedirect(it) }
        finish()
    }
}
