/*
 * Base dialog fragment that shows its content either as a bottom sheet on small screens or as a
 * fixed-size dialog, depending on dialogStyle and isLargeScreen. onViewCreated finds the views and
 * configures the sheet's behavior in the hidden state. The dialog's show listener then moves the
 * sheet to expanded or half-expanded. For a small-screen sheet, dismiss and back are turned into a
 * request to hide the sheet; hideCallback sees STATE_HIDDEN and calls dismissNow, which finishes
 * with or without state loss according to stateLossAllowed. Listeners added with addCallback get
 * every sheet event through forwardingCallback.
 */
package app.modal

import android.animation.AnimatorInflater
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.res.ResourcesCompat
import app.modal.DialogStyle.MODAL_BOTTOM_SHEET
import app.modal.DialogStyle.MODAL_DIALOG
import app.resources.Dimen
import app.resources.IconIds
import app.resources.LayoutIds
import app.resources.ResourceIds
import app.resources.WindowStyles
import app.ui.ext.setVisible
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.zalsavel.ui.components.modal.LockableBottomSheetBehavior
import ui.dialog.AdaptiveDialogFragment

abstract class ModalDialogFragment : AdaptiveDialogFragment() {

    override fun getContentLayout(): Int = LayoutIds.contentLayout
    /**
     * Subclasses choose this; it decides both the opening sheet state and whether dismissal goes
     * through hiding the sheet.
     */
    abstract val dialogStyle: DialogStyle
    private var rootView: View? = null
    private var coordinatorLayout: CoordinatorLayout? = null
    private var bottomSheetView: RelativeLayout? = null
    var appBarLayout: AppBarLayout? = null
        private set
    private var footerView: View? = null
    private var bottomBar: View? = null
    var toolbar: Toolbar? = null
        private set
    private var primaryButton: Button? = null
    private var closeButton: Button? = null

    private var bottomSheetBehavior: BottomSheetBehavior<View>? = null
    /**
     * Set by tryDismissBottomSheet before hiding starts and forced true in onDestroyView. It is
     * read later by dismissNow, once the sheet has reached hidden.
     */
    private var stateLossAllowed = false
    /**
     * Holds the last flag passed to applyExpandedState, starting as true; restoreBottomSheetState
     * passes it again each time the dialog shows.
     */
    private var collapsedOnShow = true
    /**
     * Subscribers registered with addCallback; only forwardingCallback and hideCallback are
     * attached to the behavior itself.
     */
    private var callbacks = mutableListOf<BottomSheetBehavior.BottomSheetCallback>()


