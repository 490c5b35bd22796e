/*
 * Base screen for the payment content area: a toolbar plus one child fragment, swapped according
 * to the PaymentState passed to dispatchState. Subclasses supply the title and the selection,
 * loading and failure fragments, and each state also sets the toolbar's visibility and enablement.
 * The toolbar is bound in onViewCreated, so dispatchState must not be called before the view
 * exists.
 */
package qrc.payment.ui2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import app.ui.loading.ActionListFragment
import app.ui.loading.LoadingFragment
import com.torlatro.sdk.feature.qrc.ui.payment.PaymentResultFragment
import qrc.R

internal abstract class PaymentContentFragment : Fragment() {

    /**
     * Class name of the child last committed; a repeated state still creates a new fragment, but
     * it does not replace the one shown when the class is the same.
     */
    private var currentFragmentName: String? = null

    protected lateinit var toolbar: Toolbar

    private fun showChildFragment(childFragment: Fragment) {
        val fragmentName = childFragment.javaClass.name
        if (currentFragmentName == fragmentName) {
            return
        }
        childFragmentManager.beginTransaction()
            .disallowAddToBackStack()
            .setReorderingAllowed(true)
            .replace(
                R.id.list_view,
                childFragment
            )
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            .commit()
        currentFragmentName = fragmentName
    }

    private fun setupToolbar(view: View) {
        toolbar = view.findViewById(R.id.dojo_info_toolbar)
        toolbar.title = getString(titleRes)
        toolbar.setNavigationOnClickListener { onNavigateBack(it) }
    }

    private fun onNavigateBack(view: View) {
        activity?.onBackPressed()
    }

    /**
     * Initial, Completed and Invalid leave the screen unchanged here.
     */
    fun dispatchState(state: PaymentState) {
        when (state) {
            is PaymentState.Selection -> showSelection()
            is PaymentState.Loading -> showLoading()
            is PaymentState.Failed -> showFailed(state)
            else -> {}
        }
    }

    open fun showSelection() {
        toolbar.isVisible = true
        toolbar.isEnabled = true
        showChildFragment(createSelectionFragment())
    }

    open fun showLoading() {
        // Invisible rather than gone, so the toolbar keeps its space while loading.
        toolbar.isInvisible = true
        toolbar.isEnabled = true
        showChildFragment(createLoadingFragment())
    }

    open fun showFailed(state: PaymentState.Failed) {
        toolbar.isInvisible = true
        toolbar.isEnabled = false
        // A retryable failure only hides and disables the toolbar, and the current child stays in
        // place.
        if (!state.retryable) {
            showChildFragment(createFailureFragment())
        }
    }

    @get:StringRes
    abstract val titleRes: Int

    abstract fun createSelectionFragment(): ActionListFragment

    abstract fun createLoadingFragment(): LoadingFragment

    abstract fun createFailureFragment(): PaymentResultFragment

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.dojo_info_content_layout, container, false)!!

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupToolbar(view)
    }
}
