/*
 * Shows a modal bottom sheet where the user picks an accessibility mode (high contrast, or speech
 * when offered) or cancels, and reports the outcome to a listener. create stores whether speech is
 * among the options in the arguments, and onViewCreated reads that flag to either wire or hide the
 * spoken content button. Every path ends in dismissAllowingStateLoss. The optionSelected flag
 * keeps the hidden-sheet callback from also reporting a dismissal after a choice was made.
 * Callbacks go through a nullable listener, so setListener has to be called before a tap for
 * anything to be reported.
 */
package com.torlatro.sdk.feature.tipping.ui

import android.os.Bundle
import android.view.View
import android.widget.Button
import app.modal.DialogStyle
import app.modal.ModalDialogFragment
import app.ui.ext.setVisible
import card.reader.AccessibilityMode
import com.google.android.material.bottomsheet.BottomSheetBehavior
import tipping.R

internal class AccessibilityBottomSheet : ModalDialogFragment() {

    /**
     * Set by either option button before it dismisses the sheet, so that the STATE_HIDDEN callback
     * can tell a choice apart from a swipe-away.
     */
    private var optionSelected = false

    private lateinit var highContrastButton: View
    private lateinit var spokenContentButton: View
    private lateinit var cancelButton: Button
    /**
     * Cleared after a cancel or after the sheet is hidden, so that no further callbacks reach it
     * once the sheet is gone.
     */
    private var listener: AccessibilityListener? = null

    override val dialogStyle: DialogStyle
        get() = DialogStyle.MODAL_BOTTOM_SHEET

    fun setListener(listener: AccessibilityListener?) {
        this.listener = listener
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        applyExpandedState(false)
        inflateContent(R.layout.accessibility_bottom_sheet)

        highContrastButton = view.findViewById(R.id.high_contrast_button)
        spokenContentButton = view.findViewById(R.id.spoken_content_button)
        cancelButton = view.findViewById(R.id.cancel_button)

        highContrastButton.setOnClickListener {
            listener?.onOptionSelected(AccessibilityMode.HighContrast)
            optionSelected = true
            dismissAllowingStateLoss()
        }

        // Missing arguments and a false flag both take the else branch, which hides the speech
        // option.
        if (arguments?.getBoolean(EXTRA_IS_TALKBACK_AVAILABLE) == true) {
            spokenContentButton.setOnClickListener {
                listener?.onOptionSelected(card.reader.AccessibilityMode.Speech)
                optionSelected = true
                dismissAllowingStateLoss()
            }
        } else {
            spokenContentButton.visibility = View.GONE
            addLayoutListener(view, view.findViewById<View>(R.id.bottom_sheet_content))
        }

        cancelButton.setOnClickListener {
            // Cancel reports the dismissal first and then drops the listener. A later STATE_HIDDEN
            // callback then finds a null listener and reports nothing more.
            listener?.onDismiss()
            listener = null
            dismissAllowingStateLoss()
        }

        addCallback(
            object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onSlide(bottomSheet: View, slideOffset: Float) {}

                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    // A hidden sheet counts as a dismissal unless an option was already chosen.
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                        // After an option button was tapped, optionSelected is true, so the choice
                        // is not followed by an onDismiss.
                        if (!optionSelected) {
                            listener?.onDismiss()
                        }
                        listener = null
                        dismissAllowingStateLoss()
                    }
                }
            }
        )

        toolbar?.setVisible(false)
    }

    internal interface AccessibilityListener {
        fun onOptionSelected(mode: AccessibilityMode)
        fun onDismiss()
    }

    internal companion object {
        private const val EXTRA_IS_TALKBACK_AVAILABLE = "is_talkback_available"
        val TAG = "AccessibilityBottomSheet"

        /**
         * Only the presence of Speech is encoded, and the high contrast button is shown in every
         * case. For example, options [HighContrast] store false, and the spoken content button is
         * then gone.
         */
        fun create(options: List<AccessibilityMode>): AccessibilityBottomSheet {
            return AccessibilityBottomSheet().apply {
                arguments = Bundle().apply {
                    putBoolean(
                        EXTRA_IS_TALKBACK_AVAILABLE,
                        options.contains(AccessibilityMode.Speech)
                    )
                }
            }
        }
    }
}
