/*
 * Displays a vector illustration chosen by an IllustrationImage and themed by an
 * IllustrationStyle. During construction it wraps the XML attributes in ComponentAttributes and
 * shows the image if one was given. showIllustration can be called again later, as the empty-state
 * component does, to replace the drawable.
 */
package com.zalsavel.ui.components.illustration

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatImageView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import designsystem.R
import illustrationmodel.ComponentAttributes
import illustration.IllustrationImage
import illustration.IllustrationStyle

class OttoIllustration @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    /**
     * This is assigned in readAttributes, which init runs before applyAttributes reads it.
     */
    private lateinit var componentAttributes: ComponentAttributes

    init {
        readAttributes(attrs)
        applyAttributes()
    }

    private fun readAttributes(attrs: AttributeSet?) {
        val typedArray = context.obtainStyledAttributes(
            attrs,
            R.styleable.OttoIllustration
        )
        componentAttributes = ComponentAttributes(typedArray)
    }

    private fun applyAttributes() {
        if (componentAttributes.illustrationImage != null) {
            showIllustration(componentAttributes.illustrationImage!!, componentAttributes.illustrationStyle)
        }
    }

    fun showIllustration(
        illustrationImage: IllustrationImage, illustrationStyle: IllustrationStyle
    ) {

        // The style's theme is used only to resolve theme attributes inside the vector, so one
        // image can render differently per style. If VectorDrawableCompat.create returns null, the
        // view is left without a drawable.
        val themedContext = ContextThemeWrapper(context, illustrationStyle.themeResId)

        setImageDrawable(
            VectorDrawableCompat.create(
                context.resources, illustrationImage.resId, themedContext.theme
            )
        )
    }

}
