/*
 * Runs a QR-code refund screen. The fragment takes a QrcRefund action and an HTTP client from its
 * feature host and builds a QrcRefundViewModel in the activity's ViewModelStore. Once the view
 * exists, it observes the view model's state and starts the refund. Loading and refunding states
 * show a loading child, the ready state shows ReadyFragment, and success, failure or invalid end
 * the feature through the host. Subclasses decide which TorlatroResult success and failure
 * produce.
 */
package com.torlatro.sdk.feature.qrc.ui.refund

import errors.FeatureNotFoundException
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.Observer
import com.torlatro.sdk.feature.qrc.QrcAction
import com.torlatro.sdk.feature.qrc.refund.RefundType
import com.torlatro.sdk.ui.TorlatroResult
import gj.HttpClientHolder
import gj.RefundLayoutIds
import gj.RefundViewIds
import nk.FeatureFragment
import app.loading.LoadingFragment

abstract class BaseRefundFragment : FeatureFragment() {
    /**
     * Resolved on first use and then kept; it throws if the host's action is not a refund action.
     */
    private val refundActionLazy = lazy {
        featureHost().action() as? QrcAction.QrcRefund
            ?: throw IllegalArgumentException("The Action must be of type QrcRefund")
    }
    private val refundAction by refundActionLazy

    /**
     * Only FeatureNotFoundException is rethrown as IllegalArgumentException; a config that isn't
     * an HttpClientHolder fails the cast instead.
     */
    private val httpClientLazy = lazy {
        try {
            (featureHost().featureConf() as HttpClientHolder).httpClient
        } catch (e: FeatureNotFoundException) {
            throw IllegalArgumentException("The feature can't be found")
        }
    }
    private val httpClient by httpClientLazy

    /**
     * This is recomputed on every read from the action amount, so the factory and startRefund both
     * get the same type.
     */
    private val refundTypeFromPaymentOperatorResponse: RefundType
        get() = refundAction.amount.toRefundType()

    private var childFragmentName: String? = null

    /**
     * The view model is stored in the activity, so it outlives this fragment's view. The factory
     * runs only when the store has no instance, and refundAction and httpClient are first resolved
     * at that point.
     */
    private val viewModelLazy = createViewModelLazy(
        viewModelClass = QrcRefundViewModel::class,
        storeProducer = { requireActivity().viewModelStore },
        factoryProducer = {
            QrcRefundViewModel.Factory(
                this,
                refundAction.requestId,
                refundTypeFromPaymentOperatorResponse,
                refundAction.type,
                refundAction.paymentId,
                refundAction.reference,
                httpClient
            )
        }
    )
    private val viewModel by viewModelLazy

    private fun showChildFragment(fragment: Fragment) {
        // Comparing class names skips the transaction when a child of that class is already shown.
        // For example, going from Loading to Refunding keeps the same LoadingFragment. The name is
        // recorded only when the commit runs.
        if (childFragmentName != fragment::class.java.simpleName) {
            childFragmentManager
                .beginTransaction()
                .replace(RefundViewIds.refundContainer, fragment)
                .runOnCommit {
                    childFragmentName = fragment::class.java.simpleName
                }.commit()
        }
    }

    /**
     * The subclass builds the result that is passed to finish after a successful refund.
     */
    abstract fun QrcRefundViewModel.State.Success.toSuccessResult(): TorlatroResult

    /**
     * The subclass builds the result that is passed to finish when the refund fails.
     */
    abstract fun QrcRefundViewModel.State.Failed.toFailureResult(): TorlatroResult

    private fun showSuccess(validState: QrcRefundViewModel.State.Success) {
        featureHost().finish(validState.toSuccessResult())
    }

    private fun showFailure(validState: QrcRefundViewModel.State.Failed) {
        featureHost().finish(validState.toFailureResult())
    }

    /**
     * Initial shows nothing. Terminal states hand control back to the host instead of showing a
     * child.
     */
    private fun onStateObserved(state: QrcRefundViewModel.State) =
        when (state) {
            is QrcRefundViewModel.State.Initial -> Unit
            is QrcRefundViewModel.State.Loading -> showChildFragment(LoadingFragment())
            is QrcRefundViewModel.State.Ready -> {
                showChildFragment(ReadyFragment())
            }

            is QrcRefundViewModel.State.Refunding -> {
                showChildFragment(LoadingFragment())
            }

            is QrcRefundViewModel.State.Success -> showSuccess(state)

            is QrcRefundViewModel.State.Failed -> showFailure(state)
            is QrcRefundViewModel.State.Invalid -> featureHost().close()
        }

    private val stateObserver = Observer<QrcRefundViewModel.State> { onStateObserved(it) }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(RefundLayoutIds.refundLayout, container, false)

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        // The observer is tied to the view lifecycle, so it detaches when the view is destroyed.
        // On attach, it receives the current state.
        viewModel.state.observe(viewLifecycleOwner, stateObserver)

        // The action's paymentId and reference become the payment reference and tipping reference
        // of the refund.
        viewModel.startRefund(refundTypeFromPaymentOperatorResponse, refundAction.paymentId, refundAction.reference)
    }

    /**
     * Any amount of zero or less means a full refund. For example, 0 or -500 gives Full, and 1500
     * gives Partial(1500).
     */
    private fun Long.toRefundType(): RefundType =
        if (this in Long.MIN_VALUE..0L) {
            RefundType.Full
        } else {
            RefundType.Partial(this)
        }
}
