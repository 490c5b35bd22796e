/*
 * Builds a stamp widget that plays an animated vector icon, then fades in a title and reveals a
 * message, and reports completion through the listener. During construction, XML attributes are
 * read first, then the layout is inflated, then the views are filled. The views are looked up
 * again on every access. When the icon animation ends, control passes to onIconAnimationEnd. That
 * method either finishes at once or runs the title fade-in, whose end shows the message and
 * notifies the listener.
 */
package com.zalsavel.ui.components

import android.content.Context
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Space
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import app.ui.ext.setVisible
import listeners.StampListener
import resources.R

class StampComponent @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Each access calls findViewById on the inflated layout, so these getters only work after
     * inflateLayout has run.
     */
    private val extraSpace: Space
        get() = findViewById(R.id.extra_space)

    val groupView: ConstraintLayout
        get() = findViewById(R.id.stamp_groupView)

    val imageView: AppCompatImageView
        get() = findViewById(R.id.stamp_imageView)

    val messageView: AppCompatTextView
        get() = findViewById(R.id.stamp_message_textView)

    val titleView: AppCompatTextView
        get() = findViewById(R.id.stamp_title_textView)

    var listener: StampListener? = null

    private var titleText: String? = null
    private var messageText: String? = null
    private var groupDescription: String? = null
    private var imageDescription: String? = null
    private var titleDescription: String? = null
    private var messageDescription: String? = null

    private var drawable: AnimatedVectorDrawableCompat? = null
    private val fadeInAnimation: Animation = AnimationUtils.loadAnimation(context, R.anim.fade_in)
    private val fadeOutAnimation: Animation = AnimationUtils.loadAnimation(context, R.anim.fade_out)

    init {
        // Attributes are read before inflation because only plain fields are set. setupViews must
        // come after inflateLayout, since it reaches child views through the lookup getters.
        readAttributes(attrs)
        inflateLayout(context)
        setupViews()
    }

    private fun inflateLayout(context: Context) {
        inflate(context, R.layout.stamp_component, this)
    }

    /**
     * Any attribute not set in XML leaves its field null, which later clears the matching text or
     * content description.
     */
    private fun readAttributes(attrs: AttributeSet?) {
        val ta: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.StampComponent)

        try {
            titleText = ta.getString(R.styleable.StampComponent_textTitle)
            messageText = ta.getString(R.styleable.StampComponent_textMessage)
            groupDescription = ta.getString(R.styleable.StampComponent_descriptionGroup)
            imageDescription = ta.getString(R.styleable.StampComponent_descriptionImage)
            titleDescription = ta.getString(R.styleable.StampComponent_descriptionTitle)
            messageDescription = ta.getString(R.styleable.StampComponent_descriptionMessage)
        } finally {
            // Recycled in finally so the TypedArray is released even if a read throws.
            ta.recycle()
        }
    }

    /**
     * If create returned null, the image is cleared and no callback is registered, so
     * onIconAnimationEnd is never triggered by the icon.
     */
    private fun applyDrawable() {
        imageView.setImageDrawable(drawable)
        drawable?.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
            override fun onAnimationEnd(drawable: Drawable?) {
                super.onAnimationEnd(drawable)
                onIconAnimationEnd()
            }
        })
    }

    private fun setupViews() {
        loadDrawable()
        applyDrawable()
        setTitleText(titleText)
        setMessageText(messageText)
        setGroupDescription(groupDescription)
        setImageDescription(imageDescription)
        setTitleDescription(titleDescription)
        setMessageDescription(messageDescription)
    }

    // Low, medium and high density screens use their own drawable without the extra bottom space.
    @Suppress("DEPRECATION")
    private fun loadDrawable() {

        // Any other density takes the else branch, for example xhdpi at 320 dpi, which gets the
        // dimension-based margin and the standard drawable.
        drawable = when (resources.displayMetrics.densityDpi) {
            DisplayMetrics.DENSITY_LOW,
            DisplayMetrics.DENSITY_MEDIUM,
            DisplayMetrics.DENSITY_HIGH -> {
                setExtraSpaceBottomMargin(0)
                AnimatedVectorDrawableCompat.create(context, R.drawable.ic_stamp_animated_low_density)
            }
            else -> {
                setExtraSpaceBottomMargin(resources.getDimensionPixelSize(R.dimen.stamp_extra_space_bottom_margin))
                AnimatedVectorDrawableCompat.create(context, R.drawable.ic_stamp_animated)
            }
        }
    }

    /**
     * Keeps the left, top and right margins and replaces only the bottom. The params are assigned
     * back so the change is applied. The cast requires the space's layout params to be
     * MarginLayoutParams.
     */
    private fun setExtraSpaceBottomMargin(margin: Int) {
        val params = extraSpace.layoutParams as ViewGroup.MarginLayoutParams
        params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, margin)
        extraSpace.layoutParams = params
    }

    private fun startTitleAnimation() {
        // setAnimationListener replaces any earlier listener, so repeated runs do not stack
        // callbacks.
        fadeInAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {
                // Ignore
            }

            override fun onAnimationEnd(animation: Animation?) {
                // The message is shown only when it has text, so an empty or null message stays
                // hidden.
                messageView.setVisible(!messageView.text.isNullOrEmpty())
                listener?.onStampFinished()
            }

            override fun onAnimationStart(animation: Animation?) {
                // Ignore
            }
        })
        titleView.startAnimation(fadeInAnimation)
        titleView.setVisible(true)
    }

    /**
     * An empty or null title skips both the title fade-in and the message reveal and notifies the
     * listener at once. Otherwise the listener is notified when the title animation ends.
     */
    fun onIconAnimationEnd() {
        when {
            titleView.text.isNullOrEmpty() -> listener?.onStampFinished()
            else -> startTitleAnimation()
        }
    }

    fun setGroupDescription(description: String?) {
        groupView.contentDescription = description
    }

    fun setImageDescription(description: String?) {
        imageView.contentDescription = description
    }

    fun setMessageDescription(description: String?) {
        messageView.contentDescription = description
    }

    fun setMessageText(text: String?) {
        messageView.text = text
    }

    fun setTitleDescription(description: String?) {
        titleView.contentDescription = description
    }

    /**
     * Text set after construction still counts, because onIconAnimationEnd reads the title when
     * the icon finishes.
     */
    fun setTitleText(text: String?) {
        titleView.text = text
    }
}
