/*
 * Helpers that walk a chain of context wrappers to the hosting AppCompatActivity, and that check
 * for accessibility services giving spoken feedback.
 */
package app.ui.ext

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.content.ContextWrapper
import android.view.accessibility.AccessibilityManager

import androidx.appcompat.app.AppCompatActivity

//#region Context

/** Returns the base AppCompatActivity. */
fun Context.findActivity(): AppCompatActivity? =
    when (this) {
        is AppCompatActivity -> this
        is ContextWrapper -> baseContext.findActivity()
        else -> null
    }

/** Returns whether there are enabled accessibility services with spoken feedback. */
fun Context.isAccessibilityServiceEnabled(): Boolean {
    val accessibilityManager = getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
    // Returns false when the manager is disabled, even if services are listed, and also when no
    // enabled service gives spoken feedback, such as a screen reader.
    return accessibilityManager.isEnabled && accessibilityManager
        .getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN)
        .any()
}
