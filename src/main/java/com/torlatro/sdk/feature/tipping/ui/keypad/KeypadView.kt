package com.torlatro.sdk.feature.tipping.ui.keypad

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.GridLayout
import keypad.KeypadDigit
import keypad.KeypadKey

/**
 * An amount keypad of three columns: digits 1 to 9, then the extra key, 0 and the action key.
 * Each press is handed to the input listener as a [KeypadDigit].
 */
class KeypadView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : GridLayout(context, attrs) {

    enum class ExtraKey { NONE, DOUBLE_ZERO }

    enum class ActionKey { NONE, BACK }

    private var listener: ((KeypadDigit) -> Unit)? = null
    private val extraButton: Button
    private val actionButton: Button

    init {
        columnCount = 3
        (1..9).forEach { digit -> addKey(digit.toString()) { KeypadDigit(KeypadKey.RAW, digit) } }
        extraButton = addKey("") { KeypadDigit(KeypadKey.DOUBLE_ZERO) }
        addKey("0") { KeypadDigit(KeypadKey.RAW, 0) }
        actionButton = addKey("") { KeypadDigit(KeypadKey.BACK) }
        setExtraKey(ExtraKey.NONE)
        setActionKey(ActionKey.NONE)
    }

    private fun addKey(label: String, input: () -> KeypadDigit): Button = Button(context).also { button ->
        button.text = label
        button.setOnClickListener { listener?.invoke(input()) }
        addView(button, LayoutParams(spec(UNDEFINED, 1f), spec(UNDEFINED, 1f)).apply { width = 0 })
    }

    /** A key set to NONE shows no label and cannot be pressed. */
    fun setExtraKey(key: ExtraKey) {
        extraButton.text = if (key == ExtraKey.DOUBLE_ZERO) "00" else ""
        extraButton.isEnabled = key != ExtraKey.NONE
    }

    fun setActionKey(key: ActionKey) {
        actionButton.text = if (key == ActionKey.BACK) "\u232B" else ""
        actionButton.isEnabled = key != ActionKey.NONE
    }

    fun setOnInputListener(listener: (KeypadDigit) -> Unit) {
        this.listener = listener
    }
}
