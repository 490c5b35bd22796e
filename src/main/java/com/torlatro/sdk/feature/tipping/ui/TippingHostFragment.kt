/*
 * Hosts the tipping flow by keeping one child fragment in its container that matches the state of
 * the activity-scoped TippingViewModel. onCreate first recovers which child is shown from the
 * restored child's tag and then observes the state. Each state passes through renderState to
 * showChildFragment, which replaces the child only when the target class differs from the current
 * one. Because the tag is the class name, states that map to the same screen, such as
 * EnteringTipAmount and InvalidTipAmount, keep the existing instance.
 */
package com.torlatro.sdk.feature.tipping.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import tipping.R

internal class TippingHostFragment : Fragment() {

    /**
     * Scoped to the activity, so any fragment in the same activity that changes this model's state
     * drives which child is shown here.
     */
    private val viewModel: TippingViewModel by activityViewModels()
    private val stateObserver = Observer<TippingViewModel.TippingState> { renderState(it) }

    /**
     * Holds the class name of the child now shown. It is null until the first state arrives, and
     * when the fragment is recreated it is read back from the restored child's tag in onCreate.
     */
    private var currentChildName: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run before observing. Otherwise, after recreation, currentChildName would be
        // null and the first state would replace the restored child with a fresh instance.
        currentChildName = childFragmentManager.findFragmentById(R.id.fragment_container)?.tag
        // The fragment itself is the lifecycle owner, not its view, so the observer stays
        // registered across view recreation.
        viewModel.state.observe(this, stateObserver)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_tipping_host, container, false)

    private fun renderState(state: TippingViewModel.TippingState) {
        // States not listed fall to else and leave the current child unchanged.
        when (state) {
            is TippingViewModel.TippingState.OfferTipping -> {
                showChildFragment(TipAmountFragment::class.java) { TipAmountFragment.create() }
            }
            is TippingViewModel.TippingState.ChooseTipping -> {
                showChildFragment(TipPercentageFragment::class.java) { TipPercentageFragment.newInstance() }
            }
            is TippingViewModel.TippingState.EnteringTipAmount -> {
                showChildFragment(TippingAmountFragment::class.java) { TippingAmountFragment.newInstance() }
            }
            is TippingViewModel.TippingState.InvalidTipAmount -> {
                showChildFragment(TippingAmountFragment::class.java) { TippingAmountFragment.newInstance() }
            }
            is TippingViewModel.TippingState.EnteringCustomPercentOption -> {
                showChildFragment(TippingFragment::class.java) { TippingFragment.createFragment() }
            }
            is TippingViewModel.TippingState.NotValidCustomPercentOption -> {
                showChildFragment(TippingFragment::class.java) { TippingFragment.createFragment() }
            }
            is TippingViewModel.TippingState.EnteringCustomAmountOption -> {
                showChildFragment(TippingFragment::class.java) { TippingFragment.createFragment() }
            }
            is TippingViewModel.TippingState.NotValidCustomAmountOption -> {
                showChildFragment(TippingFragment::class.java) { TippingFragment.createFragment() }
            }
            else -> Unit
        }
    }

    private fun <T : Fragment> showChildFragment(
        fragmentClass: Class<out T>,
        factory: () -> T
    ) {
        // The class name serves as the tag. For example, all four custom-option states map to
        // TippingFragment's name and share one instance.
        val tag = fragmentClass.name
        // An early return keeps the existing child and its state, and the factory is never called.
        if (currentChildName == tag) return
        childFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, factory(), tag)
            .commit()
        // Recorded right away, before the commit has run, so that a second state arriving in the
        // meantime already sees the new child and does not queue a duplicate replace.
        currentChildName = tag
    }
}
