/*
 * Shows a header whose title, description and controls are filled from a ViewResources object and
 * a State. Callers build it with create(), which stores the resources, then bind a Listener tied
 * to a lifecycle. Each render(State) call runs one content updater, then sets which of the switch,
 * button and progress bar is shown. When an accessibility service is on, it also sets how the
 * header is announced and clicked. User switch changes and button clicks go to the bound listener,
 * and viewResources must be set before any render, since it is lateinit.
 */
package com.torlatro.sdk.feature.qrc.ui.activation

import android.content.Context
import android.text.Spanned
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.lifecycle.LifecycleOwner
import accessibility.Accessibility
import accessibility.AccessibilityUtils
import app.ui.ext.isAccessibilityServiceEnabled
import com.zalsavel.ui.components.selectcontrol.SelectControlComponent
import com.zalsavel.ui.components.selectcontrol.SwitchComponent
import com.torlatro.sdk.feature.qrc.ui.observer.LifecycleObserverExtKt
import qrcresources.ColorIds
import qrcresources.InfoLayoutIds
import qrcresources.InfoViewIds
import qrc.activation.ActivationMode
import qrc.activation.GattClient
import telvavo.ActivationResult

/**
 * A reusable view that displays a header with title, description, action button. Supports
 * toggle state and status text.
 *
 */
