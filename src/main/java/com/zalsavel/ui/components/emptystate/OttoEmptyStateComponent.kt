/*
 * Shows an empty-state screen: an illustration, a title, a subtitle and a call-to-action button,
 * laid out by inflating a layout into this ConstraintLayout. The constructor reads the XML
 * attributes into private fields, inflates the children, and then passes those fields through the
 * same public setters that callers use later. The illustration comes from one of two sources: an
 * IllustrationImage with a style, or a drawable resource id with an optional tint. Text parts are
 * hidden when their text is null or empty. A CTA click is forwarded to clickAction, which can be
 * set at any time after construction.
 */
package com.zalsavel.ui.components.emptystate

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.ImageViewCompat
import com.zalsavel.ui.components.button.OttoButton
import com.zalsavel.ui.components.illustration.OttoIllustration
import designsystem.R
import androidx.appcompat.content.res.AppCompatResources
import ui.size.ClickAction
import ui.size.ScreenSize
import illustration.IllustrationImage
import illustration.IllustrationStyle
import app.ui.ext.expandTouchTarget
import app.ui.ext.setVisible

class OttoEmptyStateComponent @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
    /**
     * Each access runs findViewById, so these getters work only after inflateLayout has added the
     * children in init.
     */
    val titleView: TextView
        get() = findViewById(R.id.empty_state_title_textView)
    val subtitleView: TextView
        get() = findViewById(R.id.empty_state_subtitle_textView)
    val ctaButton: OttoButton
        get() = findViewById(R.id.empty_state_cta)
    val illustrationView: OttoIllustration
        get() = findViewById(R.id.empty_state_imageView)

    private var title: String? = null
    private var subtitle: String? = null
    private var ctaText: String? = null

    /**
     * 0 means no resource; setIllustrationResId ignores 0, so the illustration keeps whatever it
     * showed before.
     */
    private var illustrationResId: Int = 0
    private var illustrationImage: IllustrationImage? = null
    private var illustrationStyle = IllustrationStyle.DEFAULT
    private var imageSize = ScreenSize.SIZE_DEFAULT
    /**
     * 0 is Color.TRANSPARENT, which setIllustrationTint treats as "no tint".
     */
    private var tintColor: Int = 0
    private var animatable: Animatable? = null
    /**
     * This is read only when the CTA is clicked, so it can be assigned or replaced after the
     * component is built.
     */
    var clickAction: ClickAction? = null

    private var illustrationContentDescription: String? = null
    private var titleContentDescription: String? = null
    private var subtitleContentDescription: String? = null
    private var ctaContentDescription: String? = null
    private var componentContentDescription: String? = null

    /**
     * The order is required: attributes are read into fields first, and inflation must come before
     * applyAttributes because every setter reaches the child views through the findViewById
     * getters.
     */
    init {

        readAttributes(attrs)

        inflateLayout(context)

        applyAttributes()
    }

    // Once laid out, pads the bottom by half of 3% of the grandparent's height.
    private fun adjustBottomPadding() {
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removing the listener first makes the padding apply on the first global layout
                // only, and later relayouts keep that value. For example, a grandparent 1000 px
                // tall gives 1000 * 0.03 = 30.0, halved to 15 px. With no grandparent view the
                // padding is 0. Start, top and end padding are reset to 0.
                viewTreeObserver.removeOnGlobalLayoutListener(this)
                val parentView = parent?.parent as? View
                val paddingBottom = (parentView?.height ?: 0) * 0.03
                setPaddingRelative(0, 0, 0, (paddingBottom / 2).toInt())
            }
        })
    }

    private fun inflateLayout(context: Context) {
        inflate(context, R.layout.layout_empty_state, this)
    }

    private fun readAttributes(attrs: AttributeSet?) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.OttoEmptyStateComponent)
        try {
            illustrationResId = typedArray.getResourceId(
                R.styleable.OttoEmptyStateComponent_illustrationResId, 0
            )
            // When the attribute is absent, fromValue gets -1. Only a null result sends
            // applyAttributes to the resource-id path.
            illustrationImage = IllustrationImage.fromValue(
                typedArray.getInt(
                    R.styleable.OttoEmptyStateComponent_illustrationImage, -1
                )
            )
            illustrationStyle = IllustrationStyle.fromValue(
                typedArray.getInt(
                    R.styleable.OttoEmptyStateComponent_illustrationStyle, IllustrationStyle.DEFAULT.value
                )
            )
            imageSize = ScreenSize.fromValue(
                typedArray.getInt(
                    R.styleable.OttoEmptyStateComponent_imageSize, ScreenSize.SIZE_DEFAULT.value
                )
            )
            tintColor = typedArray.getColor(R.styleable.OttoEmptyStateComponent_tintColor, 0)
            title = typedArray.getString(R.styleable.OttoEmptyStateComponent_title)
            subtitle = typedArray.getString(R.styleable.OttoEmptyStateComponent_subtitle)
            ctaText = typedArray.getString(R.styleable.OttoEmptyStateComponent_ctaText)

            illustrationContentDescription = typedArray.getString(
                R.styleable.OttoEmptyStateComponent_illustrationContentDescription
            )
            titleContentDescription = typedArray.getString(
                R.styleable.OttoEmptyStateComponent_titleContentDescription
            )
            subtitleContentDescription = typedArray.getString(
                R.styleable.OttoEmptyStateComponent_subtitleContentDescription
            )
            ctaContentDescription = typedArray.getString(
                R.styleable.OttoEmptyStateComponent_ctaContentDescription
            )
            componentContentDescription = typedArray.getString(
                R.styleable.OttoEmptyStateComponent_componentContentDescription
            )
        } finally {
            // Recycling in finally releases the TypedArray even if one of the reads throws.
            typedArray.recycle()
        }
    }

    private fun applyAttributes() {
        // The two sources are exclusive. The tint is applied only on the resource-id path, and the
        // style is used only on the image path.
        if (illustrationImage != null) {
            setIllustration(illustrationImage!!, illustrationStyle)
        } else {
            setIllustrationResId(illustrationResId)
            setIllustrationTint(tintColor)
        }
        setImageSize(imageSize)
        setTitleText(title)
        setSubtitleText(subtitle)
        setCtaText(ctaText)
        adjustBottomPadding()


        setIllustrationContentDescription(illustrationContentDescription)
        setTitleContentDescription(titleContentDescription)
        setSubtitleContentDescription(subtitleContentDescription)
        setCtaContentDescription(ctaContentDescription)
        // This runs after setCtaText has created the button's state, and it applies even while the
        // button is hidden.
        expandCtaTouchTarget()
        setComponentContentDescription(componentContentDescription)
    }

    fun setTitleText(title: String?) {
        titleView.text = title
        // The text is still assigned when it is null or empty; only the visibility changes.
        titleView.setVisible(!title.isNullOrEmpty())
    }

    fun setSubtitleText(subtitle: String?) {
        subtitleView.text = subtitle
        subtitleView.setVisible(!subtitle.isNullOrEmpty())
    }

    fun setCtaText(ctaText: String?) {
        ctaButton.text = ctaText
        ctaButton.setVisible(!ctaText.isNullOrEmpty())
        // A new listener is set on every call, even when the button is hidden. It forwards the
        // clicked view to clickAction.
        ctaButton.setOnClickListener { v -> handleCtaClick(this, v) }
    }

    fun setIllustration(illustrationImage: IllustrationImage, illustrationStyle: IllustrationStyle) {
        illustrationView.showIllustration(illustrationImage, illustrationStyle)
        illustrationView.setVisible(true)
    }

    fun setIllustrationDrawable(icon: Drawable?) {
        // A null drawable only hides the view: the previous drawable stays set but is not shown.
        if (icon != null) {
            if (icon is Animatable) {
                animatable = icon
            }
            illustrationView.setImageDrawable(icon)
            illustrationView.setVisible(true)
        } else {
            illustrationView.setVisible(false)
        }
    }

    fun setIllustrationResId(@DrawableRes resId: Int?) {

        // Null and 0 are both no-ops, so the view keeps its current drawable and visibility.
        if (resId != null && resId != 0) {
            setIllustrationDrawable(AppCompatResources.getDrawable(context, resId))
        }
    }

    fun setImageSize(imageSize: ScreenSize) {
        // SIZE_DEFAULT uses WRAP_CONTENT, so the size follows the drawable. The other sizes give a
        // fixed square read from dimension resources.
        val dimenPx = when (imageSize) {
            ScreenSize.SIZE_DEFAULT -> ViewGroup.LayoutParams.WRAP_CONTENT
            ScreenSize.SIZE_SMALL -> resources.getDimensionPixelSize(R.dimen.image_size_small)
            ScreenSize.SIZE_MEDIUM -> resources.getDimensionPixelSize(R.dimen.image_size_medium)
            ScreenSize.SIZE_LARGE -> resources.getDimensionPixelSize(R.dimen.image_size_large)
        }
        // The existing layout params are changed in place, so requestLayout is needed for the new
        // size to take effect.
        illustrationView.layoutParams.width = dimenPx
        illustrationView.layoutParams.height = dimenPx
        illustrationView.requestLayout()
    }

    fun setIllustrationTint(@ColorInt tintColor: Int?) {
        // Because transparent means "skip", a transparent tint cannot be applied, and an earlier
        // tint is not cleared.
        if (tintColor == null || tintColor == Color.TRANSPARENT) return
        ImageViewCompat.setImageTintList(illustrationView, ColorStateList.valueOf(tintColor))
    }

    fun setIllustrationContentDescription(contentDescription: String?) {
        illustrationView.contentDescription = contentDescription
    }

    fun setTitleContentDescription(contentDescription: String?) {
        titleView.contentDescription = contentDescription
    }

    fun setSubtitleContentDescription(contentDescription: String?) {
        subtitleView.contentDescription = contentDescription
    }

    fun setCtaContentDescription(contentDescription: String?) {
        ctaButton.contentDescription = contentDescription
    }

    fun setComponentContentDescription(contentDescription: String?) {
        // This sets the description on the whole component rather than on any child view.
        setContentDescription(contentDescription)
    }

    private fun expandCtaTouchTarget() {
        ctaButton.expandTouchTarget()
    }

    /**
     * The action is looked up through the component at click time. When it is null, the click is
     * ignored.
     */
    private fun handleCtaClick(component: OttoEmptyStateComponent, view: View) {
        component.clickAction?.onClick(view)
    }
}
