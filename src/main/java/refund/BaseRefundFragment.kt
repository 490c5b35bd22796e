/*
 * Hosts a refund flow whose action comes from the result navigator. It shares an activity-scoped
 * RefundViewModel, seeded with the refund's reference and amount, and observes its state. Ready
 * and loading states swap child fragments in the content container. Success and failure states are
 * turned into a TorlatroResult by the subclass and handed to the navigator. In onViewCreated, the
 * toolbar is set up first, then the state is observed, and only then is the view model asked to
 * show the methods.
 */
package refund

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.Observer
import app.base.BaseFragment
import app.base.ResultNavigator
import app.loading.LoadingFragment
import app.resources.InfoLayoutIds
import app.resources.InfoStringIds
import app.resources.InfoViewIds
import com.torlatro.sdk.feature.qrc.QrcAction
import com.torlatro.sdk.ui.TorlatroResult
import refund.RefundViewState.FailureState
import refund.RefundViewState.IdleState
import refund.RefundViewState.LoadingState
import refund.RefundViewState.ReadyState
import refund.RefundViewState.SuccessState

abstract class BaseRefundFragment : BaseFragment() {
    /**
     * Resolved on first access, normally when the view model factory runs. It throws
     * IllegalArgumentException when the navigator's action is not a QrcRefund.
     */
    private val refundLazy: Lazy<QrcAction.QrcRefund> = lazy {
        sessionOf(this).action as? QrcAction.QrcRefund
            ?: throw IllegalArgumentException("The Action must be of type QrcRefund")
    }
    private val refund by refundLazy

    // The view model lives in the activity's store so child fragments share it.
    private val viewModelLazy: Lazy<RefundViewModel> = createViewModelLazy(
        RefundViewModel::class,
        { requireActivity().viewModelStore },
        factoryProducer = {
            RefundViewModel.RefundViewModelFactory(refundOf(this).reference, refundOf(this).amount)
        }
    )
    /**
     * The factory runs only when the activity store holds no RefundViewModel yet. Otherwise the
     * existing instance, with its original reference and amount, is reused.
     */
    private val viewModel by viewModelLazy

    private lateinit var toolbar: Toolbar

    /**
     * Simple class name of the last committed child. It is set only once the transaction commits,
     * and showFragment reads it to skip re-adding the same type.
     */
    private var currentFragmentTag: String? = null

    private val stateObserver = Observer<RefundViewState> { dispatchState(this, it) }

    companion object {
        private fun refundOf(fragment: BaseRefundFragment): QrcAction.QrcRefund = fragment.refund

        private fun sessionOf(fragment: BaseRefundFragment): ResultNavigator = fragment.resultNavigator

        private fun recordFragment(fragment: BaseRefundFragment, child: Fragment) {
            fragment.currentFragmentTag = child.javaClass.simpleName
        }

        private fun dispatchState(fragment: BaseRefundFragment, state: RefundViewState) {
            fragment.render(state)
        }

        @Suppress("UNUSED_PARAMETER")
        private fun navigateBack(fragment: BaseRefundFragment, view: View) {
            // When the fragment is detached, activity is null and the click does nothing.
            fragment.activity?.onBackPressed()
        }
    }

    private fun showFragment(fragment: Fragment) {
        // While LoadingFragment is shown, a second LoadingState is ignored. Two calls made before
        // the first commit runs both pass this check, because the tag is not yet set.
        if (currentFragmentTag == fragment.javaClass.simpleName) return

        childFragmentManager
            .beginTransaction()
            .replace(InfoViewIds.contentContainer, fragment)
            .runOnCommit { recordFragment(this, fragment) }
            .commit()
    }

    private fun handleSuccess(success: RefundViewState.SuccessState) =
        resultNavigator.deliverResult(toSuccessResult(success))

    private fun handleFailure(failure: RefundViewState.FailureState) =
        resultNavigator.deliverResult(toFailureResult(failure))

    private fun showLoading() = showFragment(LoadingFragment())

    private fun showMethods() = showFragment(RefundMethodsFragment())

    /**
     * IdleState renders nothing. Success and failure are not shown here; they leave the screen
     * through resultNavigator.
     */
    private fun render(state: RefundViewState) = when (state) {
        is IdleState -> Unit
        is ReadyState -> showMethods()
        is LoadingState -> showLoading()
        is FailureState -> handleFailure(state)
        is SuccessState -> handleSuccess(state)
    }

    private fun setupToolbar(view: View) {
        toolbar = view.findViewById(InfoViewIds.toolbar)
        toolbar.title = getString(InfoStringIds.refundTitle)
        toolbar.setNavigationOnClickListener { navigateBack(this, it) }
    }

    /**
     * Subclasses decide how a finished state maps to the result the navigator delivers.
     */
    abstract fun toSuccessResult(success: RefundViewState.SuccessState): TorlatroResult
    abstract fun toFailureResult(failure: RefundViewState.FailureState): TorlatroResult

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(InfoLayoutIds.refundFragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupToolbar(view)
        // The LiveData delivers its current value once the view lifecycle is started, so a
        // recreated view re-renders the existing state.
        viewModel.state.observe(viewLifecycleOwner, stateObserver)
        // Moves to ReadyState only from IdleState, so returning to this fragment does not restart
        // a flow in progress.
        viewModel.showMethodsIfIdle()
    }
}
