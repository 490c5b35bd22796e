/*
 * Helpers that drive Android accessibility from app views. They send spoken announcements, hide
 * view subtrees from screen readers, move accessibility focus, and attach a delegate that rewrites
 * event and node metadata. The two focus helpers fetch the AccessibilityManager through
 * getAccessibilityManager and return at once when accessibility is off. If the view already holds
 * accessibility focus they announce text directly; otherwise they request focus and send a focused
 * event. configureAccessibility runs the caller's lambda once to fill a ScreenConfig, and the
 * installed delegate reads that config on every event and node-info request.
 */
package accessibility

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.widget.TextView
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.children

object AccessibilityUtils {

    fun announce(manager: AccessibilityManager, text: String) {
        // Returning early means no event is built or sent while no accessibility service is
        // running.
        if (!manager.isEnabled) return

        val event = AccessibilityEvent.obtain().apply {
            eventType = AccessibilityEvent.TYPE_ANNOUNCEMENT
            // The qualifier is required because inside apply the bare name would resolve to the
            // String parameter, not the event's text list.
            this.text.add(text)
        }

        manager.sendAccessibilityEvent(event)
    }

    fun hideFromAccessibility(view: View) {
        // Recurses depth-first, so every descendant is marked individually rather than only the
        // root.
        view.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        (view as? ViewGroup)?.children?.forEach { child -> hideFromAccessibility(child) }
    }

    fun getAccessibilityManager(context: Context): AccessibilityManager {
        return context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager

    }

    fun focusAndAnnounce(view: View, description: String? = null, interrupt: Boolean = false) {
        val manager = getAccessibilityManager(view.context)
        if (!manager.isEnabled()) return

        if (interrupt) manager.interrupt()

        // An explicit description wins. Otherwise the content description is used only when it is
        // non-empty, so an empty one counts as missing and becomes null.
        val actualDescription = description ?: view.contentDescription?.takeIf { it.isNotEmpty() }?.toString()

        // The announcement happens only when the view is already focused and some text exists. A
        // focused view with no description falls into the else branch and is simply re-focused.
        if (view.isAccessibilityFocused && actualDescription != null) {
            announce(manager, actualDescription)
        } else {
            view.requestFocus()
            view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
        }
    }

    fun focusTextAndAnnounce(view: TextView, interrupt: Boolean = false) {
        val manager = getAccessibilityManager(view.context)
        if (!manager.isEnabled()) return

        if (interrupt) manager.interrupt()

        // If the content description is null or empty, takeIf yields null and the elvis announces
        // the visible text instead. For example, contentDescription "" with text "42" announces
        // "42".
        if (view.isAccessibilityFocused) {
            view.contentDescription?.takeIf { it.isNotEmpty() }?.let {
                announce(manager, it.toString())
            } ?: announce(manager, view.text.toString())
        } else {
            view.requestFocus()
            view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
        }
    }

    fun configureAccessibility(view: View, configure: (ScreenConfig) -> Unit) {
        val config = ScreenConfig().also(configure)

        ViewCompat.setAccessibilityDelegate(view, object : AccessibilityDelegateCompat() {
            override fun onInitializeAccessibilityEvent(host: View, event: AccessibilityEvent?) {
                super.onInitializeAccessibilityEvent(host, event)
                event?.run {
                    // When a label is set, it replaces the class name the screen reader uses to
                    // describe the view's role.
                    config.label?.apply { className = this }
                    if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                        // The results callback runs each time the host gains accessibility focus,
                        // not once.
                        config.results?.invoke()
                    }
                }
            }

            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat?) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                info?.run {
                    config.label?.apply { className = this }
                    // A null flag leaves clickability and the click action untouched. True makes
                    // the node clickable and adds ACTION_CLICK; false does the reverse.
                    config.flag?.let { flag ->
                        isClickable = flag
                        if (flag) addAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK)
                        else removeAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK)
                    }
                }
            }
        })
    }

    // Spaces out the characters of a numeric text so screen readers read them one by one.
    @JvmStatic
    fun setSpokenDigits(view: View, text: String): Unit? =
        text.toBigIntegerOrNull()?.let { view.contentDescription = text.replace(".".toRegex(), "$0 ") }
}
