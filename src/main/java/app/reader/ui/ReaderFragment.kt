/*
 * Shows the card readers found for one reader model, driven by ReaderState events from a view
 * model shared with the activity, and sends reader picks and info clicks back as actions.
 * onViewCreated binds the views, ties the app bar to list scrolling and starts observing state. On
 * a fresh start it also schedules an entrance animation. renderState queues new reader items in
 * the adapter but applies them only once animationEnded is true, so the list does not change while
 * it slides in. Each render adds transition names to a shared set that the host reads through
 * getSharedElementNames.
 */
package app.reader.ui

import android.graphics.drawable.Animatable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.text.HtmlCompat
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.TransitionInflater
import com.google.android.material.appbar.AppBarLayout
import com.zalsavel.ui.components.presentationarea.OttoPresentationAreaComponent
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.ui.readers.ScrollBehavior
import com.torlatro.sdk.feature.cardreader.ui.util.CodeAnimation
import cardreader.feature.R
import cardreader.pairing.ReaderInfo
import accessibility.Accessibility
import animation.SlideInInterpolator
import app.reader.display.ReaderDisplayMapper
import java.util.concurrent.TimeUnit
import livedata.asLiveData
import reader.viewmodel.ReaderState

/**
 * Implements SharedElementFragment so the host can ask which shared element names to match and
 * tell this fragment which fragment is transitioning in.
 */
class ReaderFragment : Fragment(), SharedElementFragment {

    companion object {
        fun createInstance(): Fragment {
            return ReaderFragment()
        }
    }

    /**
     * Scoped to the activity, so state and dispatched actions outlive this fragment's view.
     */
    private val viewModel: ReaderSelectionViewModel by activityViewModels()

    /**
     * Kept as a field so one observer instance is registered; onStateChanged handles only
     * ReaderEvent and ignores other event types.
     */
    private val stateObserver = Observer<ReaderState.ReaderStateEvent> { onStateChanged(it) }

    private var displayDensity = 1f

    /**
     * Insertion-ordered and free of duplicates, so re-rendering the same readers does not grow it.
     * It is never cleared, so names from earlier states stay in it.
     */
    private val transitionNames = linkedSetOf<String>()

    private lateinit var transitionInflater: TransitionInflater
    private lateinit var scanningHeader: OttoPresentationAreaComponent

    /**
     * Gate for applying adapter diffs. It is false while the entrance animation runs and becomes
     * true when that animation ends or when the view is restored from saved state.
     */
    private var animationEnded = false

    /**
     * Returns the live set rather than a copy, so later renderState calls change what callers see.
     */
    override fun getSharedElementNames(): Set<String> = transitionNames

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: ReaderListAdapter2
    private lateinit var toolbar: Toolbar
    private lateinit var readerImage: ImageView
    private lateinit var readerImageOverlay: ImageView
    private lateinit var readerInfoView: View
    private lateinit var scanningHeaderTitle: TextView
    private lateinit var scanningHeaderDescription: TextView
    private lateinit var scanningHeaderOverlay: ImageView
    private lateinit var headerContainer: ConstraintLayout
    private lateinit var scanningHeaderBackground: ImageView

    /**
     * Built in onViewCreated over the overlay view, started on every render and stopped in
     * onDestroyView.
     */
    private lateinit var datecsV2CodeAnimation: Animatable

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Kept so onTransitionIn can inflate the exit transition later.
        transitionInflater = TransitionInflater.from(requireContext())
        sharedElementEnterTransition = transitionInflater.inflateTransition(R.transition.cardreader_fe__transition_set_shared)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.cardreader_fe__fragment_reader_list, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancelling the pending animations keeps the recycler's end action,
        // onEntranceAnimationEnd, from running against a destroyed view.
        recyclerView.animate().cancel()
        scanningHeaderTitle.animate().cancel()
        scanningHeaderDescription.animate().cancel()
        datecsV2CodeAnimation.stop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Holds the shared enter transition for at most one second; startPostponedEnterTransition
        // at the end of this method releases it once the views and observer are set up.
        postponeEnterTransition(1, TimeUnit.SECONDS)
        displayDensity = resources.displayMetrics.scaledDensity
        scanningHeader = view.findViewById(R.id.scanning_header)
        recyclerView = view.findViewById(R.id.recycler_view)
        toolbar = view.findViewById(R.id.toolbar)
        toolbar.setNavigationOnClickListener(::onBackClicked)
        readerImage = view.findViewById(R.id.reader_image)
        readerImageOverlay = view.findViewById(R.id.reader_image_overlay)
        scanningHeaderBackground = view.findViewById(R.id.scanning_header_background)
        scanningHeaderTitle = view.findViewById(R.id.scanning_header_title)
        scanningHeaderDescription = view.findViewById(R.id.scanning_header_description)
        headerContainer = view.findViewById(R.id.header_container)

