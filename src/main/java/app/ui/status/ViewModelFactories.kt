/*
 * Returns the hosting activity's default ViewModel factory. requireActivity throws when the
 * fragment is detached.
 */
package app.ui.status

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

internal fun getDefaultViewModelFactory(fragment: Fragment): ViewModelProvider.Factory =
        fragment.requireActivity().defaultViewModelProviderFactory
