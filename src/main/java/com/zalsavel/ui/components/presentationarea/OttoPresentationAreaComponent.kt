/*
 * Draws a rounded panel whose fill color comes from a NoticeLevel and whose padding is a base
 * padding plus a per-side inset. Construction reads styled attributes into the inset and base
 * fields. setStyle then stores the level and calls setBaseInsets, which repaints the background
 * and runs applyDensityInsets, ending in setInsetOverrides and setPadding. These steps share the
 * base and inset fields, so each call reuses what the previous one stored. Children are stacked
 * vertically and centered.
 */
package com.zalsavel.ui.components.presentationarea

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.Gravity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.res.ResourcesCompat
import app.resources.R
import ui.notice.NoticeLevel
import ui.notice.PresentationAreaAttributes

class OttoPresentationAreaComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayoutCompat(context, attrs, defStyleAttr) {

    /**
     * Base padding is kept separately so the view's padding can be rebuilt as base plus inset on
     * each call.
     */
    private var paddingLeft = 0
    private var paddingTop = 0
    private var paddingRight = 0
    private var paddingBottom = 0

    private lateinit var componentAttributes: PresentationAreaAttributes
    private var style = NoticeLevel.DEFAULT
    /**
     * A null side takes the density fallback in applyDensityInsets. setInsetOverrides stores only
     * non-null values, so once it has run the fallbacks are never used again.
     */
    private var insetLeft: Int? = 0
    private var insetTop: Int? = 0
    private var insetRight: Int? = 0
    private var insetBottom: Int? = 0

    init {
        readAttributes(attrs)
        applyAttributes()
    }

    /**
     * Low, medium and high densities use defaultInset horizontally. Vertically they use
     * defaultInset, or tabletInsetVertical on tablets. Every other density uses the compact
     * dimensions.
     */
    private fun applyDensityInsets() {
        var defaultInset = resources.getDimensionPixelSize(R.dimen.defaultInset)
        val verticalInset = when (resources.displayMetrics.densityDpi) {
            DisplayMetrics.DENSITY_LOW,
            DisplayMetrics.DENSITY_MEDIUM,
            DisplayMetrics.DENSITY_HIGH -> {
                if (isTablet()) {
                    resources.getDimensionPixelSize(R.dimen.tabletInsetVertical)
                } else {
                    defaultInset
                }
            }
            else -> {
                defaultInset = resources.getDimensionPixelSize(R.dimen.compactInsetHorizontal)
                if (isTablet()) {
                    resources.getDimensionPixelSize(R.dimen.compactTabletInsetVertical)
                } else {
                    resources.getDimensionPixelSize(R.dimen.compactInsetVertical)
                }
            }
        }

        setInsetOverrides(
            left = insetLeft ?: defaultInset,
            top = insetTop ?: verticalInset,
            right = insetRight ?: defaultInset,
            bottom = insetBottom ?: verticalInset
        )
    }

    private fun readAttributes(attrs: AttributeSet?) {
        context.obtainStyledAttributes(attrs, R.styleable.PresentationAreaComponent).let {
            componentAttributes = PresentationAreaAttributes(it)
        }
    }

    private fun applyAttributes() {
        componentAttributes.run {
            insetLeft = maxWidth
            insetTop = maxHeight
            insetRight = minWidth
            insetBottom = minHeight
            paddingLeft = paddingStart
            this@OttoPresentationAreaComponent.paddingTop = paddingTop
            paddingRight = paddingEnd
            this@OttoPresentationAreaComponent.paddingBottom = paddingBottom
            // setStyle runs setBaseInsets, so the base and inset fields must be assigned before
            // this call.
            setStyle(level)
        }

        applyDefaults()
    }

    private fun isTablet(): Boolean = resources.getBoolean(R.bool.is_tablet)

    private fun applyBackground(left: Int, top: Int, right: Int, bottom: Int) {
        val radius = resources.getDimensionPixelSize(R.dimen.cornerRadius).toFloat()
        val uiShape = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadii = floatArrayOf(
                radius, radius, // top left corner
                radius, radius, // top right corner
                radius, radius, // bottom right corner
                radius, radius  // bottom left corner
            )
            setColor(ResourcesCompat.getColor(resources, style.colorRes, context.theme))
        }
        // The shape is inset by the base values only, so the base padding stays unpainted while
        // content sits one inset further inside the shape.
        background = InsetDrawable(uiShape, left, top, right, bottom)
    }

    private fun applyDefaults() {
        orientation = VERTICAL
        gravity = Gravity.CENTER
    }

    fun setInsetOverrides(left: Int, top: Int, right: Int, bottom: Int) {
        insetLeft = left
        insetTop = top
        insetRight = right
        insetBottom = bottom
        // Each side is base plus inset, e.g. a base left of 8 px and an inset of 12 px give a left
        // padding of 20 px.
        setPadding(
            paddingLeft + left,
            paddingTop + top,
            paddingRight + right,
            paddingBottom + bottom
        )
    }

    fun setBaseInsets(left: Int, top: Int, right: Int, bottom: Int) {
        paddingLeft = left
        paddingTop = top
        paddingRight = right
        paddingBottom = bottom
        applyBackground(left, top, right, bottom)
        applyDensityInsets()
    }

    fun setStyle(style: NoticeLevel) {
        // Stored before setBaseInsets because applyBackground reads style.colorRes for the fill.
        this.style = style
        setBaseInsets(paddingLeft, paddingTop, paddingRight, paddingBottom)
    }
}
