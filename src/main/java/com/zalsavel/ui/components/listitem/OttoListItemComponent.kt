/*
 * Builds a list row on ConstraintLayout with a leading icon and text block, a middle block of
 * primary and secondary text, and a trailing block of two texts plus an icon, with optional custom
 * layouts inflated into the text containers. Construction reads styled attributes into a
 * ListItemComponentAttributes object, inflates the row layout, then pushes each attribute through
 * the public setters, which callers may also use later. Text and custom-layout setters show or
 * hide their containers and the enclosing middle or trailing block, then call updateConstraints,
 * which rebuilds vertical constraints from the resulting visibility. Alignment, horizontal mode
 * and interaction mode are written back into the shared attributes object, so later constraint
 * passes and the trailing icon setter read the current values.
 */
package com.zalsavel.ui.components.listitem

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.annotation.StyleRes
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.ConstraintSet.BOTTOM
import androidx.constraintlayout.widget.ConstraintSet.PARENT_ID
import androidx.constraintlayout.widget.ConstraintSet.TOP
import androidx.core.widget.ImageViewCompat
import androidx.core.widget.TextViewCompat
import ui.style.Alignment
import ui.style.InteractionMode
import ui.style.ListItemComponentAttributes
import ui.style.ScaleMode
import ui.style.Size
import app.ui.ext.setSelectableBackground
import app.ui.ext.setVisible
import resources.R

/**
 * JvmOverloads generates the one-, two- and three-argument constructors, so the view can be
 * created from code as well as inflated from XML.
 */
class OttoListItemComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Holds the values parsed from XML plus the current alignment, scale mode and interaction
     * mode; it is lateinit, so every setter that reads it depends on readAttributes having run
     * first, which init ensures.
     */
    private lateinit var componentAttributes: ListItemComponentAttributes

    /**
     * Set only when a custom layout is inflated into the matching container; a non-null value
     * keeps that container visible when its text is later set to null or empty.
     */
    private var leadingPrimaryCustomView: View? = null
    private var leadingSecondaryCustomView: View? = null
    private var trailingPrimaryCustomView: View? = null
    private var trailingSecondaryCustomView: View? = null

    /**
     * Order matters: attributes must be parsed before applyAttributes reads them, and the layout
     * must be inflated before any setter looks up child views by id.
     */
    init {
        readAttributes(attrs = attrs)

        inflateLayout(context = context)

        applyAttributes()
    }

    private fun inflateLayout(context: Context) {
        // Passing this as the root attaches the layout's views directly to the component, so the
        // id lookups in the view getters search this component's own children.
        inflate(context, R.layout.list_item_component, this)
    }

    private fun readAttributes(attrs: AttributeSet?) {
        // The also block stores the parsed TypedArray result; a null attrs still yields the
        // styleable's theme defaults.
        context.obtainStyledAttributes(attrs, R.styleable.OttoListItemComponent).also {
            componentAttributes = ListItemComponentAttributes(attrsTypedArray = it)
        }
    }

    private fun applyAttributes() {
        // Interaction mode is applied first because setTrailingIconResource below shows an icon
        // only when the stored mode is INTERACTIVE.
        setListItemType(listItemType = componentAttributes.interactionMode)

        setChildrenDuplicateParentState(enabled = componentAttributes.highlighted)

        setHorizontalMode(
            listItemHorizontalMode = componentAttributes.scaleMode,
            ratio = componentAttributes.scale,
        )

        setLeadingIconSize(type = componentAttributes.size)

        setVerticalAlignment(type = componentAttributes.alignment)

        // The icon is set before the leading text; each of these two setters shows the leading
        // container when either the icon or the text is present, so the final visibility reflects
        // both.
        setLeadingIconResource(icon = componentAttributes.iconResId)
        setLeadingIconTint(color = componentAttributes.backgroundColor)

        setLeadingText(value = componentAttributes.title)
        setLeadingTextColor(color = componentAttributes.accentColor)

        setLeadingPrimaryText(value = componentAttributes.subtitle)
        setLeadingPrimaryTextAppearance(textAppearance = componentAttributes.backgroundResId)
        setLeadingPrimaryTextColor(color = componentAttributes.tintColor)
        // Custom layouts are applied after their texts, so the text setters' visibility pass runs
        // first and the custom layout setter then forces its container and block visible.
        setLeadingPrimaryCustomLayout(customLayout = componentAttributes.iconTintResId)

        setLeadingSecondaryText(value = componentAttributes.label)
        setLeadingSecondaryTextAppearance(textAppearance = componentAttributes.dividerResId)
        setLeadingSecondaryTextColor(color = componentAttributes.dividerColor)
        setLeadingSecondaryCustomLayout(customLayout = componentAttributes.rippleResId)

        setTrailingPrimaryText(value = componentAttributes.hint)
        setTrailingPrimaryTextColor(color = componentAttributes.hintColor)
        setTrailingPrimaryTextAppearance(textAppearance = componentAttributes.hintResId)
        setTrailingPrimaryCustomLayout(customLayout = componentAttributes.selectorResId)

        setTrailingSecondaryText(value = componentAttributes.badgeText)
        setTrailingSecondaryTextColor(color = componentAttributes.badgeColor)
        setTrailingSecondaryTextAppearance(textAppearance = componentAttributes.badgeResId)
        setTrailingSecondaryCustomLayout(customLayout = componentAttributes.endIconResId)

        setTrailingIconResource(icon = componentAttributes.cornerResId)
        setTrailingIconTint(color = componentAttributes.cornerColor)

        setLeadingIconContentDescription(value = componentAttributes.caption)
        setLeadingTextContentDescription(value = componentAttributes.secondaryText)

        setLeadingPrimaryContentDescription(value = componentAttributes.description)
        setLeadingSecondaryContentDescription(value = componentAttributes.summary)

        setTrailingPrimaryContentDescription(value = componentAttributes.footer)
        setTrailingSecondaryContentDescription(value = componentAttributes.prefix)
        setTrailingIconContentDescription(value = componentAttributes.suffix)

        setComponentDescription(value = componentAttributes.note)
    }

    /**
     * Its result decides, in updateConstraints, whether the middle and trailing block bottoms are
     * left free or pinned to the parent bottom.
     */
    private fun hasVisibleContainers(): Boolean {
        val visibleMiddleContainer = leadingPrimaryContainer.visibility == VISIBLE
                && leadingSecondaryContainer.visibility == visibility

        val visibleTrailingContainer = trailingPrimaryContainer.visibility == VISIBLE
                && trailingSecondaryContainer.visibility == visibility

        return visibleMiddleContainer || visibleTrailingContainer
    }

    /**
     * Re-applies the stored alignment first and then clones the resulting constraints, so the
     * branches below start from the aligned state. With no visible containers the leading
     * container is pinned to both parent edges, which centers it whatever the stored alignment,
     * and the middle block's bottom is tied to the parent bottom. Every text and custom-layout
     * setter calls this after changing visibility.
     */
    fun updateConstraints() {
        val hasVisibleContainers = hasVisibleContainers()
        val isTrailingVisible = trailingContainer.visibility == VISIBLE

        setVerticalAlignment(type = componentAttributes.alignment)

        ConstraintSet().apply {
            clone(this@OttoListItemComponent)

            // With visible content the block bottoms are cleared, so the blocks are no longer
            // stretched to the parent bottom.
            if (hasVisibleContainers) {
                clear(R.id.list_item_leading_primary_secondary_container, BOTTOM)
                clear(R.id.list_item_trailing_primary_secondary_container, BOTTOM)
            } else {
                connect(R.id.list_item_leading_container, TOP, PARENT_ID, TOP)
                connect(R.id.list_item_leading_container, BOTTOM, PARENT_ID, BOTTOM)

                connect(R.id.list_item_leading_primary_secondary_container, BOTTOM, PARENT_ID, BOTTOM)
            }

            // Example: visible containers with a hidden trailing block still take the else path,
            // so the trailing block and trailing icon get their bottoms pinned to the parent
            // bottom.
            if (hasVisibleContainers && isTrailingVisible) {
                clear(R.id.list_item_trailing_icon_imageview, BOTTOM)
            } else {
                connect(R.id.list_item_trailing_primary_secondary_container, BOTTOM, PARENT_ID, BOTTOM)

                connect(R.id.list_item_trailing_icon_imageview, BOTTOM, PARENT_ID, BOTTOM)
            }
        }.also { it.applyTo(this@OttoListItemComponent) }
    }

    /**
     * A color of 0 counts as not set and leaves the existing tint; ColorStateList.valueOf applies
     * the one color to every state, so pressed or disabled states get no separate tint.
     */
    fun setTrailingIconTint(@ColorInt color: Int) {
        if (color != 0) {
            ImageViewCompat.setImageTintList(trailingIconView, ColorStateList.valueOf(color))
        }
    }

    /**
     * Both null and 0 mean no layout. LayoutInflater.inflate with a non-null root attaches the
     * inflated views to that root and returns the root, so the stored reference is the container
     * itself and serves here only as a marker that a custom layout exists. Each call inflates and
     * appends another set of views.
     */
    fun setTrailingPrimaryCustomLayout(@LayoutRes customLayout: Int?) {
        if (customLayout != null && customLayout != 0) {
            trailingPrimaryCustomView = LayoutInflater.from(context).inflate(
                customLayout,
                trailingPrimaryContainer
            )

            // The container and the trailing block are both forced visible, even if a text setter
            // hid them earlier.
            trailingPrimaryContainer.setVisible(true)
            trailingContainer.setVisible(true)

            updateConstraints()
        }
    }

    /**
     * Only null is skipped; a 0 style id is passed through to TextViewCompat.
     */
    fun setTrailingPrimaryTextAppearance(@StyleRes textAppearance: Int?) {
        if (textAppearance != null) {
            TextViewCompat.setTextAppearance(trailingPrimaryTextView, textAppearance)
        }
    }

    /**
     * Example: value "" with no custom layout hides the text and its container, and the trailing
     * block then stays visible only if the secondary container is still visible. The block
     * visibility is read from the containers after the change, so it must come after the container
     * update.
     */
    fun setTrailingPrimaryText(value: String?) {
        trailingPrimaryTextView.text = value
        trailingPrimaryTextView.setVisible(!value.isNullOrEmpty())
        trailingPrimaryContainer.setVisible(!value.isNullOrEmpty() || trailingPrimaryCustomView != null)

        val hasVisibleContainers =
            trailingPrimaryContainer.visibility == VISIBLE ||
                    trailingSecondaryContainer.visibility == VISIBLE

        trailingContainer.setVisible(hasVisibleContainers)

        updateConstraints()
    }

    fun setTrailingPrimaryTextColor(@ColorInt color: Int) {
        if (color != 0) {
            trailingPrimaryTextView.setTextColor(color)
        }
    }

    /**
     * Getters like this look the view up by id on every access instead of caching it; they need
     * the inflated layout, so none may be read before inflateLayout runs in init.
     */
    val leadingContainer: View
        get() = findViewById(R.id.list_item_leading_container)

    fun setTrailingPrimaryContentDescription(value: String?) {
        trailingPrimaryTextView.contentDescription = value
    }

    val leadingIconView: ImageView
        get() = findViewById(R.id.list_item_leading_icon_imageview)

    /**
     * Same flow as the primary custom layout: it attaches into the trailing secondary container,
     * keeps the returned root as a marker, and forces the container and trailing block visible.
     */
    fun setTrailingSecondaryCustomLayout(@LayoutRes customLayout: Int?) {
        if (customLayout != null && customLayout != 0) {
            trailingSecondaryCustomView = LayoutInflater.from(context).inflate(
                customLayout,
                trailingSecondaryContainer
            )

            trailingSecondaryContainer.setVisible(true)
            trailingContainer.setVisible(true)

            updateConstraints()
        }
    }

    val leadingPrimaryContainer: LinearLayoutCompat
        get() = findViewById(R.id.list_item_leading_primary_container)

    fun setTrailingSecondaryTextAppearance(@StyleRes textAppearance: Int?) {
        if (textAppearance != null) {
            TextViewCompat.setTextAppearance(trailingSecondaryTextView, textAppearance)
        }
    }

    /**
     * Returns null until setLeadingPrimaryCustomLayout has inflated a layout; after that it
     * returns the child at index 1 of the leading primary container.
     */
    fun getLeadingPrimaryCustomView(): View? {
        return leadingPrimaryCustomView
    }

    /**
     * Mirrors setTrailingPrimaryText for the secondary slot; the trailing block is shown while
     * either trailing container remains visible.
     */
    fun setTrailingSecondaryText(value: String?) {
        trailingSecondaryTextView.text = value
        trailingSecondaryTextView.setVisible(!value.isNullOrEmpty())
        trailingSecondaryContainer.setVisible(!value.isNullOrEmpty() || trailingSecondaryCustomView != null)

        val hasVisibleContainers =
            trailingPrimaryContainer.visibility == VISIBLE ||
                    trailingSecondaryContainer.visibility == VISIBLE

        trailingContainer.setVisible(hasVisibleContainers)

        updateConstraints()
    }

    fun setTrailingSecondaryTextColor(@ColorInt color: Int) {
        if (color != 0) {
            trailingSecondaryTextView.setTextColor(color)
        }
    }

    /**
     * Middle block wrapping the leading primary and secondary containers; its id is the one
     * weighted in setHorizontalMode and constrained in updateConstraints.
     */
    val middleContainer: ConstraintLayout
        get() = findViewById(R.id.list_item_leading_primary_secondary_container)

    val primaryTextView: TextView
        get() = findViewById(R.id.list_item_leading_primary_text_textview)

    fun setTrailingSecondaryContentDescription(value: String?) {
        trailingSecondaryTextView.contentDescription = value
    }

    val leadingSecondaryContainer: LinearLayoutCompat
        get() = findViewById(R.id.list_item_leading_secondary_container)

    val secondaryTextView: TextView
        get() = findViewById(R.id.list_item_leading_secondary_text_textview)

    val leadingTextView: TextView
        get() = findViewById(R.id.list_item_leading_text_textview)

    val trailingIconView: ImageView
        get() = findViewById(R.id.list_item_trailing_icon_imageview)

    val trailingPrimaryContainer: LinearLayoutCompat
        get() = findViewById(R.id.list_item_trailing_primary_container)

    /**
     * Trailing block wrapping both trailing containers; its visibility is the isTrailingVisible
     * input to updateConstraints.
     */
    val trailingContainer: View
        get() = findViewById(R.id.list_item_trailing_primary_secondary_container)

    val trailingPrimaryTextView: TextView
        get() = findViewById(R.id.list_item_trailing_primary_text_textview)

    val trailingSecondaryContainer: LinearLayoutCompat
        get() = findViewById(R.id.list_item_trailing_secondary_container)

    val trailingSecondaryTextView: TextView
        get() = findViewById(R.id.list_item_trailing_secondary_text_textview)

    /**
     * With duplicate parent state enabled, a child takes its drawable state, such as pressed or
     * focused, from its parent instead of its own, so state-based colors on the children follow
     * the row. Containers and their children are both set, so the state passes down through each
     * nesting level.
     */
    fun setChildrenDuplicateParentState(enabled: Boolean) {
        leadingPrimaryContainer.isDuplicateParentStateEnabled = enabled
        leadingContainer.isDuplicateParentStateEnabled = enabled

        leadingSecondaryContainer.isDuplicateParentStateEnabled = enabled
        leadingTextView.isDuplicateParentStateEnabled = enabled

        middleContainer.isDuplicateParentStateEnabled = enabled
        primaryTextView.isDuplicateParentStateEnabled = enabled
        secondaryTextView.isDuplicateParentStateEnabled = enabled
        leadingIconView.isDuplicateParentStateEnabled = enabled

        trailingPrimaryContainer.isDuplicateParentStateEnabled = enabled
        trailingSecondaryContainer.isDuplicateParentStateEnabled = enabled

        trailingSecondaryContainer.isDuplicateParentStateEnabled = enabled
        trailingContainer.isDuplicateParentStateEnabled = enabled

        trailingPrimaryTextView.isDuplicateParentStateEnabled = enabled
        trailingSecondaryTextView.isDuplicateParentStateEnabled = enabled

        trailingIconView.isDuplicateParentStateEnabled = enabled
    }

    /**
     * Marks the middle and trailing blocks as AUTO for accessibility and makes the row focusable.
     * A null or empty value leaves any earlier content description in place rather than clearing
     * it.
     */
    fun setComponentDescription(value: String?) {
        middleContainer.importantForAccessibility =
            IMPORTANT_FOR_ACCESSIBILITY_AUTO

        trailingContainer.importantForAccessibility =
            IMPORTANT_FOR_ACCESSIBILITY_AUTO

        isFocusable = true

        if (!value.isNullOrEmpty()) {
            contentDescription = value
        }
    }

    /**
     * Stores the new alignment so updateConstraints can reapply it, then rebuilds the leading
     * container's vertical constraints. Both vertical edges are cleared first so no constraint
     * from an earlier alignment remains. Example: TOP ties only its top to the parent top, CENTER
     * ties both edges so it sits midway, BOTTOM ties only its bottom.
     */
    fun setVerticalAlignment(type: Alignment) {
        componentAttributes.alignment = type

        ConstraintSet().apply {
            clone(this@OttoListItemComponent)

            clear(R.id.list_item_leading_container, TOP)
            clear(R.id.list_item_leading_container, BOTTOM)

            when (type) {
                Alignment.TOP -> {
                    connect(R.id.list_item_leading_container, TOP, PARENT_ID, TOP)
                }

                Alignment.CENTER -> {
                    connect(R.id.list_item_leading_container, TOP, PARENT_ID, TOP)
                    connect(R.id.list_item_leading_container, BOTTOM, PARENT_ID, BOTTOM)
                }

                Alignment.BOTTOM -> {
                    connect(R.id.list_item_leading_container, BOTTOM, PARENT_ID, BOTTOM)
                }

                else -> {
                    // Do nothing
                }
            }
        }.also { it.applyTo(this@OttoListItemComponent) }
    }

    fun setLeadingIconContentDescription(value: String?) {
        leadingIconView.contentDescription = value
    }

    /**
     * setImageResource(0) removes the drawable, and the icon is hidden in that case. The leading
     * container stays visible if the leading text is non-empty, so this method and setLeadingText
     * together decide its visibility.
     */
    fun setLeadingIconResource(@DrawableRes icon: Int) {
        leadingIconView.setImageResource(icon)

        leadingIconView.setVisible(icon != 0)

        val hasVisibleContainer = icon != 0 || leadingTextView.text.isNullOrEmpty().not()

        leadingContainer.setVisible(hasVisibleContainer)
    }

    /**
     * Changes the existing layout params in place; width and height get the same pixel value from
     * a dimension resource, so the icon is always square.
     */
    fun setLeadingIconSize(type: Size) {
        val dimension = when (type) {
            Size.SMALL -> resources.getDimensionPixelSize(R.dimen.single_small_size)
            Size.MEDIUM -> resources.getDimensionPixelSize(R.dimen.single_medium_size)
            Size.LARGE -> resources.getDimensionPixelSize(R.dimen.single_large_size)
        }

        leadingIconView.layoutParams.width = dimension
        leadingIconView.layoutParams.height = dimension
    }

    /**
     * 0 is skipped as no color; setLeadingIconTintList is the way to give state-dependent tints.
     */
    fun setLeadingIconTint(@ColorInt color: Int) {
        if (color != 0) {
            ImageViewCompat.setImageTintList(leadingIconView, ColorStateList.valueOf(color))
        }
    }

    fun setLeadingIconTintList(colorStateList: ColorStateList?) {
        if (colorStateList != null) {
            ImageViewCompat.setImageTintList(leadingIconView, colorStateList)
        }
    }

    /**
     * Inflates into the leading primary container and keeps the child at index 1, the view after
     * the container's first child, as the custom view. It then forces the container and the middle
     * block visible and recomputes constraints.
     */
    fun setLeadingPrimaryCustomLayout(@LayoutRes customLayout: Int?) {
        if (customLayout != null && customLayout != 0) {
            LayoutInflater.from(context).inflate(customLayout, leadingPrimaryContainer)

            leadingPrimaryCustomView = leadingPrimaryContainer.getChildAt(1)

            leadingPrimaryContainer.setVisible(true)
            middleContainer.setVisible(true)

            updateConstraints()
        }
    }

    /**
     * Only null is skipped; any other style id is applied to the primary text.
     */
    fun setLeadingPrimaryTextAppearance(@StyleRes textAppearance: Int?) {
        if (textAppearance != null) {
            TextViewCompat.setTextAppearance(primaryTextView, textAppearance)
        }
    }

    /**
     * Example: null text with a custom layout present hides the text view but keeps its container
     * visible, and the middle block is then shown because that container is visible.
     */
    fun setLeadingPrimaryText(value: String?) {
        primaryTextView.text = value
        primaryTextView.setVisible(!value.isNullOrEmpty())
        leadingPrimaryContainer.setVisible(!value.isNullOrEmpty() || leadingPrimaryCustomView != null)

        val hasVisibleContainers =
            leadingPrimaryContainer.visibility == VISIBLE ||
                    leadingSecondaryContainer.visibility == VISIBLE

        middleContainer.setVisible(hasVisibleContainers)

        updateConstraints()
    }

    fun setLeadingPrimaryTextColor(@ColorInt color: Int) {
        if (color != 0) {
            primaryTextView.setTextColor(color)
        }
    }

    fun setLeadingPrimaryTextColorList(colorStateList: ColorStateList?) {
        if (colorStateList != null) {
            primaryTextView.setTextColor(colorStateList)
        }
    }

    fun setLeadingPrimaryContentDescription(value: String?) {
        primaryTextView.contentDescription = value
    }

    /**
     * Same steps as setLeadingPrimaryCustomLayout, applied to the leading secondary container.
     */
    fun setLeadingSecondaryCustomLayout(@LayoutRes customLayout: Int?) {
        if (customLayout != null && customLayout != 0) {
            LayoutInflater.from(context).inflate(customLayout, leadingSecondaryContainer)

            leadingSecondaryCustomView = leadingSecondaryContainer.getChildAt(1)

            leadingSecondaryContainer.setVisible(true)
            middleContainer.setVisible(true)

            updateConstraints()
        }
    }

    fun setLeadingSecondaryTextAppearance(@StyleRes textAppearance: Int?) {
        if (textAppearance != null) {
            TextViewCompat.setTextAppearance(secondaryTextView, textAppearance)
        }
    }

    /**
     * Mirrors setLeadingPrimaryText; the middle block is hidden only when both leading containers
     * are hidden.
     */
    fun setLeadingSecondaryText(value: String?) {
        secondaryTextView.text = value
        secondaryTextView.setVisible(!value.isNullOrEmpty())
        leadingSecondaryContainer.setVisible(!value.isNullOrEmpty() || leadingSecondaryCustomView != null)

        val hasVisibleContainers =
            leadingPrimaryContainer.visibility == VISIBLE ||
                    leadingSecondaryContainer.visibility == VISIBLE

        middleContainer.setVisible(hasVisibleContainers)

        updateConstraints()
    }

    fun setLeadingSecondaryTextColor(@ColorInt color: Int) {
        if (color != 0) {
            secondaryTextView.setTextColor(color)
        }
    }

    fun setLeadingSecondaryTextColorList(colorStateList: ColorStateList?) {
        if (colorStateList != null) {
            secondaryTextView.setTextColor(colorStateList)
        }
    }

    fun setLeadingSecondaryContentDescription(value: String?) {
        secondaryTextView.contentDescription = value
    }

    /**
     * Unlike the middle and trailing text setters, this does not call updateConstraints; only the
     * leading container's visibility changes. The icon's visibility must already be set for the
     * container check to count it.
     */
    fun setLeadingText(value: String?) {
        leadingTextView.text = value
        leadingTextView.setVisible(!value.isNullOrEmpty())

        val hasVisibleContainer = !value.isNullOrEmpty() || leadingIconView.visibility == VISIBLE

        leadingContainer.setVisible(hasVisibleContainer)
    }

    fun setLeadingTextColor(@ColorInt color: Int) {
        if (color != 0) {
            leadingTextView.setTextColor(color)
        }
    }

    fun setLeadingTextContentDescription(value: String?) {
        leadingTextView.contentDescription = value
    }

    /**
     * Stores the mode, then splits horizontal weight between the middle and trailing blocks.
     * Example: DEFAULT gives 6.2 and 3.8, so the middle gets 62% of the shared width; FLEXIBLE
     * with ratio 7 gives 7 and 3. ratio is read only in FLEXIBLE mode, and a ratio above 10 makes
     * the trailing weight negative.
     */
    fun setHorizontalMode(listItemHorizontalMode: ScaleMode, ratio: Float) {
        componentAttributes.scaleMode = listItemHorizontalMode

        ConstraintSet().apply {
            clone(this@OttoListItemComponent)

            // Middle and trailing containers share a total of 10
            when (listItemHorizontalMode) {
                ScaleMode.DEFAULT -> {
                    setHorizontalWeight(R.id.list_item_leading_primary_secondary_container, 6.2f)
                    setHorizontalWeight(R.id.list_item_trailing_primary_secondary_container, 3.8f)
                }

                ScaleMode.AVERAGE -> {
                    setHorizontalWeight(R.id.list_item_leading_primary_secondary_container, 5f)
                    setHorizontalWeight(R.id.list_item_trailing_primary_secondary_container, 5f)
                }

                ScaleMode.FLEXIBLE -> {
                    setHorizontalWeight(R.id.list_item_leading_primary_secondary_container, ratio)
                    setHorizontalWeight(R.id.list_item_trailing_primary_secondary_container, 10 - ratio)
                }
            }
        }.also { it.applyTo(this@OttoListItemComponent) }
    }

    /**
     * Stores the mode, which setTrailingIconResource checks. STATIC uses the vertical spacing for
     * top and bottom padding and the static minimum height; INTERACTIVE pads all four sides with
     * the horizontal spacing, uses the interactive minimum height and applies the selectable
     * background.
     */
    fun setListItemType(listItemType: InteractionMode) {
        componentAttributes.interactionMode = listItemType

        val horizontalPx = resources.getDimensionPixelSize(R.dimen.spacing_size_4)
        val verticalPx = resources.getDimensionPixelSize(R.dimen.spacing_size_3)
        val interactiveMinSize = resources.getDimensionPixelSize(R.dimen.minimum_size)
        val staticMinSize = resources.getDimensionPixelSize(R.dimen.minimum_size_2)

        when (listItemType) {
            InteractionMode.STATIC -> {
                minHeight = staticMinSize

                setPadding(horizontalPx, verticalPx, horizontalPx, verticalPx)
            }

            InteractionMode.INTERACTIVE -> {
                minHeight = interactiveMinSize

                setPadding(horizontalPx, horizontalPx, horizontalPx, horizontalPx)

                setSelectableBackground()
            }
        }
    }

    fun setTrailingIconContentDescription(value: String?) {
        trailingIconView.contentDescription = value
    }

    /**
     * Does nothing unless the stored mode is INTERACTIVE and icon is nonzero, so a STATIC row
     * never shows the trailing icon and a 0 id does not hide an icon already shown.
     */
    fun setTrailingIconResource(@DrawableRes icon: Int) {
        if (componentAttributes.interactionMode == InteractionMode.INTERACTIVE) {
            if (icon != 0) {
                trailingIconView.setImageResource(icon)

                trailingIconView.setVisible(true)

                updateConstraints()
            }
        }
    }
}
