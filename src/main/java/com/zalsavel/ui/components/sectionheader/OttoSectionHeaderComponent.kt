/*
 * Renders a section header as a text view whose minimum height and text appearance follow a
 * SectionHeaderType, with fixed horizontal padding, a themed text color and vertical centering.
 * Construction reads the styled attributes, then applies the type, the default styling and the
 * accessibility heading role, in that order.
 */
package com.zalsavel.ui.components.sectionheader

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.TextViewCompat
import app.resources.R
import sectionheader.SectionHeaderAttributes
import sectionheader.SectionHeaderType

class OttoSectionHeaderComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private var style: SectionHeaderType = SectionHeaderType.DEFAULT

    private lateinit var componentAttributes: SectionHeaderAttributes

    init {
        readAttributes(attrs)
        applyAttributes()
    }

    private fun readAttributes(attrs: AttributeSet?) {
        context.obtainStyledAttributes(attrs, R.styleable.OttoSectionHeaderComponent)
            .let {
                componentAttributes = SectionHeaderAttributes(it)
            }
    }

    private fun applyAttributes() {
        componentAttributes.run {
            setStyle(type)
            // Runs after setStyle so the sectionHeaderText color replaces any text color that the
            // appearance applied.
            applyDefaultStyle()
            applyHeadingRole()
        }
    }

    private fun applyHeadingRole() {
        // The platform property exists from API 28, and older versions go through ViewCompat
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            isAccessibilityHeading = true
        } else {
            ViewCompat.setAccessibilityHeading(this, true)
        }
    }

    private fun applyDefaultStyle() {
        // Only horizontal padding is set; top and bottom stay 0, so the height comes from
        // minimumHeight and the text.
        resources.getDimensionPixelSize(R.dimen.defaultInset).also {
            setPadding(it, 0, it, 0)
        }
        setTextColor(
            ResourcesCompat.getColor(
                resources,
                R.color.sectionHeaderText,
                context.theme
            )
        )
        gravity = Gravity.CENTER_VERTICAL
    }

    /**
     * Calling this after construction reapplies the text appearance after applyDefaultStyle, so a
     * text color defined in that appearance then wins over sectionHeaderText.
     */
    fun setStyle(type: SectionHeaderType) {
        when (type) {
            SectionHeaderType.DEFAULT -> {
                minimumHeight = resources.getDimensionPixelSize(R.dimen.minHeightDefault)
                TextViewCompat.setTextAppearance(this, R.style.defaultTextAppearance)
            }
            SectionHeaderType.SMALL -> {
                minimumHeight = resources.getDimensionPixelSize(R.dimen.minHeightSmall)
                TextViewCompat.setTextAppearance(this, R.style.smallTextAppearance)
            }
        }
        style = type
    }
}