    /**
     * Relays each state change and slide to the subscribers in the order they were added.
     */
    private var forwardingCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            callbacks.forEach { it.onStateChanged(bottomSheet, newState) }
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {
            callbacks.forEach { it.onSlide(bottomSheet, slideOffset) }
        }
    }

    /**
     * Turns reaching STATE_HIDDEN into the real fragment dismissal, but only while the fragment is
     * still added.
     */
    private var hideCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, @BottomSheetBehavior.State newState: Int) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                if (isAdded) {
                    dismissNow()
                }
            }
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) = Unit
    }

    /**
     * A callback already in the list is ignored, so it never receives the same event twice.
     */
    fun addCallback(callback: BottomSheetBehavior.BottomSheetCallback) {
        if (callbacks.contains(callback)) return
        else callbacks += callback
    }


    /**
     * On small screens, after each layout pass, this compares the height of the app bar plus
     * viewContent with the height of view. For example, 500 + 100 px out of 1000 px gives 0.6, so
     * the sheet goes half-expanded at 0.6. With 700 + 100 px the ratio is 0.8, so it expands
     * fully. The listener is never removed, so this runs again on every later layout.
     */
    fun addLayoutListener(view: View, viewContent: View) {
        if (!isLargeScreen()) {
            val viewTreeObserver = view.viewTreeObserver
            if (viewTreeObserver.isAlive) {
                viewTreeObserver.addOnGlobalLayoutListener {
                    val appBarHeight =
                        view.findViewById<AppBarLayout>(ResourceIds.appBarLayout).measuredHeight
                    val total = viewContent.measuredHeight + appBarHeight
                    val ratio = total.toFloat() / view.measuredHeight
                    if (ratio <= .7) {
                        applyHalfExpandedRatio(ratio)
                        bottomSheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
                        bottomSheetBehavior?.state = BottomSheetBehavior.STATE_HALF_EXPANDED
                    } else bottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
                }
            }
        }
    }

    /**
     * Handles toolbar navigation and the back key. It pops a child fragment if one is on the
     * stack; otherwise it dismisses the dialog.
     */
    private fun handleBackPress() {
        if (childFragmentManager.backStackEntryCount > 0) {
            childFragmentManager.popBackStack()
        } else {
            dismissDialog()
        }
    }

    /**
     * Detaches both callbacks first, so no further sheet events reach subscribers after dismissal.
     * It calls the super methods because this class's overrides would route back into hiding the
     * sheet.
     */
    private fun dismissNow() {
        bottomSheetBehavior?.removeBottomSheetCallback(forwardingCallback)
        bottomSheetBehavior?.removeBottomSheetCallback(hideCallback)
        if (stateLossAllowed) {
            super.dismissAllowingStateLoss()
        } else {
            super.dismiss()
        }
    }

    /**
     * A sheet that is already hidden produces no new state event, so it is dismissed directly.
     * Otherwise the state is set to hidden and hideCallback completes the dismissal. With a null
     * behavior nothing happens.
     */
    private fun hideBottomSheet(behavior: BottomSheetBehavior<*>?) {
        if (behavior?.state == BottomSheetBehavior.STATE_HIDDEN) {
            dismissNow()
        } else {
            behavior?.state = BottomSheetBehavior.STATE_HIDDEN
        }
    }

    /**
     * The bottom bar shows only when expanded on a small screen, and swiping is locked unless both
     * hold. When the toolbar is not visible, the app bar's look changes: on API 21 its outline
     * provider is cleared, and above that its state list animator is replaced from a resource.
     * Below 21 it is left alone.
     */
    fun applyExpandedState(expanded: Boolean) {
        collapsedOnShow = expanded
        bottomBar?.setVisible(expanded && !isLargeScreen())
        if (toolbar?.visibility != View.VISIBLE) {
            when {
                Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP ->
                    appBarLayout?.outlineProvider = null
                Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP ->
                    appBarLayout?.stateListAnimator =
                        AnimatorInflater.loadStateListAnimator(
                            requireContext(), IconIds.iconOne
                        )
            }
        }
        setSwipeLocked(!expanded || isLargeScreen())
    }


    /**
     * The inflated view is attached to the content container, which is found through rootView.
     * rootView is set in onViewCreated, so call this afterwards.
     */
    fun inflateContent(resId: Int) {
        requireActivity().layoutInflater.inflate(
            resId,
            rootView?.findViewById<FrameLayout>(ResourceIds.contentContainer),
            true
        )
    }

    /**
     * Caps the ratio at 0.7: for example, 0.85 becomes 0.7 while 0.4 stays 0.4.
     */
    fun applyHalfExpandedRatio(ratio: Float) {
        bottomSheetBehavior?.halfExpandedRatio = if (ratio >= 0.7) 0.7f else ratio
    }

    /**
     * The sheet starts hideable and hidden, so the show listener's state change brings it into
     * view and hiding it later is allowed. Swiping stays locked until applyExpandedState changes
     * it.
     */
    private fun setupBottomSheet() {
        bottomSheetBehavior = bottomSheetView?.let { BottomSheetBehavior.from(it) }
        setSwipeLocked(true)
        bottomSheetBehavior?.skipCollapsed = true
        bottomSheetBehavior?.isFitToContents = true
        bottomSheetBehavior?.halfExpandedRatio = 0.5f
        bottomSheetBehavior?.isHideable = true
        bottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
        bottomSheetBehavior?.addBottomSheetCallback(forwardingCallback)
        bottomSheetBehavior?.addBottomSheetCallback(hideCallback)
    }

    /**
     * Large screens and the dialog style open fully expanded. Small-screen sheets open
     * half-expanded and then reapply the stored expanded flag.
     */
    private fun restoreBottomSheetState() {
        if (isLargeScreen() || dialogStyle == MODAL_DIALOG) {
            bottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
        } else {
            bottomSheetBehavior?.state = BottomSheetBehavior.STATE_HALF_EXPANDED
            applyExpandedState(collapsedOnShow)
        }
    }

    /**
     * Requires the behavior attached to the sheet view to be a LockableBottomSheetBehavior; a null
     * or different behavior makes the cast throw.
     */
    private fun setSwipeLocked(locked: Boolean) {
        (bottomSheetBehavior as LockableBottomSheetBehavior<View>).setLocked(locked)
    }

    /**
     * The state-loss choice must be recorded now, because the actual dismissal happens later from
     * hideCallback. Returns false when the caller should dismiss normally.
     */
    private fun tryDismissBottomSheet(allowingStateLoss: Boolean): Boolean {
        stateLossAllowed = allowingStateLoss
        return if (!isLargeScreen() && dialogStyle == MODAL_BOTTOM_SHEET) {
            hideBottomSheet(bottomSheetBehavior)
            true
        } else {
            false
        }
    }

    /**
     * Outside the small-screen sheet case, this hands over to the dialog's own back handling.
     */
    private fun dismissDialog() {
        if (!isLargeScreen() && dialogStyle == MODAL_BOTTOM_SHEET) {
            hideBottomSheet(bottomSheetBehavior)
        } else {
            dialog?.onBackPressed()
        }
    }

    /**
     * Falls back to the standard dismissal only when the sheet route does not apply.
     */
    override fun dismiss() {
        if (!tryDismissBottomSheet(false)) {
            super.dismiss()
        }
    }

    override fun dismissAllowingStateLoss() {
        if (!tryDismissBottomSheet(true)) {
            super.dismissAllowingStateLoss()
        }
    }

    /**
     * Window animations are applied only to the sheet style. Drawing system bar backgrounds is
     * needed for the transparent status bar colour to take effect.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (dialogStyle == MODAL_BOTTOM_SHEET) {
            dialog?.window?.attributes?.windowAnimations = WindowStyles.windowAnimations
        }
        dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        dialog?.window?.statusBarColor =
            ResourcesCompat.getColor(resources, android.R.color.transparent, null)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        dialog?.setOnShowListener { restoreBottomSheetState() }
        // Consumes the back key only on release and only when the dialog is cancelable; every
        // other key is left unhandled.
        dialog?.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP && isCancelable) {
                handleBackPress()
                true
            } else false
        }
        return view
    }

    override fun onDestroyView() {
        // After the view is gone, any dismissal still finishing through hideCallback uses
        // dismissAllowingStateLoss.
        stateLossAllowed = true
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rootView = view
        coordinatorLayout = view.findViewById(ResourceIds.coordinatorLayout)
        bottomSheetView = view.findViewById(ResourceIds.bottomSheet)
        toolbar = view.findViewById(ResourceIds.toolbar)
        appBarLayout = view.findViewById(ResourceIds.appBarLayout)
        bottomBar = view.findViewById(ResourceIds.bottomBar)
        footerView = view.findViewById(ResourceIds.footer)
        primaryButton = view.findViewById(ResourceIds.primaryButton)
        closeButton = view.findViewById(ResourceIds.closeButton)

        // On large screens the content gets a fixed width and height from dimension resources.
        if (isLargeScreen()) {
            coordinatorLayout?.layoutParams?.width =
                resources.getDimensionPixelSize(Dimen.contentWidth)
            coordinatorLayout?.layoutParams?.height =
                resources.getDimensionPixelSize(Dimen.contentHeight)
        }

        toolbar?.setNavigationOnClickListener { handleBackPress() }
        closeButton?.setOnClickListener { dismissDialog() }
        // Must run after bottomSheetView has been found, since the behavior is taken from that
        // view.
        setupBottomSheet()
    }

    companion object
}
