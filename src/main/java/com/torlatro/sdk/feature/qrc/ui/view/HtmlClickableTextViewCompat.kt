package com.torlatro.sdk.feature.qrc.ui.view

import android.content.Context
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import androidx.annotation.StyleRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.widget.TextViewCompat

/**
 * A text view whose link spans can be tapped.
 */
class HtmlClickableTextViewCompat @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AppCompatTextView(context, attrs) {

    fun setLinkStyle(@StyleRes style: Int) = TextViewCompat.setTextAppearance(this, style)

    fun setClickableText(text: CharSequence) {
        this.text = text
        movementMethod = LinkMovementMethod.getInstance()
    }
}
