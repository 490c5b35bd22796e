/*
 * Returns the hosting activity's ViewModelStore, so fragments using it share view models.
 */
package app.ui.status

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

internal fun getViewModelStore(fragment: Fragment): ViewModelStore =
        fragment.requireActivity().viewModelStore
