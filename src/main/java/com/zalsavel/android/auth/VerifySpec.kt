package com.zalsavel.android.auth

import android.app.Activity

/** Asks the signed-in account for more scopes (an elevation), in the browser. */
class VerifySpec(activity: Activity, toolbarColor: Int, scopes: List<String>) :
    BrowserAuthTaskSpec(activity, toolbarColor, scopes) {

    class Builder : BrowserAuthTaskSpec.Builder<VerifySpec>() {
        override fun build() = VerifySpec(requireNotNull(activity) { "activity must not be null" }, toolbarColor, scopes.toList())
    }

    companion object {
        fun builder() = Builder()
    }
}
