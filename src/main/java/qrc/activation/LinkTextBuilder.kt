/*
 * Turns an HTML string into a Spannable whose links become underlined, colored clickable spans,
 * each running the action registered for its URL. addLink must be called before build, since build
 * reads the actions once.
 */
package qrc.activation

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View

import androidx.core.text.HtmlCompat

class LinkTextBuilder(
    private val text: String,
    private val linkColor: Int
) {
    // Used for links that have no registered action.
    private object NoOpAction : () -> Unit {
        override fun invoke() = Unit
    }

    private class LinkSpan(val linkColor: Int, val action: () -> Unit) : ClickableSpan() {
        override fun onClick(view: View) = action()

        override fun updateDrawState(paint: TextPaint) {
            paint.isUnderlineText = true
            paint.color = linkColor
        }
    }

    private val actions: MutableMap<String, () -> Unit> = mutableMapOf()

    fun build(): Spannable {
        // Flag 0 is the legacy HTML mode.
        val parsed = HtmlCompat.fromHtml(text, 0)
        val spans = parsed.getSpans(0, parsed.length, URLSpan::class.java)
        val span = SpannableStringBuilder(parsed)
        // Drops every span from the copy, so styling other than the links is lost and only the new
        // link spans remain.
        span.clearSpans()
        spans.forEach {
            // A URL with no registered action still looks like a link but does nothing when
            // tapped.
            val action = actions[it.url] ?: NoOpAction
            val linkSpan = LinkSpan(linkColor, action)

            // Offsets come from the parsed text, which holds the same characters as the builder.
            span.setSpan(linkSpan, parsed.getSpanStart(it), parsed.getSpanEnd(it), Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
        }
        return span
    }

    fun addLink(url: String, action: () -> Unit) = apply { actions[url] = action }
}
