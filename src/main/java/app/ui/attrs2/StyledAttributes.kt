/*
 * Reads a fixed set of styled attributes from a TypedArray once, in the constructor, and keeps
 * them as plain fields. The array is recycled whether reading succeeds or fails, so neither the
 * caller nor this class may read it after construction. Equality and hashing compare the read
 * values, so two instances built from equal attributes are equal.
 */
package app.ui.attrs2

import android.content.res.TypedArray
import app.resources.AttributeIds

class StyledAttributes(
    attrsTypedArray: TypedArray
) {
    /**
     * Kept only for the recycle in the catch block and for toString.
     */
    private val typedArray = attrsTypedArray

    /**
     * alignment and interactionMode are var and part of hashCode, so changing them while an
     * instance sits in a hash-based collection makes it unfindable there.
     */
    var alignment = Alignment.START //0x0 start
    var interactionMode = InteractionMode.STATIC //0x0 static

    val leadingResId: Int //0 no resource
    val trailingResId: Int //0 no resource
    val primaryLabel: String?
    val secondaryLabel: String?
    val tertiaryLabel: String?
    val quaternaryLabel: String?
    val hintLabel: String?
    val subHintLabel: String?

    val primaryColor: Int //0 transparent
    val secondaryColor: Int //0 transparent
    val tertiaryColor: Int //0 transparent

    val headerText: String?
    val footerText: String?

    val detailText: String?
    val accentText: String?
    val captionText: String?

    val iconText: String?
    val badgeText: String?
    val valueText: String?

    init {
        try {
            // The current value is passed as the default, so a missing attribute keeps START; an
            // unknown integer such as 5 also falls back to START through fromValue, while 1 gives
            // END.
            alignment = Alignment.fromValue(
                attrsTypedArray.getInt(
                    AttributeIds.alignment,
                    alignment.value
                )
            )
            interactionMode = InteractionMode.fromValue(
                attrsTypedArray.getInt(
                    AttributeIds.interactionMode,
                    interactionMode.value
                )
            )

            // getResourceId and getColor fall back to 0 when the attribute is absent, and
            // getString returns null.
            leadingResId = attrsTypedArray.getResourceId(AttributeIds.leadingResId, 0)
            trailingResId = attrsTypedArray.getResourceId(AttributeIds.trailingResId, 0)

            primaryLabel = attrsTypedArray.getString(AttributeIds.primaryLabel)
            secondaryLabel = attrsTypedArray.getString(AttributeIds.secondaryLabel)
            tertiaryLabel = attrsTypedArray.getString(AttributeIds.tertiaryLabel)
            quaternaryLabel = attrsTypedArray.getString(AttributeIds.quaternaryLabel)
            hintLabel = attrsTypedArray.getString(AttributeIds.hintLabel)
            subHintLabel = attrsTypedArray.getString(AttributeIds.subHintLabel)

            primaryColor = attrsTypedArray.getColor(AttributeIds.primaryColor, 0)
            secondaryColor = attrsTypedArray.getColor(AttributeIds.secondaryColor, 0)
            tertiaryColor = attrsTypedArray.getColor(AttributeIds.tertiaryColor, 0)

            headerText = attrsTypedArray.getString(AttributeIds.headerText)
            footerText = attrsTypedArray.getString(AttributeIds.footerText)

            detailText = attrsTypedArray.getString(AttributeIds.detailText)
            accentText = attrsTypedArray.getString(AttributeIds.accentText)
            captionText = attrsTypedArray.getString(AttributeIds.captionText)

            iconText = attrsTypedArray.getString(AttributeIds.iconText)
            badgeText = attrsTypedArray.getString(AttributeIds.badgeText)
            valueText = attrsTypedArray.getString(AttributeIds.valueText)
        } catch (e: Throwable) {
            // Recycling before rethrowing releases the array even on failure, and since this
            // branch always throws, the vals stay definitely assigned.
            typedArray.recycle()
            throw e
        }
        // Recycled only after every read, because a recycled TypedArray must not be read.
        attrsTypedArray.recycle()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StyledAttributes) return false

        // Equality and hash rest on the values read from the TypedArray, not on its reference.
        if (attributeValues() != other.attributeValues()) return false

        return true
    }

    override fun hashCode(): Int {
        return attributeValues().hashCode()
    }

    /**
     * List equality is positional, so any new attribute field must be added here or equals and
     * hashCode will ignore it.
     */
    private fun attributeValues(): List<Any?> = listOf(
        alignment, interactionMode, leadingResId, trailingResId,
        primaryLabel, secondaryLabel, tertiaryLabel, quaternaryLabel, hintLabel, subHintLabel,
        primaryColor, secondaryColor, tertiaryColor, headerText, footerText,
        detailText, accentText, captionText, iconText, badgeText, valueText
    )

    /**
     * Prints only the recycled array's reference, not the read values.
     */
    override fun toString(): String {
        return "OttoTotalAmountAttributes(attrsTypedArray=$typedArray)"
    }
}
