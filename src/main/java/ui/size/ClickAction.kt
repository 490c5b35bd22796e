package ui.size

import android.view.View

/** Action of an empty state's call-to-action button. */
fun interface ClickAction {
    fun onClick(view: View)
}
