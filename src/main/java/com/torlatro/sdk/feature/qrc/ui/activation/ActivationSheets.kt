package com.torlatro.sdk.feature.qrc.ui.activation

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import app.activation.TelvaVoStyle
import com.torlatro.sdk.feature.qrc.ui.view.HtmlClickableTextViewCompat
import qrc.R
import qrc.activation.ActivationLinks
import qrc.activation.ActivationPresenter
import qrc.activation.ActivationSheet
import qrc.activation.InfoLink
import qrc.activation.LinkTextBuilder

/** The PayPal activation sheet: [createPresenter]'s steps and the merchant's choices. */
abstract class TelvaVoBottomSheetBase : ActivationSheet() {
    abstract fun createPresenter(): ActivationPresenter
    abstract fun onRetry()
    abstract fun onCancel()
    abstract fun onProgress(progress: Int, retry: Boolean)
    abstract fun onEnabled(enabled: Boolean)
    abstract val emptyAction: Any

    override fun activate() = onRetry()
    override fun cancel() = onCancel()
    override fun progress(step: Int, done: Boolean) = onProgress(step, done)
    override fun enable(enabled: Boolean) = onEnabled(enabled)
}

/** The Venmo activation sheet: [createLinks]' entries and the merchant's choices. */
abstract class ActivationBottomSheetContent : ActivationSheet() {
    abstract fun onStartActivation()
    abstract fun onActivationProgress(progress: Int, indeterminate: Boolean)
    abstract fun onCancel()
    abstract fun onReaderResult(success: Boolean)
    abstract fun getStyle(): TelvaVoStyle
    abstract fun createLinks(): ActivationLinks

    fun launchIntent(intent: android.content.Intent?) = startIntent(intent)

    override fun activate() = onStartActivation()
    override fun cancel() = onCancel()
    override fun progress(step: Int, done: Boolean) = onActivationProgress(step, done)
    override fun enable(enabled: Boolean) = onReaderResult(enabled)
}

/**
 * What an activation sheet says: the product, what activating means and the terms' links.
 */
class TelvaVoBottomSheetContentView private constructor(context: Context) : LinearLayout(context) {

    fun interface Listener {
        fun onLinkClicked(link: InfoLink)
    }

    private val links = HtmlClickableTextViewCompat(context)

    fun bind(owner: LifecycleOwner, listener: Listener) {
        val builder = LinkTextBuilder(context.getString(R.string.qrc_activation_links), ContextCompat.getColor(context, R.color.qrc_link))
        InfoLink.values().forEach { link -> builder.addLink(link.linkId) { listener.onLinkClicked(link) } }
        links.setClickableText(builder.build())
    }

    companion object {
        fun create(context: Context, title: String, description: String) = TelvaVoBottomSheetContentView(context).apply {
            orientation = VERTICAL
            addView(TextView(context).apply { text = title; textSize = 20f })
            addView(TextView(context).apply { text = description })
            addView(links)
        }
    }
}
