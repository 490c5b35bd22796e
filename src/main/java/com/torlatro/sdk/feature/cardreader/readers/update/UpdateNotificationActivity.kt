/*
 * Trampoline activity opened from the update notification. It reads a settings intent and a launch
 * intent from its extras, starts them and finishes without showing any UI. createIntent fills
 * those extras under the private keys.
 */
package com.torlatro.sdk.feature.cardreader.readers.update

import android.app.Activity
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.os.Bundle

class UpdateNotificationActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val settingsIntent =
            intent.getParcelableExtra<Intent>(EXTRA_SETTINGS_INTENT)?.apply {
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
        val launchIntent =
            intent.getParcelableExtra<Intent>(EXTRA_LAUNCH_INTENT)?.apply {
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }

        // As task root, the activity has nothing beneath it, so the launch activity is stacked
        // under settings and Back returns into the app. Otherwise settings opens on top of the
        // existing stack.
        if (isTaskRoot) {
            TaskStackBuilder
                .create(this)
                .addNextIntent(launchIntent)
                .addNextIntent(settingsIntent)
                .apply { startActivities(intents) }
        } else {
            startActivity(settingsIntent)
        }

        // Finishing right away keeps this activity out of the back stack.
        finish()
    }

    companion object {
        private const val EXTRA_SETTINGS_INTENT = "EXTRA_SETTINGS_INTENT"
        private const val EXTRA_LAUNCH_INTENT = "EXTRA_LAUNCH_INTENT"

        fun createIntent(
            context: Context,
            settingsIntent: Intent?,
            launchIntent: Intent?
        ): Intent {
            return Intent(context, UpdateNotificationActivity::class.java)
                .putExtra(EXTRA_SETTINGS_INTENT, settingsIntent)
                .putExtra(EXTRA_LAUNCH_INTENT, launchIntent)
        }
    }
}