        // The scanning header overlay is the same view as the reader image overlay, so the code
        // animation draws on that view.
        scanningHeaderOverlay = readerImageOverlay
        readerInfoView = view.findViewById(R.id.reader_info)
        readerInfoView.setOnClickListener(::onReaderInfoClicked)
        adapter = ReaderListAdapter2(layoutInflater)
        recyclerView.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        recyclerView.adapter = adapter
        // With no item animator, diffs are applied without the default change animations.
        recyclerView.itemAnimator = null
        val appBarLayout = view.findViewById<AppBarLayout>(R.id.app_bar_layout)
        val params = appBarLayout.layoutParams as CoordinatorLayout.LayoutParams
        params.behavior = ScrollBehavior(recyclerView)
        appBarLayout.layoutParams = params
        animationEnded = false
        datecsV2CodeAnimation = CodeAnimation(
            scanningHeaderOverlay,
            R.color.cardreader_fe__color_datecs_gradient_glow
        )
        // The observation is bound to viewLifecycleOwner, so it stops when the view is destroyed.
        viewModel.state.asLiveData().observe(viewLifecycleOwner, stateObserver)

        // Only a fresh creation plays the entrance. After a restore the list is shown at once by
        // marking the animation as ended. The post runs after layout, so recyclerView.height is
        // measured when it is used as the start offset.
        if (savedInstanceState == null) {
            view.post { startEntranceAnimation() }
        } else {
            animationEnded = true
        }

