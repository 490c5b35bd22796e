/*
 * Shows the reader status screen, which moves between a delayed connecting animation, plain status
 * texts, a hidden state and an app-choice dialog. Each payment event callback sets every related
 * view's visibility and refills or clears the app list. A delayed main-thread message runs the
 * single pending connecting animation. A listener on the enter transition shows an app list that
 * arrived during the enter animation. Views are bound in onViewCreated, so the event callbacks
 * rely on them being bound first.
 */
package app.cardreader.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.Fade
import androidx.transition.Transition
import androidx.transition.TransitionInflater
import androidx.transition.TransitionListenerAdapter
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet
import app.cardpayment.AccessibilityMode
import app.payment3.CardReaderPayment.PaymentEventState
import app.payment3.CardReaderPayment.PaymentAction
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment2
import com.torlatro.sdk.feature.cardreader.ui.transition.SlideIn
import cardreader.feature.DimenIds
import cardreader.feature.LayoutIds
import cardreader.feature.StringIds
import cardreader.feature.TransitionIds
import cardreader.feature.ViewIds
import java.util.concurrent.TimeUnit

internal class ReaderStatusFragment : PaymentFragment2() {

    private lateinit var root: ConstraintLayout
    private lateinit var statusText: TextView
    private lateinit var statusSubtitleText: TextView
    private lateinit var appListOverlayBackground: View
    private lateinit var appListOverlaySpeech: View
    private lateinit var appListDialog: View
    private lateinit var appListDialogCancel: View
    private lateinit var appListAdapter: AppListAdapter
    private lateinit var accessibilityHelper: View
    /**
     * Runs at most once, from the handler message; it is then set to null, and showReaderStatus
     * returns early after that.
     */
    private var pendingAction: (() -> Unit)? = ::showConnectingToReader
    /**
     * Stays true until the enter transition ends; until then, onAppListItems leaves showing the
     * dialog to the transition listener.
     */
    private var firstEnter = true
    /**
     * Every message sent to this handler runs the pending action and clears it; only message 0 is
     * ever sent.
     */
    private val handler = android.os.Handler(
            android.os.Looper.getMainLooper(),
    ) {
        pendingAction?.invoke()
        pendingAction = null
        true
    }

    // Shows the status texts and runs the pending connecting animation once, after a delay.
    private fun showReaderStatus() {
        // Once the connecting animation has run, later connecting events change nothing.
        if (pendingAction == null) {
            return
        }
        // The root stays hidden until the delayed action makes it visible through the connecting
        // transition.
        root.visibility = View.INVISIBLE
        statusText.visibility = View.VISIBLE
        statusSubtitleText.visibility = View.VISIBLE
        statusText.setText(
                StringIds.readerStatusTitle
        )
        statusSubtitleText.setText(
                StringIds.readerStatusConnectingSubtitle
        )
        startPostponedEnterTransition()
        // Repeated connecting events within the 2000 ms window do not queue a second run.
        if (!handler.hasMessages(0)) {
            handler.sendEmptyMessageDelayed(0, 2000)
        }
    }

