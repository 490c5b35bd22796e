package ext

import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView

/** Allows or forbids selecting (and so copying) a field's text. */
object TextSelection {
    private val blocked = object : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode?, menu: Menu?) = false
        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?) = false
        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?) = false
        override fun onDestroyActionMode(mode: ActionMode?) {}
    }

    fun enable(view: TextView) {
        view.isLongClickable = true
        view.customSelectionActionModeCallback = null
    }

    fun disable(view: TextView) {
        view.isLongClickable = false
        view.customSelectionActionModeCallback = blocked
    }
}
