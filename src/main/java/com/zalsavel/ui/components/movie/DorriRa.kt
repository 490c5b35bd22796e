/*
 * Shows one looping Lottie animation inside a LinearLayout and tints its layers from an
 * illustration style. On construction it reads the DorriRa attribute set and passes its mode and
 * style to setComponent. setComponent clears this layout's children, builds a new animation view
 * for a non-null component, registers a color callback for each IllustrationLayer and starts
 * playback. A null component leaves the layout with no children.
 */
package com.zalsavel.ui.components.movie

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.airbnb.lottie.LottieProperty
import illustration.IllustrationStyle
import illustration.MovieImageAttributes
import dorrira.attr.AttrProductType
import dorrira.attr.IllustrationLayer
import dorrira.attr.MovieColorCallback
import dorrira.attr.DorriRaAttr
import app.resources.AttributeIds

class DorriRa @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Records the last values passed to setComponent; nothing else in this class reads them back.
     */
    private var component: AttrProductType? = null
    /**
     * Null until a non-null component is set; playAnimation and applyColors reach the current
     * child through this field.
     */
    private var animationView: LottieAnimationView? = null
    private lateinit var componentAttributes: DorriRaAttr
    private var style: IllustrationStyle = IllustrationStyle.DEFAULT

    /**
     * readAttributes must run first, because applyAttributes reads the lateinit
     * componentAttributes.
     */
    init {
        readAttributes(attrs)
        applyAttributes()
    }

    @SuppressLint("CustomViewStyleable")
    private fun obtainImageAttributes(style: IllustrationStyle): MovieImageAttributes {
        // Attributes come from the style resource of the given IllustrationStyle, not from this
        // view's XML, so the colors follow whichever style is passed in.
        return MovieImageAttributes(context.obtainStyledAttributes(style.styleRes, AttributeIds.OttoIllustrationImage))

    }

    private fun readAttributes(attrs: AttributeSet?) {
        componentAttributes =
            DorriRaAttr(context.obtainStyledAttributes(attrs, AttributeIds.DorriRa))
    }

    private fun applyAttributes() {
        setComponent(componentAttributes.mode, componentAttributes.style)
    }

    /**
     * Each IllustrationLayer gets one color by group: the three fill layers share fillColor, the
     * three outline layers share outlineColor, and the shadow layer gets shadowColor. That color
     * is registered on the layer's key path for stroke, fill and drop-shadow color alike, so the
     * tint applies whichever of these properties the layer uses.
     */
    private fun applyColors(style: IllustrationStyle) {
        with(obtainImageAttributes(style)) {
            IllustrationLayer.values().forEach { layer ->
                val color = when (layer) {
                    IllustrationLayer.FILL, IllustrationLayer.FILL2, IllustrationLayer.FILL3 -> fillColor
                    IllustrationLayer.OUTLINE_STROKE, IllustrationLayer.OUTLINE_STROKE2, IllustrationLayer.OUTLINE_STROKE3 -> outlineColor
                    IllustrationLayer.SHADOW_FILL -> shadowColor
                }

                animationView?.addValueCallback(layer.keyPath,
                    LottieProperty.STROKE_COLOR,
                    MovieColorCallback(this@DorriRa, color))
                animationView?.addValueCallback(layer.keyPath,
                    LottieProperty.COLOR,
                    MovieColorCallback(this@DorriRa, color))
                animationView?.addValueCallback(layer.keyPath,
                    LottieProperty.DROP_SHADOW_COLOR,
                    MovieColorCallback(this@DorriRa, color))

            }
        }
    }

    fun setComponent(component: AttrProductType?, style: IllustrationStyle) {
        this.component = component
        this.style = style
        // Clearing first keeps repeated calls from stacking several animation views.
        removeAllViews()
        component?.let {
            animationView = LottieAnimationView(context).apply {
                repeatCount = LottieDrawable.INFINITE
                repeatMode = LottieDrawable.RESTART
                cancelAnimation()
                setAnimation(it.rawRes)
                setCacheComposition(false)
                scaleType = ImageView.ScaleType.FIT_CENTER
            }
            animationView?.also {
                // Inserted at index 0, then given match-parent params so the animation fills this
                // layout.
                addView(it, 0)
                it.layoutParams = LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT
                )
                // applyColors works on animationView, so it has to run after the new view is
                // assigned and its animation set.
                applyColors(style)
                playAnimation()
            }
        }
    }

    /**
     * Does nothing while no component has been set.
     */
    fun playAnimation() {
        animationView?.playAnimation()
    }
}