class ActivationBottomSheetHeaderView
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    companion object {
        /**
         * Of the code shown, this is the only path that sets viewResources, so a header built any
         * other way fails on its first render.
         */
        fun create(context: Context, viewResources: ViewResources): ActivationBottomSheetHeaderView {
            val view = ActivationBottomSheetHeaderView(context)
            view.applyViewResources(viewResources)
            return view
        }
    }

    private lateinit var viewResources: ViewResources
    private var listener: Listener? = null
    // Read once at construction, and declared above init so it is ready there. It picks the
    // inflated layout and, in updateMessage, whether the title is hidden.
    private val accessibilityMode = GattClient.getActivationMode(context)
    // Kept as a field so that updateToggleState can remove and re-add this exact instance around a
    // write that must not be reported.
    private val switchListener: SelectControlComponent.OnCheckedChangeListener =
        object : SelectControlComponent.OnCheckedChangeListener {
            override fun onCheckedChanged(view: View, checked: Boolean) {
                listener?.onCheckedChanged(checked)
            }
        }
    private val titleText: TextView
    private val descriptionText: TextView
    private val actionButton: Button
    private val progressBar: ProgressBar
    private val switchComponent: SwitchComponent

    // Both layouts are expected to contain all five ids looked up below. The switch starts hidden
    // and appears only once a Toggle state is rendered.
    init {
        val layoutId = when (accessibilityMode) {
            ActivationMode.Default -> InfoLayoutIds.headerDefault
            ActivationMode.Accessibility -> InfoLayoutIds.headerAccessibility
        }
        View.inflate(context, layoutId, this)
        titleText = findViewById<TextView>(InfoViewIds.title)
        descriptionText = findViewById<TextView>(InfoViewIds.description)
        actionButton = findViewById<Button>(InfoViewIds.actionButton)
        progressBar = findViewById<ProgressBar>(InfoViewIds.progressBar)
        switchComponent = findViewById<SwitchComponent>(InfoViewIds.switchComponent)
        actionButton.setOnClickListener { notifyActionClicked() }
        switchComponent.addOnCheckedChangeListener(switchListener)
        switchComponent.visibility = View.GONE
    }

    // Accessibility services are told the header is a Button, whatever state is rendered.
    override fun getAccessibilityClassName(): CharSequence {
        return "android.widget.Button"
    }

    // onCheckedChanged fires for user changes of the switch, including the whole-header click set
    // up for Toggle in updateClickableRole. onActionClick fires for the action button, which is
    // visible only in the Error state.
    interface Listener {
        fun onCheckedChanged(checked: Boolean)

        fun onActionClick()
    }

    /**
     * Interface for customizing the resources used by this view.
     */
    interface ViewResources {
        @StringRes
        fun getTitle(): Int

        @StringRes
        fun getDefaultText(): Int

        @StringRes
        fun getSecondaryText(): Int

        @StringRes
        fun getButtonText(): Int

        @StringRes
        fun getOffTitle(): Int

        @StringRes
        fun getOffDescription(): Int

        @StringRes
        fun getOnTitle(): Int

        @StringRes
        fun getOnDescription(): Int

        @StringRes
        fun getProgressDescription(): Int

        @StringRes
        fun getHeaderTitle(): Int

        @StringRes
        fun getDefaultMessage(): Int

        @StringRes
        fun getSuccessMessage(): Int

        /**
         * Returning null means updateMessage appends no link text after the default text.
         */
        @StringRes
        fun getOptionalLinkText(): Int?
    }

    // Status carries a code where 0, 1 and 2 pick a text and any other value falls back to the
    // default text. Toggle carries the switch value. Error with a null result shows the default
    // text and optional link, and a non-null result shows a message.
    sealed class State {
        class Status(val status: Int) : State()
        class Toggle(val isChecked: Boolean) : State()
        class Error(val error: ActivationResult?) : State()
    }

    /**
     * Notifies the listener that the action button has been clicked.
     */
    private fun notifyActionClicked() {
        listener?.onActionClick()
    }

    private fun applyViewResources(viewResources: ViewResources) {
        this.viewResources = viewResources
    }

    /**
     * Only update content, do not notify. Do not call in listener!
     */
    private fun updateToggleState(isChecked: Boolean) {
        // Only writes to the switch when its value differs, so an equal state leaves it untouched.
        // The listener is detached meanwhile, so the write is not reported as the user's change.
        if (switchComponent.isChecked != isChecked) {
            switchComponent.removeOnCheckedChangeListener(switchListener)
            switchComponent.isChecked = isChecked
            switchComponent.addOnCheckedChangeListener(switchListener)
        }
        // Title and description both follow the requested value, not the switch, so they match
        // even when the switch was already equal.
        val titleText = resources.getString(
            if (isChecked) {
                viewResources.getOnTitle()
            } else {
                viewResources.getOffTitle()
            }
        )
        val descriptionText = resources.getString(
            if (isChecked) {
                viewResources.getOnDescription()
            } else {
                viewResources.getOffDescription()
            }
        )
        val greyColor =
            ContextCompat.getColor(context, ColorIds.grey)
        this.titleText.visibility = View.VISIBLE
        this.titleText.text = titleText
        this.descriptionText.text = descriptionText
        this.descriptionText.setTextColor(greyColor)
        // Read as one phrase, for example "Title. On title. On description.", when Toggle makes
        // the whole header a single accessibility node.
        contentDescription = StringBuilder()
            .append(resources.getString(viewResources.getTitle()))
            .append(". ")
            .append(titleText)
            .append(". ")
            .append(descriptionText)
            .toString()
    }

    // Example: status 1 shows the progress description under the header title, and status 7 shows
    // the default text, the same as status 0.
    private fun updateStatusText(status: Int) {
        val headerText = resources.getString(viewResources.getHeaderTitle())
        val text = resources.getString(
            when (status) {
                0 -> viewResources.getDefaultText()
                1 -> viewResources.getProgressDescription()
                2 -> viewResources.getSecondaryText()
                else -> viewResources.getDefaultText()
            }
        )
        val greyColor = ContextCompat.getColor(context, ColorIds.grey)
        this.titleText.visibility = View.VISIBLE
        this.titleText.text = headerText
        this.descriptionText.text = text
        this.descriptionText.setTextColor(greyColor)
        // The spoken description pairs the header with the status text that is displayed.
        contentDescription = StringBuilder()
            .append(headerText)
            .append(". ")
            .append(text)
            .toString()
    }

    // A non-null result shows the success message for ActivationResult.Success and the default
    // message for any other result. A null result shows the default text, followed by the optional
    // link text when one exists.
    private fun updateMessage(error: ActivationResult?) {
        val titleText = resources.getString(viewResources.getTitle())
        val descriptionText = SpannableStringBuilder()
        if (error != null) {
            val message = when (error) {
                is ActivationResult.Success -> viewResources.getSuccessMessage()
                else -> viewResources.getDefaultMessage()
            }
            descriptionText.append(context.getString(message))
        } else {
            descriptionText.append(context.getString(viewResources.getDefaultText()))
            val optionalLink = viewResources.getOptionalLinkText()
            if (optionalLink != null) {
                descriptionText.append(" ")
                // The link is coloured and underlined only when no accessibility service is on and
                // the font scale is not large. Otherwise it is appended as plain text.
                if (!context.isAccessibilityServiceEnabled() &&
                    !Accessibility.isLargeFontScale(context)
                ) {
                    val underlineColor = ContextCompat.getColor(context, ColorIds.link)
                    val colorSpan = ForegroundColorSpan(underlineColor)
                    // Both starts are taken before the link is appended, so both spans cover
                    // exactly the link. Example: default text "abc" plus a space gives 4, and a
                    // two-letter link gives spans 4..6.
                    val start = descriptionText.length
                    val underlineSpan = UnderlineSpan()
                    val underlineStart = descriptionText.length
                    descriptionText.append(context.getString(optionalLink))
                    descriptionText.setSpan(
                        underlineSpan,
                        underlineStart,
                        descriptionText.length,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                    descriptionText.setSpan(
                        colorSpan,
                        start,
                        descriptionText.length,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                } else {
                    descriptionText.append(context.getString(optionalLink))
                }
            }
        }
        // A non-null result selects the error colour and a null one selects grey, for the whole
        // description. The link span keeps its own colour.
        val textColorId = if (error != null) ColorIds.error else ColorIds.grey
        val textColor = ContextCompat.getColor(context, textColorId)
        // The title is hidden only in the accessibility layout. The Status and Toggle updaters set
        // it visible again.
        if (accessibilityMode === ActivationMode.Accessibility) {
            this.titleText.visibility = View.GONE
        }
        this.titleText.setText(titleText)
        this.descriptionText.setText(descriptionText)
        this.descriptionText.setTextColor(textColor)
        // The button text is set only here, which matches the button being shown only for Error.
        actionButton.setText(viewResources.getButtonText())
    }

    // Sets the container and every direct child separately, which decides whether the header is
    // read as one node or child by child.
    private fun setChildrenAccessibility(accessibility: Int, childrenAccessibility: Int) {
        importantForAccessibility = accessibility
        for (child in children) {
            child.importantForAccessibility = childrenAccessibility
        }
    }

    /**
     * Binds a listener to the view.
     *
     */
    fun bindListener(lifecycleOwner: LifecycleOwner, listener: Listener) {
        // The destroy hook clears the listener only if it is still this one, so a later bind from
        // another owner is not undone.
        LifecycleObserverExtKt.onDestroyed(lifecycleOwner.lifecycle) {
            if (this@ActivationBottomSheetHeaderView.listener === listener) {
                this@ActivationBottomSheetHeaderView.listener = null
            }
        }
        this@ActivationBottomSheetHeaderView.listener = listener
    }

    // Content is written first, then visibility, then the accessibility role, which relies on the
    // contentDescription the updaters just set.
    fun render(result: State) {
        when (result) {
            is State.Status -> updateStatusText(result.status)
            is State.Error -> updateMessage(result.error)
            is State.Toggle -> updateToggleState(result.isChecked)
        }
        updateVisibility(result)
        updateClickableRole(result)
    }

    // Exactly one control shows per state. Error shows the enabled button, Status shows the
    // progress bar, and Toggle shows the switch.
    private fun updateVisibility(result: State) {
        val isToggle = result is State.Toggle
        switchComponent.visibility = if (isToggle) View.VISIBLE else View.GONE
        val isError = result is State.Error
        actionButton.visibility = if (isError) View.VISIBLE else View.GONE
        actionButton.isEnabled = isError
        val isStatus = result is State.Status
        progressBar.visibility = if (isStatus) View.VISIBLE else View.GONE
        if (isToggle) {
            switchComponent.visibility = View.VISIBLE
            actionButton.visibility = View.GONE
            progressBar.visibility = View.GONE
        }
    }

    // Without an accessibility service the method returns at once, so roles set by an earlier
    // render stay in place.
    private fun updateClickableRole(result: State) {
        if (!context.isAccessibilityServiceEnabled()) {
            return
        }
        when (result) {
            is State.Error -> {
                // In Error, the container is skipped and each child is reachable, so the action
                // button can be focused on its own.
                AccessibilityUtils.configureAccessibility(this) {
                    it.setLabel(TextView::class.java.name)
                    it.setFlag(false)
                }
                setOnClickListener(null)
                setChildrenAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO,
                    View.IMPORTANT_FOR_ACCESSIBILITY_YES
                )
            }
            is State.Status -> {
                // In Status, the container is read as one node through its contentDescription, and
                // its children are hidden.
                AccessibilityUtils.configureAccessibility(this) {
                    it.setLabel(TextView::class.java.name)
                    it.setFlag(false)
                }
                setOnClickListener(null)
                setChildrenAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_YES,
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                )
            }
            is State.Toggle -> {
                AccessibilityUtils.configureAccessibility(this) {
                    it.setLabel(TextView::class.java.name)
                    it.setFlag(true)
                }
                // A click on the whole header flips the switch, which reaches
                // listener.onCheckedChanged through switchListener.
                setOnClickListener { switchComponent.isChecked = !switchComponent.isChecked }
                setChildrenAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_YES,
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                )
            }
        }
    }
}
