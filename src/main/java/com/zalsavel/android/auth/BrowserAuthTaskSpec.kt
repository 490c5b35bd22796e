package com.zalsavel.android.auth

import android.app.Activity

/**
 * A sign-in step run in the browser: the activity that opens it, the toolbar color, and the
 * scopes asked for.
 */
open class BrowserAuthTaskSpec(
    val activity: Activity,
    val toolbarColor: Int,
    val scopes: List<String>,
) {
    abstract class Builder<S : BrowserAuthTaskSpec> {
        protected var activity: Activity? = null
        protected var toolbarColor: Int = 0
        protected val scopes = mutableListOf<String>()

        fun setActivity(activity: Activity) = apply { this.activity = activity }
        fun setToolbarColor(color: Int) = apply { toolbarColor = color }
        fun addScopes(vararg scopes: String) = apply { this.scopes.addAll(scopes) }

        abstract fun build(): S
    }
}
