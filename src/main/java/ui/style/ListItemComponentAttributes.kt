/*
 * Reads a list item's styled attributes from an Android TypedArray once, in the constructor,
 * stores them in fields, then recycles the array. Integer codes become enums through each enum's
 * fromValue, so an unknown code falls back to that enum's default. Missing strings read as null,
 * and missing colors and resource ids read as 0. Equality and hashing compare the stored values in
 * a fixed order, so nothing needs the array after construction.
 */
package ui.style

import android.content.res.TypedArray
import app.resources.AttributeIds

/**
 * The array is recycled at the end of init; after that, only toString reads this property.
 */
class ListItemComponentAttributes(private val attrsTypedArray: TypedArray) {

    /**
     * The three var enum fields have initial values, but init always assigns them again from the
     * array.
     */
    var interactionMode: InteractionMode = InteractionMode.STATIC
    /**
     * Each val without an initializer is assigned exactly once inside the try block in init.
     */
    val highlighted: Boolean
    var scaleMode: ScaleMode = ScaleMode.DEFAULT
    val size: Size
    var alignment: Alignment = Alignment.TOP
    val scale: Float
    val iconResId: Int
    val backgroundColor: Int
    val title: String?
    val accentColor: Int
    val subtitle: String?
    val tintColor: Int
    val backgroundResId: Int
    val iconTintResId: Int
    val label: String?
    val dividerColor: Int
    val dividerResId: Int
    val rippleResId: Int
    val hint: String?
    val hintColor: Int
    val hintResId: Int
    val selectorResId: Int
    val badgeText: String?
    val badgeColor: Int
    val badgeResId: Int
    val endIconResId: Int
    val cornerResId: Int
    val cornerColor: Int
    val caption: String?
    val secondaryText: String?
    val description: String?
    val summary: String?
    val footer: String?
    val prefix: String?
    val suffix: String?
    val note: String?

