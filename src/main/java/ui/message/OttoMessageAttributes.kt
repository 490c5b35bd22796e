/*
 * Reads a message component's styled attributes from a TypedArray once, at construction, into
 * properties, and then recycles the array. Level and interaction mode are decoded through their
 * enums' fromValue. The level's default icon is the fallback for the leading icon, so the level
 * must be read before the icon.
 */
package ui.message

import android.content.res.TypedArray
import app.resources.AttributeIds

class OttoMessageAttributes(private val attrsTypedArray: TypedArray) {

    /**
     * Callers can reassign this after construction, but doing so does not change leadingIconResId.
     */
    var messageLevel: MessageLevel = MessageLevel.DEFAULT

    var interactionMode: InteractionMode = InteractionMode.STATIC
    var leadingIconResId: Int = 0
        private set

    private var backgroundResId: Int = 0
    private var backgroundColor: Int = 0

    var tintColor: Int = 0
        private set

    var dismissible: Boolean = false
        private set
    var title: String? = null
        private set
    var message: String? = null
        private set
    var actionLabel: String? = null
        private set
    var subtitle: String? = null
        private set
    var footer: String? = null
        private set
    var link: String? = null
        private set
    var hint: String? = null
        private set

    var iconDescription: String? = null
        private set
    var extraText: String? = null
        private set

    init {
        try {
            // DEFAULT's value 0 is passed as the default, so a missing attribute keeps DEFAULT,
            // and an unknown number also maps to DEFAULT.
            messageLevel = MessageLevel.fromValue(
                attrsTypedArray.getInt(
                    AttributeIds.OttoMessageType,
                    messageLevel.value
                )
            )

            interactionMode = InteractionMode.fromValue(
                attrsTypedArray.getInt(
                    AttributeIds.OttoInteractionMode,
                    interactionMode.value
                )
            )

            // If no icon attribute is set, the level's default icon is used; for example, type 4
            // with no icon gives the error icon.
            leadingIconResId = attrsTypedArray.getResourceId(
                AttributeIds.OttoMessageIcon,
                messageLevel.defaultLeadingIcon
            )

            // Missing colors and backgrounds read as 0.
            tintColor = attrsTypedArray.getColor(
                AttributeIds.OttoTintColor,
                0
            )

            backgroundResId = attrsTypedArray.getResourceId(
                AttributeIds.OttoMessageBackground,
                0
            )

            backgroundColor = attrsTypedArray.getColor(
                AttributeIds.OttoMessageBackgroundColor,
                0
            )

            dismissible = attrsTypedArray.getBoolean(
                AttributeIds.OttoMessageIsDismissible,
                false
            )

            // getString returns null for an absent attribute, so each text property stays null
            // unless it is set.
            title = attrsTypedArray.getString(
                AttributeIds.OttoMessageTitle
            )

            message = attrsTypedArray.getString(
                AttributeIds.OttoMessageBody
            )

            actionLabel = attrsTypedArray.getString(
                AttributeIds.OttoCallToActionText
            )

            subtitle = attrsTypedArray.getString(
                AttributeIds.OttoMessageSubtitle
            )

            footer = attrsTypedArray.getString(
                AttributeIds.OttoMessageFooter
            )

            link = attrsTypedArray.getString(
                AttributeIds.OttoMessageLink
            )

            hint = attrsTypedArray.getString(
                AttributeIds.OttoMessageHint
            )
            iconDescription = attrsTypedArray.getString(
                AttributeIds.OttoIconDescription
            )
            extraText = attrsTypedArray.getString(
                AttributeIds.OttoMessageExtra
            )
        } finally {
            // Runs even when a read throws, so the array is recycled in every case; after this,
            // only the copied properties hold the data.
            attrsTypedArray.recycle()
        }
    }

    /**
     * Equality and hashCode compare the values read from the wrapped TypedArray, not its reference.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OttoMessageAttributes) return false

        if (attributeValues() != other.attributeValues()) return false

        return true
    }

    override fun hashCode(): Int {
        return attributeValues().hashCode()
    }

    /**
     * Lists all sixteen read values, including the private background ones; a new attribute must
     * be added here to count toward equality and hashing.
     */
    private fun attributeValues(): List<Any?> = listOf(
        messageLevel, interactionMode, leadingIconResId, backgroundResId, backgroundColor, tintColor,
        dismissible, title, message, actionLabel, subtitle, footer, link, hint, iconDescription, extraText
    )

    /**
     * Prints only the wrapped array, not the values read from it.
     */
    override fun toString(): String {
        return "OttoMessageComponentAttr(attrsTypedArray=$attrsTypedArray)"
    }
}
