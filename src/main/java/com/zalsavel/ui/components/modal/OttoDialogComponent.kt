package com.zalsavel.ui.components.modal

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment

/**
 * A modal dialog with an optional icon, a title, a description and up to two buttons. A button
 * click sends "BUNDLE_KEY_CTA_CLICKED" to the fragment-result listener of the request key.
 */
class OttoDialogComponent : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val builder = AlertDialog.Builder(requireContext())
        args.getInt(ICON).takeIf { it != 0 }?.let { icon ->
            builder.setIcon(icon)
        }
        args.getInt(TITLE).takeIf { it != 0 }?.let(builder::setTitle)
        args.getInt(DESCRIPTION).takeIf { it != 0 }?.let(builder::setMessage)
        args.getInt(PRIMARY).takeIf { it != 0 }?.let {
            builder.setPositiveButton(it) { _, _ -> sendResult(RESULT_PRIMARY) }
        }
        args.getInt(SECONDARY).takeIf { it != 0 }?.let {
            builder.setNegativeButton(it) { _, _ -> sendResult(RESULT_SECONDARY) }
        }
        isCancelable = args.getBoolean(CANCELABLE, true)
        return builder.create().also { dialog ->
            args.getInt(ICON_TINT).takeIf { args.containsKey(ICON_TINT) }?.let { tint ->
                dialog.setOnShowListener { dialog.findViewById<android.widget.ImageView>(android.R.id.icon)?.setColorFilter(tint) }
            }
        }
    }

    private fun sendResult(cta: String) {
        val key = requireArguments().getString(REQUEST_KEY) ?: return
        parentFragmentManager.setFragmentResult(key, bundleOf(KEY_CTA_CLICKED to cta))
    }

    class Builder(@Suppress("unused") private val context: Context) {
        private val args = Bundle()

        fun setIcon(icon: Int) = apply { args.putInt(ICON, icon) }
        fun setIconTint(color: Int) = apply { args.putInt(ICON_TINT, color) }
        fun setTitle(title: Int) = apply { args.putInt(TITLE, title) }
        fun setDescription(description: Int) = apply { args.putInt(DESCRIPTION, description) }
        fun setPrimaryButton(text: Int) = apply { args.putInt(PRIMARY, text) }
        fun setSecondaryButton(text: Int) = apply { args.putInt(SECONDARY, text) }
        fun setCancelable(cancelable: Boolean) = apply { args.putBoolean(CANCELABLE, cancelable) }
        fun setRequestKey(key: String) = apply { args.putString(REQUEST_KEY, key) }

        fun build() = OttoDialogComponent().also { it.arguments = Bundle(args) }
    }

    companion object {
        const val KEY_CTA_CLICKED = "BUNDLE_KEY_CTA_CLICKED"
        const val RESULT_PRIMARY = "BUNDLE_KEY_RESULT_PRIMARY_CTA_CLICKED"
        const val RESULT_SECONDARY = "BUNDLE_KEY_RESULT_SECONDARY_CTA_CLICKED"
        private const val ICON = "icon"
        private const val ICON_TINT = "iconTint"
        private const val TITLE = "title"
        private const val DESCRIPTION = "description"
        private const val PRIMARY = "primary"
        private const val SECONDARY = "secondary"
        private const val CANCELABLE = "cancelable"
        private const val REQUEST_KEY = "requestKey"
    }
}
