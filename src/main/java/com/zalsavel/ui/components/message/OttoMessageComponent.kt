/*
 * Shows a message banner with a leading icon, title, description, link button and a trailing
 * dismiss icon. Styled attributes are wrapped in an OttoMessageAttributes object kept for the
 * view's lifetime, and after inflation each value is pushed through the public setters. Choosing a
 * message level sets the background, the default leading icon and its tint, and records the level
 * in that object. Tapping the trailing icon, when enabled, hides the whole banner.
 */
package com.zalsavel.ui.components.message

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.ImageViewCompat
import app.resources.AttributeIds
import app.resources.LayoutIds
import app.resources.ResourceIds
import app.ui.ext.expandTouchTarget
import app.ui.ext.setUnderline
import app.ui.ext.setVisible
import ui.message.InteractionMode
import ui.message.MessageLevel
import ui.message.OttoMessageAttributes

class OttoMessageComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : ConstraintLayout(context, attrs, defStyle) {

    /**
     * Like the other child views, it is looked up on each access and exists only after inflation.
     */
    val leadingIcon: ImageView
        get() = findViewById(ResourceIds.leading_message_icon)

    val descriptionView: TextView
        get() = findViewById(ResourceIds.message_description)

    val linkButton: Button
        get() = findViewById(ResourceIds.message_link_button)

    val titleView: TextView
        get() = findViewById(ResourceIds.message_title)

    val trailingIcon: ImageView
        get() = findViewById(ResourceIds.trailing_message_icon)

    /**
     * Set in readAttributes before anything else runs; setMessageType and setMessageStyle write
     * back into it.
     */
    private lateinit var componentAttributes: OttoMessageAttributes

    /**
     * Reading must precede applyAttributes, which needs componentAttributes, and inflation must
     * too, because the setters look up child views.
     */
    init {
        readAttributes(attrs)
        inflateLayout(context)
        applyAttributes()
    }

    private fun inflateLayout(context: Context) {
        inflate(context, LayoutIds.ottoMessageComponent, this)
    }

    private fun readAttributes(attrs: AttributeSet?) {
        val typedArray: TypedArray = context.obtainStyledAttributes(attrs, AttributeIds.OttoMessageComponent)
        componentAttributes = OttoMessageAttributes(typedArray)
    }

    private fun applyAttributes() {
        // The level's default icon and tint are applied first, then overridden. A leadingIconResId
        // of 0 clears and hides the icon, while a tintColor of 0 keeps the level's tint.
        setMessageType(
            componentAttributes.interactionMode,
            componentAttributes.messageLevel
        )
        setLeadingIcon(componentAttributes.leadingIconResId)
        setIconTint(componentAttributes.tintColor)
        setTitle(componentAttributes.title)
        setDescription(componentAttributes.message)
        setTrailingIconEnabled(componentAttributes.dismissible)
        setLinkButton(componentAttributes.actionLabel)
        setLeadingIconDescription(componentAttributes.subtitle)
        setTrailingIconDescription(componentAttributes.footer)
        setTitleDescription(componentAttributes.link)
        setDescriptionContentDescription(componentAttributes.hint)
        setLinkButtonDescription(componentAttributes.iconDescription)
        setComponentDescription(componentAttributes.extraText)
    }

    fun setMessageType(messageType: InteractionMode, messageStyle: MessageLevel) {
        // Only records the mode; all visible changes come from setMessageStyle.
        componentAttributes.interactionMode = messageType
        setMessageStyle(messageStyle)
    }

    fun setMessageStyle(messageStyle: MessageLevel) {
        componentAttributes.messageLevel = messageStyle
        setBackgroundStyle(messageStyle.background)
        setLeadingIcon(messageStyle.defaultLeadingIcon)
        // The level's colour resource is resolved against the current theme into a colour int
        // before it is applied as the tint.
        setIconTintResource(
            ResourcesCompat.getColor(
                resources,
                messageStyle.iconColor,
                context.theme
            )
        )
    }

    private fun setBackgroundStyle(background: Int) {
        this.background = AppCompatResources.getDrawable(context, background)
    }

    private fun setIconTintResource(color: Int) {
        setIconTint(color)
    }

    fun setLeadingIconDescription(leadingIconDescription: String?) {
        leadingIcon.contentDescription = leadingIconDescription
    }

    fun setLeadingIcon(@DrawableRes icon: Int) {
        // Resource 0 clears the image, and the icon is visible only for a non-zero id.
        leadingIcon.setImageResource(icon)
        leadingIcon.setVisible(icon != 0)
    }

    fun setIconTint(@ColorInt color: Int) {
        // Zero means no tint, so the current tint list is kept; fully transparent black, which is
        // also 0, cannot be applied this way.
        if (color != 0) {
            ImageViewCompat.setImageTintList(leadingIcon, ColorStateList.valueOf(color))
        }
    }

    fun setTitle(title: String?) {
        titleView.text = title
        titleView.setVisible(!title.isNullOrEmpty())
    }

    fun setTitleDescription(titleDescription: String?) {
        titleView.contentDescription = titleDescription
    }

    fun setDescription(description: CharSequence?) {
        descriptionView.run {
            text = description
            setVisible(!description.isNullOrEmpty())
        }
    }

    fun setDescriptionContentDescription(descriptionDescription: String?) {
        descriptionView.contentDescription = descriptionDescription
    }

    /**
     * The action defaults to a no-op, and every call replaces the click listener, so calling this
     * with text alone drops any earlier action. Underline and touch-target expansion run even when
     * empty text hides the button.
     */
    fun setLinkButton(text: String?, action: (View) -> Unit = {}) {
        linkButton.run {
            this.text = text
            setVisible(!text.isNullOrEmpty())
            setUnderline()
            expandTouchTarget()
        }
        setLinkButtonAction(action)
    }

    fun setLinkButtonAction(action: (View) -> Unit) {
        linkButton.setOnClickListener { action(it) }
    }

    fun setLinkButtonDescription(linkDescription: String?) {
        linkButton.contentDescription = linkDescription
    }

    fun setTrailingIconEnabled(value: Boolean) {
        trailingIcon.setVisible(value)
        // Passing false hides the icon but leaves any earlier listener in place; when clicked, the
        // listener hides this whole component, not just the icon.
        if (value) {
            trailingIcon.setOnClickListener { this@OttoMessageComponent.setVisible(false) }
        }
    }

    fun setTrailingIconDescription(trailingIconDescription: String?) {
        trailingIcon.contentDescription = trailingIconDescription
    }

    fun setComponentDescription(description: String?) {
        contentDescription = description
    }

}