        startPostponedEnterTransition()
    }

    override fun onTransitionIn(transitioningFragmentClass: Class<out Fragment>) {
        // The roll-out exit is set only when ReaderConnectionFragment comes in; other destinations
        // keep whatever exitTransition already holds.
        if (transitioningFragmentClass == ReaderConnectionFragment::class.java) {
            exitTransition = transitionInflater.inflateTransition(R.transition.cardreader_fe__transition_roll_out)
        }
    }

    private fun onReaderClick(readerId: String) {
        emitReaderSelected(readerId)
    }

    private fun onStateChanged(state: ReaderState.ReaderStateEvent) {
        when (state) {
            is ReaderState.ReaderStateEvent.ReaderEvent -> {
                renderState(state)
            }
        }
    }

    private fun startEntranceAnimation() {
        // The posted runnable may run after the fragment is detached, when resources are not
        // available.
        if (!isAdded) {
            return
        }

        val beforeAnimationDuration = resources.getInteger(R.integer.cardreader_fe__start_animation_time).toLong()
        val startAnimation = resources.getInteger(R.integer.cardreader_fe__start_animation_time).toLong()
        val sectionAnimationDuration = resources.getInteger(R.integer.cardreader_fe__quick_animation_time).toLong()

        scanningHeaderBackground.alpha = 0f
        scanningHeaderTitle.alpha = 0f
        scanningHeaderDescription.alpha = 0f
        // Pushes the list down by its own height. For example, an 800px list starts 800px lower
        // and slides back to 0.
        recyclerView.translationY = recyclerView.height.toFloat()

        // All three fades and the slide share the same start delay. The fades use the quick
        // duration and the slide uses the start duration.
        scanningHeaderBackground.animate()
            .alpha(1f)
            .setDuration(sectionAnimationDuration)
            .setStartDelay(beforeAnimationDuration)
            .setInterpolator(LinearInterpolator())

        scanningHeaderTitle.animate()
            .alpha(1f)
            .setDuration(sectionAnimationDuration)
            .setStartDelay(beforeAnimationDuration)
            .setInterpolator(LinearInterpolator())

        scanningHeaderDescription.animate()
            .alpha(1f)
            .setDuration(sectionAnimationDuration)
            .setStartDelay(beforeAnimationDuration)
            .setInterpolator(LinearInterpolator())

        // Only the slide has an end action, so its completion marks the entrance as finished.
        recyclerView.animate()
            .translationY(0f)
            .setDuration(startAnimation)
            .setStartDelay(beforeAnimationDuration)
            .setInterpolator(SlideInInterpolator())
            .withEndAction { onEntranceAnimationEnd() }
    }

    private fun onEntranceAnimationEnd() {
        animationEnded = true
        // Applies any readers that renderState queued while the animation ran.
        adapter.applyDiff()

        // With more than two items, focus moves to the header and is announced to accessibility
        // services.
        if (adapter.itemCount > 2) {
            headerContainer.requestFocus()
            headerContainer.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
        }
    }

    private fun emitReaderSelected(readerId: String) {
        viewModel.dispatch(ReaderState.ReaderAction.SelectReader(readerId))
    }

    private fun renderState(state: ReaderState.ReaderStateEvent.ReaderEvent) {
        // INVISIBLE rather than GONE keeps the view's space in the layout.
        readerInfoView.visibility = if (state.infoVisible) View.VISIBLE else View.INVISIBLE

        // only show the scanning header for Datecs V2
        scanningHeader.isVisible = state.readerModel == ReaderModel.DatecsV2

        // Add the reader image's transition name to the shared element names.
        val readerImageTransitionName = "readerImage-${state.readerModel}"
        // Re-rendering the same model adds no duplicate, because the set ignores repeats.
        transitionNames.add(readerImageTransitionName)
        ViewCompat.setTransitionName(readerImage, readerImageTransitionName)

        // ensure that it looks like the datecs scanning header.
        showScanningHeader()

        val readers = state.readers.map { createReaderItem(it, state.readerModel) }
        // Unknown color gives the model-level image and title used by the toolbar and the large
        // reader image.
        val readerDisplayInfo = ReaderDisplayMapper.map(state.readerModel, ReaderColor.Unknown)

        // At a large font scale the reader image's visibility and drawable are left as they are.
        if (!Accessibility.isLargeFontScale(requireContext())) {
            readerImage.isVisible = true
            readerImage.setImageResource(readerDisplayInfo.imageRes)
        }

        toolbar.setTitle(readerDisplayInfo.titleRes)

        // The list is only queued here. It is applied now if the entrance has finished; otherwise
        // onEntranceAnimationEnd applies it.
        adapter.newReaders = readers

        if (animationEnded) {
            adapter.applyDiff()
        }
    }

    private fun onBackClicked(view: View) {
        // Does nothing when the fragment has no activity.
        activity?.onBackPressed()
    }

    private fun onReaderInfoClicked(view: View) {
        viewModel.dispatch(ReaderState.ReaderAction.ReaderInfoClick)
    }

    private fun showScanningHeader() {
        datecsV2CodeAnimation.start()
        scanningHeaderTitle.setText(R.string.cardreader_fe__readerconnection_scan_qr_code_title)
        // The subtitle string is parsed as HTML in compact mode, so its markup renders as styled
        // text.
        scanningHeaderDescription.text =
            HtmlCompat.fromHtml(
                getString(R.string.cardreader_fe__readerconnection_pairing_code_subtitle_with_link),
                HtmlCompat.FROM_HTML_MODE_COMPACT
            )
        scanningHeaderTitle.isVisible = true
        scanningHeaderDescription.isVisible = true
        scanningHeaderOverlay.isVisible = true

        if (!Accessibility.isLargeFontScale(requireContext())) {
            adjustHeaderHeight()
        }
    }

    private fun adjustHeaderHeight() {
        // Changes the layout only when the height differs, so repeated renders do not trigger new
        // layout passes.
        val height = resources.getDimension(R.dimen.cardreader_fe__header_height).toInt()
        val layoutParams = headerContainer.layoutParams
        if (layoutParams.height != height) {
            layoutParams.height = height
            headerContainer.layoutParams = layoutParams

            val backgroundParams = scanningHeaderBackground.layoutParams
            // The background is twice the header height. For example, a 200px header gives a 400px
            // background.
            backgroundParams.height = height * 2
            scanningHeaderBackground.layoutParams = backgroundParams
            headerContainer.requestLayout()
        }
    }

    private fun createReaderItem(readerInfo: ReaderInfo, readerModel: ReaderModel): ReaderListAdapter2.ReaderInfo {
        // This local resources shadows the fragment's resources inside this function and holds the
        // display info for the reader's color.
        val resources = ReaderDisplayMapper.map(readerModel, readerInfo.color)

        // Add the reader's transition names to the shared element names.
        val readerImageTransitionName = "readerImage-${readerInfo.imageUrl}"
        val readerTransitionName = "readerItemContainer-${readerInfo.imageUrl}"
        transitionNames.add(readerImageTransitionName)
        transitionNames.add(readerTransitionName)

        // create the reader item.
        return ReaderListAdapter2.ReaderInfo(
            onClick = ::onReaderClick,
            address = readerInfo.imageUrl,
            code = readerInfo.description,
            readerImageTransitionName = readerImageTransitionName,
            backgroundTransitionName = readerTransitionName,
            readerImage = resources.imageRes,
            readerModelName = resources.titleRes,
        )
    }
}