    init {
        // The finally block recycles the array even when a read throws, for example on a value of
        // the wrong type; the exception still propagates, so no instance is created.
        try {
            // An absent attribute yields STATIC.value (1); an unrecognized stored code such as 5
            // also maps to STATIC through fromValue.
            interactionMode = attrsTypedArray.getInt(
                AttributeIds.ODG_List_item_interactionMode,
                InteractionMode.STATIC.value
            ).let(InteractionMode::fromValue)
            highlighted = attrsTypedArray.getBoolean(AttributeIds.ODG_List_item_highlighted, false)
            scaleMode =
                attrsTypedArray.getInt(AttributeIds.ODG_List_item_scaleMode, ScaleMode.DEFAULT.value)
                    .let(ScaleMode::fromValue)
            // An absent attribute yields MEDIUM.value (1), and unknown codes also become MEDIUM.
            size = attrsTypedArray.getInt(AttributeIds.ODG_List_item_size, Size.MEDIUM.value)
                .let(Size::fromValue)
            alignment =
                attrsTypedArray.getInt(AttributeIds.ODG_List_item_alignment, Alignment.TOP.value)
                    .let(Alignment::fromValue)
            // An unset scale reads as 0f.
            scale = attrsTypedArray.getFloat(AttributeIds.ODG_List_item_scale, 0f)
            // A resource id of 0 means no resource was given.
            iconResId = attrsTypedArray.getResourceId(AttributeIds.ODG_List_item_icon, 0)
            // An unset color reads as 0, which as ARGB is fully transparent.
            backgroundColor = attrsTypedArray.getColor(AttributeIds.ODG_List_item_backgroundColor, 0)
            // getString returns null when the attribute is not set.
            title = attrsTypedArray.getString(AttributeIds.ODG_List_item_title)
            accentColor = attrsTypedArray.getColor(AttributeIds.ODG_List_item_accentColor, 0)
            subtitle = attrsTypedArray.getString(AttributeIds.ODG_List_item_subtitle)
            tintColor = attrsTypedArray.getColor(AttributeIds.ODG_List_item_tintColor, 0)
            backgroundResId = attrsTypedArray.getResourceId(AttributeIds.ODG_List_item_background, 0)
            iconTintResId = attrsTypedArray.getResourceId(AttributeIds.ODG_List_item_iconTint, 0)
            label = attrsTypedArray.getString(AttributeIds.ODG_List_item_label)
            dividerColor = attrsTypedArray.getColor(AttributeIds.ODG_List_item_dividerColor, 0)
            dividerResId = attrsTypedArray.getResourceId(AttributeIds.ODG_List_item_divider, 0)
            rippleResId = attrsTypedArray.getResourceId(AttributeIds.ODG_List_item_ripple, 0)
            hint = attrsTypedArray.getString(AttributeIds.ODG_List_item_hint)
            hintColor = attrsTypedArray.getColor(AttributeIds.ODG_List_item_hintColor, 0)
            hintResId = attrsTypedArray.getResourceId(AttributeIds.ODG_List_item_hintTextAppearance, 0)
            selectorResId = attrsTypedArray.getResourceId(AttributeIds.ODG_List_item_selector, 0)
            badgeText = attrsTypedArray.getString(AttributeIds.ODG_List_item_badgeText)
            badgeColor = attrsTypedArray.getColor(AttributeIds.ODG_List_item_badgeColor, 0)
            badgeResId = attrsTypedArray.getResourceId(AttributeIds.ODG_List_item_badgeTextAppearance, 0)
            endIconResId = attrsTypedArray.getResourceId(AttributeIds.ODG_List_item_endIcon, 0)
            cornerResId = attrsTypedArray.getResourceId(AttributeIds.ODG_List_item_corner, 0)
            cornerColor = attrsTypedArray.getColor(AttributeIds.ODG_List_item_cornerColor, 0)
            caption = attrsTypedArray.getString(AttributeIds.ODG_List_item_caption)
            secondaryText = attrsTypedArray.getString(AttributeIds.ODG_List_item_secondaryText)
            description = attrsTypedArray.getString(AttributeIds.ODG_List_item_description)
            summary = attrsTypedArray.getString(AttributeIds.ODG_List_item_summary)
            footer = attrsTypedArray.getString(AttributeIds.ODG_List_item_footer)
            prefix = attrsTypedArray.getString(AttributeIds.ODG_List_item_prefix)
            suffix = attrsTypedArray.getString(AttributeIds.ODG_List_item_suffix)
            note = attrsTypedArray.getString(AttributeIds.ODG_List_item_note)
        } finally {
            // Once recycled, the array must not be read again, so every field has to be read above
            // this point.
            attrsTypedArray.recycle()
        }
    }

    /**
     * Equality and hash depend on the values read from the TypedArray, not on its reference.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ListItemComponentAttributes) return false

        // The lists are compared element by element, so two instances built from different arrays
        // with the same values are equal.
        if (attributeValues() != other.attributeValues()) return false

        return true
    }

    override fun hashCode(): Int {
        // List hashCode combines element hashes in order, so it stays consistent with equals.
        return attributeValues().hashCode()
    }

    /**
     * Every field read in init must appear here; any field left out would be ignored by both
     * equals and hashCode.
     */
    private fun attributeValues(): List<Any?> = listOf(
        interactionMode, highlighted, scaleMode, size, alignment, scale, iconResId, backgroundColor,
        title, accentColor, subtitle, tintColor, backgroundResId, iconTintResId, label, dividerColor,
        dividerResId, rippleResId, hint, hintColor, hintResId, selectorResId, badgeText, badgeColor,
        badgeResId, endIconResId, cornerResId, cornerColor, caption, secondaryText, description,
        summary, footer, prefix, suffix, note
    )

    override fun toString(): String {
        // Only the array reference is printed, not the values read from it.
        return "OttoListItemComponentAttributes(attrsTypedArray=$attrsTypedArray)"
    }
}
