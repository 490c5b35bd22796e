package com.zalsavel.android.auth

import android.app.Activity
import android.content.Intent
import android.net.Uri

/** Opens the OAuth server's pages in the browser; prepare keeps the page expected next. */
internal class AuthWebLauncher {
    @Volatile
    var preparedUri: Uri? = null
        private set

    fun prepare(uri: Uri) {
        preparedUri = uri
    }

    fun launch(activity: Activity, uri: Uri) {
        activity.runOnUiThread {
            activity.startActivity(Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE))
        }
    }
}
