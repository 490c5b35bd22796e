package com.zalsavel.android.auth

import android.app.Activity

/** Sign-in through the OAuth server's authorize page in the browser. */
class OAuthBrowserLoginSpec(activity: Activity, toolbarColor: Int, scopes: List<String>) :
    BrowserAuthTaskSpec(activity, toolbarColor, scopes), LoginSpec {

    class Builder : BrowserAuthTaskSpec.Builder<OAuthBrowserLoginSpec>() {
        override fun build() = OAuthBrowserLoginSpec(requireNotNull(activity) { "activity must not be null" }, toolbarColor, scopes.toList())
    }

    companion object {
        fun builder() = Builder()
    }
}
