package app.ui.loading

import androidx.annotation.StringRes

/** An entry of an ActionListFragment: its label. */
interface ActionItem {
    @StringRes
    fun labelResId(): Int
}
