/*
 * Shows the hidden-password end icon whenever the field holds text and the shared flag says the
 * password is masked. The flag is a Ref.BooleanRef that TextFieldComponent's password touch
 * handler flips, so each edit reads its current value. When the flag is true, the icon is left as
 * the toggle set it.
 */
package com.zalsavel.ui.components

import android.text.Editable
import android.text.TextWatcher

import androidx.core.content.ContextCompat

import com.google.android.material.textfield.TextInputEditText

import kotlin.jvm.internal.Ref

import app.resources.ColorIds
import app.resources.ImageIds

class PasswordVisibilityWatcher(
    private val isPasswordVisible: Ref.BooleanRef,
    private val component: TextFieldComponent,
    private val text: TextInputEditText
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        if (s != null && s.isNotEmpty() && !isPasswordVisible.element) {
            component.setEndIcon(
                ImageIds.imagePasswordHidden,
                ContextCompat.getColor(text.context, ColorIds.colorDefault)
            )
        }
    }
}
