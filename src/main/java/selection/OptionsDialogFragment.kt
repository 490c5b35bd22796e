package selection

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.select.OptionState
import com.zalsavel.ui.components.select.OttoSelectOption

/**
 * Lists an OttoSelect's options. A single choice closes the dialog at once; a multiple choice is handed on when the
 * user confirms. Disabled options cannot be chosen; the chosen options become SELECTED, the others DEFAULT.
 */
class OptionsDialogFragment : DialogFragment() {

    interface Listener {
        fun onSelectionChanged(selectedOptions: List<OttoSelectOption>, shouldNotify: Boolean)
    }

    private var options: List<OttoSelectOption> = emptyList()
    private var title: String? = null
    private var selectType = SelectType.SINGLE
    private var subtitle: String? = null
    private var listener: Listener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val names = options.map { it.name }.toTypedArray()
        val builder = AlertDialog.Builder(requireContext()).setTitle(title ?: subtitle)
        if (selectType == SelectType.MULTIPLE) {
            val checked = options.map { it.state == OptionState.SELECTED }.toBooleanArray()
            builder.setMultiChoiceItems(names, checked) { dialog, which, isChecked ->
                if (options[which].state == OptionState.DISABLED) {
                    (dialog as AlertDialog).listView.setItemChecked(which, !isChecked)
                } else {
                    checked[which] = isChecked
                }
            }
            builder.setPositiveButton(android.R.string.ok) { _, _ -> choose(options.filterIndexed { i, _ -> checked[i] }) }
        } else {
            val selected = options.indexOfFirst { it.state == OptionState.SELECTED }
            builder.setSingleChoiceItems(names, selected) { dialog, which ->
                if (options[which].state != OptionState.DISABLED) {
                    choose(listOf(options[which]))
                    dialog.dismiss()
                }
            }
        }
        return builder.create()
    }

    private fun choose(chosen: List<OttoSelectOption>) {
        options.forEach { if (it.state != OptionState.DISABLED) it.state = if (it in chosen) OptionState.SELECTED else OptionState.DEFAULT }
        listener?.onSelectionChanged(chosen, true)
    }

    companion object {
        fun newInstance(
            options: List<OttoSelectOption>,
            title: String?,
            @Suppress("UNUSED_PARAMETER") hint: String?,
            selectType: SelectType,
            subtitle: String?,
            @Suppress("UNUSED_PARAMETER") supportingText: String?,
            listener: Listener
        ) = OptionsDialogFragment().also {
            it.options = options
            it.title = title
            it.selectType = selectType
            it.subtitle = subtitle
            it.listener = listener
        }
    }
}