    /**
     * Skipped when the fragment is detached or being removed. Otherwise it reveals the root and
     * starts the inflated transition on it.
     */
    private fun showConnectingToReader() {
        context?.let {
            if (!isRemoving) {
                val transition = TransitionInflater.from(
                        it
                ).inflateTransition(
                        TransitionIds.connectingToReader
                )

                root.visibility = View.VISIBLE
                TransitionManager.beginDelayedTransition(root, transition)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The safe cast gives null when no androidx Transition is set, and then no listener is
        // added.
        val transition = enterTransition as? Transition

        transition?.addListener(
                object : TransitionListenerAdapter() {
                    override fun onTransitionEnd(
                            transition: Transition,
                    ) {
                        // Shows the dialog only if apps were loaded while the enter animation ran
                        // and the fragment is not being removed.
                        if (!appListAdapter.apps.isEmpty() && !isRemoving) {
                            appListDialog.visibility = View.VISIBLE
                            appListOverlayBackground.visibility = View.VISIBLE
                            appListOverlaySpeech.visibility = View.VISIBLE
                        }
                        firstEnter = false
                    }
                },
        )
        // Holds the enter animation for up to one second, until an event calls
        // startPostponedEnterTransition.
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?,
    ) = inflater.inflate(
            LayoutIds.fragmentReaderStatus, container, false,
    )

    override fun onViewCreated(
            view: View, savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(
                view, savedInstanceState,
        )
        root = view.findViewById(
                ViewIds.readerStatusRoot,
        )
        statusText = view.findViewById(
                ViewIds.readerStatusText,
        )
        statusSubtitleText = view.findViewById(
                ViewIds.readerStatusSubtitleText,
        )
        statusText.setText(StringIds.readerStatusInitial)
        // The root stays hidden until an event or the connecting animation shows it.
        root.visibility = View.INVISIBLE

        appListDialog = view.findViewById(
                ViewIds.appListDialog,
        )
        appListOverlayBackground = view.findViewById(
                ViewIds.appListOverlayBackground,
        )
        appListOverlaySpeech = view.findViewById(
                ViewIds.appListOverlaySpeech,
        )
        appListDialogCancel = view.findViewById(
                ViewIds.appListDialogCancel,
        )
        accessibilityHelper = view.findViewById(
                ViewIds.accessibilityHelper,
        )

        appListAdapter = AppListAdapter(
                layoutInflater,
        )
        // Cancel goes through the activity's back handling, so it behaves like the back key.
        appListDialogCancel.setOnClickListener {
            activity?.onBackPressed()
        }

        view.findViewById<RecyclerView>(
                ViewIds.appList,
        ).apply {
            layoutManager = LinearLayoutManager(
                    requireContext(), LinearLayoutManager.VERTICAL, false,
            )
            adapter = appListAdapter
        }

        // -1f is the value passed in and compared back; the guideline moves only for any other
        // result.
        val guidelinePercent = guidelinePercent(this, -1f)
        if (guidelinePercent != -1f) {
            view.findViewById<Guideline>(
                    ViewIds.guideline,
            ).setGuidelinePercent(
                    guidelinePercent,
            )
        }
    }

    override fun onConnecting(
            event: PaymentEventState.ConnectingEvent,
    ) = showReaderStatus()

    /**
     * Shows the root with both texts hidden and clears every part of the app list.
     */
    override fun onPlainState(
            event: PaymentEventState.PlainStateEvent,
    ) {
        root.visibility = View.VISIBLE
        statusText.visibility = View.INVISIBLE
        statusSubtitleText.visibility = View.INVISIBLE
        statusText.setText(StringIds.readerStatusTitle)
        statusSubtitleText.setText(StringIds.readerStatusSubtitle)
        appListDialog.visibility = View.GONE
        appListOverlayBackground.visibility = View.GONE
        appListOverlaySpeech.visibility = View.GONE
        accessibilityHelper.visibility = View.GONE
        appListAdapter.apps = emptyList()
        appListAdapter.notifyDataSetChanged()
        startPostponedEnterTransition()
    }

    /**
     * Fills the list first. The dialog is shown here only after the first enter transition has
     * ended; before that, the transition listener shows it.
     */
    override fun onAppListItems(
            event: PaymentEventState.AppListItemsEvent,
    ) {
        root.visibility = View.VISIBLE
        statusText.visibility = View.INVISIBLE
        statusSubtitleText.visibility = View.INVISIBLE
        statusText.setText(StringIds.readerStatusTitle)
        statusSubtitleText.setText(StringIds.readerStatusSubtitle)
        appListAdapter.apps = event.appNames
        appListAdapter.notifyDataSetChanged()
        // The helper view appears only when the transaction's details are the Speech accessibility
        // mode.
        accessibilityHelper.visibility = if (event.paymentTransaction.details is AccessibilityMode.Speech)
            View.VISIBLE
        else View.GONE
        startPostponedEnterTransition()
        if (!firstEnter) {
            appListDialog.visibility = View.VISIBLE
            appListOverlayBackground.visibility = View.VISIBLE
            appListOverlaySpeech.visibility = View.VISIBLE
        }
    }

    /**
     * Clears the dialog and list and shows the status texts.
     */
    override fun onAppList(
            event: PaymentEventState.AppListEvent,
    ) {
        root.visibility = View.VISIBLE
        statusText.setText(StringIds.readerStatusTitle)
        statusSubtitleText.setText(StringIds.readerStatusSubtitle)
        // The slide-and-fade runs only when the texts are hidden, so a repeated event does not
        // animate them again.
        if (statusText.visibility == View.INVISIBLE) {
            val transition = createTransition()

            TransitionManager.beginDelayedTransition(root, transition)

            statusText.visibility = View.VISIBLE
            statusSubtitleText.visibility = View.VISIBLE
        }
        appListDialog.visibility = View.GONE
        appListOverlayBackground.visibility = View.GONE
        appListOverlaySpeech.visibility = View.GONE
        appListAdapter.apps = emptyList()
        appListAdapter.notifyDataSetChanged()
        accessibilityHelper.visibility = View.GONE
        startPostponedEnterTransition()
    }

    /**
     * Hides both texts and every part of the app list, leaving only the visible root.
     */
    override fun onNoApps(
            event: PaymentEventState.NoAppsEvent,
    ) {
        root.visibility = View.VISIBLE
        statusText.visibility = View.INVISIBLE
        statusSubtitleText.visibility = View.INVISIBLE
        appListDialog.visibility = View.GONE
        appListOverlayBackground.visibility = View.GONE
        appListOverlaySpeech.visibility = View.GONE
        accessibilityHelper.visibility = View.GONE
        appListAdapter.apps = emptyList()
        appListAdapter.notifyDataSetChanged()
        startPostponedEnterTransition()
    }

    /**
     * Combines a slide and a fade-in on both status texts, using the dimension resource as the
     * slide distance.
     */
    private fun createTransition(): Transition {
        val set = TransitionSet()
        val slideIn = SlideIn()
        slideIn.addTarget(statusSubtitleText)
        slideIn.addTarget(statusText)
        slideIn.setSlideDistance(resources.getDimension(DimenIds.slideInDistance))
        set.addTransition(slideIn)
        val fade = Fade()
        fade.setMode(Fade.IN)
        fade.addTarget(statusText)
        fade.addTarget(statusSubtitleText)
        set.addTransition(fade)
        return set
    }

    inner class AppListAdapter(
            val inflater: LayoutInflater,
    ) : RecyclerView.Adapter<AppViewHolder>() {

        /**
         * Replaced as a whole by the event callbacks, each of which calls notifyDataSetChanged
         * afterwards.
         */
        var apps = emptyList<String>()

        override fun onCreateViewHolder(
                parent: ViewGroup, viewType: Int,
        ) = AppViewHolder(
                inflater.inflate(
                        LayoutIds.appListItem, parent, false,
                )
        )

        override fun onBindViewHolder(
                holder: AppViewHolder, position: Int,
        ) {
            holder.bind(
                    apps[position]
            )
        }

        override fun getItemCount() = apps.size
    }

    inner class AppViewHolder(
            view: View,
    ) : RecyclerView.ViewHolder(view) {
        val label = itemView.findViewById<TextView>(ViewIds.appListItemText)

        init {
            itemView.setOnClickListener {
                // NO_POSITION is returned while the adapter is updating, and such a tap is
                // dropped.
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    // Sends the row index, so the index matches the order of the app names in the
                    // event.
                    handleAction(PaymentAction.SelectAppAction(position))
                }
            }
        }

        fun bind(text: String) {
            label.text = text
            // Also used as the content description, so screen readers read the app name.
            itemView.contentDescription = text
        }
    }

    /**
     * Called with no arguments, it returns a new ReaderStatusFragment as a PaymentFragment2.
     */
    companion object : () -> PaymentFragment2 {
        override fun invoke(): PaymentFragment2 = ReaderStatusFragment()
    }
}
