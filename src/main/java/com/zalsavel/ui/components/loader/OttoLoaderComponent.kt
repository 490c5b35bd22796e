/*
 * Shows a centred vertical loader made of a looping spinner image and an optional description
 * line. Styled attributes are read into fields first, the layout is inflated, and the values are
 * then pushed through the same public setters callers use. The spinner is an animated vector
 * drawable that a callback restarts each time it ends, so it loops. Looping runs only while the
 * system animator duration scale is non-zero, and attach and detach start and stop it.
 */
package com.zalsavel.ui.components.loader

import android.content.Context
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.os.Build
import android.provider.Settings
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import app.resources.AttributeIds
import app.resources.Dimen
import app.resources.ImageIds
import app.resources.LayoutIds
import app.resources.ResourceIds
import app.ui.ext.setVisible
import ui.size2.TextSize

class OttoLoaderComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayoutCompat(context, attrs, defStyleAttr) {

    /**
     * Holds attribute values only between readAttributes and applyAttributes; the setters below
     * write to the views directly and do not update these fields.
     */
    private var description: String? = null
    private var spinnerSize: TextSize = TextSize.SIZE_SMALL
    private var descriptionContentDescription: String? = null
    private var spinnerContentDescription: String? = null
    /**
     * Replaced on every setSpinnerSize call, so the looping callback and the attach and detach
     * handlers always act on the drawable set most recently.
     */
    private var spinnerDrawable: AnimatedVectorDrawableCompat? = null
    private val animationCallback = SpinnerAnimationCallback()

    /**
     * Looked up on each access, so this and spinnerView resolve only after inflateLayout has added
     * the children.
     */
    val descriptionView: TextView
        get() = findViewById(ResourceIds.loader_description_textview)

    val spinnerView: ImageView
        get() = findViewById(ResourceIds.loader_spinner_imageview)

    /**
     * Attributes must be read before applyAttributes uses them, and inflation must come before it
     * too, because every setter looks up a child view.
     */
    init {
        readAttributes(attrs)
        inflateLayout(context)
        applyAttributes()
    }

    // Restarts the spinner each time its animation ends so it keeps looping.
    private inner class SpinnerAnimationCallback : Animatable2Compat.AnimationCallback() {
        override fun onAnimationEnd(drawable: Drawable?) {
            super.onAnimationEnd(drawable)
            // From API 25 the drawable is restarted directly inside the callback; older releases
            // queue the restart on the spinner view instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                spinnerDrawable?.start()
            } else {
                spinnerView.post { spinnerDrawable?.start() }
            }
        }
    }

    private fun inflateLayout(context: Context) {
        inflate(context, LayoutIds.ottoLoaderComponent, this)
        orientation = VERTICAL
        gravity = Gravity.CENTER
    }

    private fun readAttributes(attrs: AttributeSet?) {
        // The array is recycled in finally, so it is released even if a read throws.
        val typedArray: TypedArray = context.obtainStyledAttributes(attrs, AttributeIds.OttoLoaderComponent)
        try {
            description = typedArray.getString(AttributeIds.description)
            // When the attribute is absent, the raw value of SIZE_SMALL is passed to fromValue,
            // giving the small default.
            spinnerSize = TextSize.fromValue(typedArray.getInt(AttributeIds.spinnerSize, TextSize.SIZE_SMALL.value))
            descriptionContentDescription = typedArray.getString(AttributeIds.descriptionContentDescription)
            spinnerContentDescription = typedArray.getString(AttributeIds.spinnerContentDescription)
        } finally {
            typedArray.recycle()
        }
    }

    private fun applyAttributes() {
        setDescription(description)
        setSpinnerSize(spinnerSize)
        setSpinnerContentDescription(spinnerContentDescription)
        setDescriptionContentDescription(descriptionContentDescription)
    }

    fun setSpinnerSize(spinnerSizes: TextSize) {
        // Small uses the small spinner image, while medium and large share the large image and
        // differ only in pixel size; create can return null, which leaves the spinner blank.
        val px = when (spinnerSizes) {
            TextSize.SIZE_SMALL -> {
                spinnerDrawable = AnimatedVectorDrawableCompat.create(context, ImageIds.spinner_small)
                resources.getDimensionPixelSize(Dimen.spinner_size_small)
            }
            TextSize.SIZE_MEDIUM -> {
                spinnerDrawable = AnimatedVectorDrawableCompat.create(context, ImageIds.spinner_large)
                resources.getDimensionPixelSize(Dimen.spinner_size_medium)
            }
            TextSize.SIZE_LARGE -> {
                spinnerDrawable = AnimatedVectorDrawableCompat.create(context, ImageIds.spinner_large)
                resources.getDimensionPixelSize(Dimen.spinner_size_large)
            }
        }

        spinnerView.setImageDrawable(spinnerDrawable)

        // With animations disabled, the drawable is shown as a still frame and no looping callback
        // is registered.
        if (isAnimationEnabled()) {
            spinnerDrawable?.registerAnimationCallback(animationCallback)
            spinnerDrawable?.start()
        }

        // The existing layout params are changed in place, which does not trigger layout by
        // itself, so requestLayout follows; for example, SIZE_LARGE sets both width and height to
        // spinner_size_large in pixels.
        spinnerView.layoutParams.width = px
        spinnerView.layoutParams.height = px
        spinnerView.requestLayout()
    }

    /**
     * Starts the spinner and its looping on each attach, as a detach stops them.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (isAnimationEnabled()) {
            // Unregistering first keeps repeated attaches from registering the callback twice,
            // which would start the drawable twice per loop.
            spinnerDrawable?.run {
                unregisterAnimationCallback(animationCallback)
                registerAnimationCallback(animationCallback)
                start()
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Removing the callback before stop keeps the end of the animation from restarting it
        // while detached.
        spinnerDrawable?.run {
            unregisterAnimationCallback(animationCallback)
            stop()
        }
    }

    fun setDescription(description: String?) {
        descriptionView.run {
            text = description
            // The text view is shown only for non-empty text, so passing null or "" hides the
            // line.
            setVisible(!description.isNullOrEmpty())
        }
    }

    fun setDescriptionContentDescription(contentDescription: String?) {
        descriptionView.contentDescription = contentDescription
    }

    fun setSpinnerContentDescription(contentDescription: String?) {
        spinnerView.contentDescription = contentDescription
    }

    // Animations count as disabled when the system animator duration scale is zero.
    private fun isAnimationEnabled(): Boolean {
        // Reads 1 when the setting is absent, so animations count as enabled by default.
        return Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f
        ) != 0f
    }
}
