/*
 * Drives the card-reader payment screen from payment events: each state handler refreshes the
 * reader image, formatted amount, installment label and card-presentation prompt, then updates the
 * animations. onCreate sets transitionPending and postpones the enter transition for up to one
 * second. Handlers that run during that time store their animation work in postponedAction, and
 * the enter transition's end listener runs it. Animations move readerImage between anchor views
 * with a ChangeBounds transition, and start follow-up drawables only if the fragment is still
 * resumed when the transition ends. An app-selection list reports the tapped row's position back
 * as a selection action.
 */
package paymentui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import androidx.transition.ChangeBounds
import androidx.transition.Transition
import androidx.transition.TransitionListenerAdapter
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import accessibility.AccessibilityUtils.announce
import accessibility.AccessibilityUtils.focusAndAnnounce
import accessibility.AccessibilityUtils.getAccessibilityManager
import app.cardpayment.CardholderPrompt
import app.cardpayment.ChargingState
import app.cardpayment.PaymentTransaction
import app.cardpayment.ReaderDescriptor
import com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment2 as BasePaymentFragment
import com.torlatro.sdk.feature.cardreader.ui.util.AnimatableCallback
import com.torlatro.sdk.feature.cardreader.ui.util.CurrencyFormatKt.formatAmountParts
import com.torlatro.sdk.feature.cardreader.ui.CardReaderFeature
import cardreader.feature.ColorIds
import cardreader.feature.ColorRes
import cardreader.feature.DimenIds
import cardreader.feature.IntegerRes
import cardreader.feature.LayoutIds
import cardreader.feature.StringIds
import cardreader.feature.ThemeIds
import cardreader.feature.ViewIds
import app.logging.Logger2 as Log
import log.cardReader
import app.payment3.CardReaderPayment.PaymentAction
import app.payment3.CardReaderPayment.PaymentEventState
import app.reader.display.ReaderDisplayMapper
import card.reader.Translations

import java.util.concurrent.TimeUnit

/**
 * Overrides the event callbacks of BasePaymentFragment; the companion object lets the class itself
 * be passed wherever a () -> PaymentFragment2 factory is expected.
 */
internal class PaymentFragment2 : BasePaymentFragment() {
    /**
     * Fixed value handed to the base class through this override.
     */
    override val backgroundColor: Int
        get() = 4

    /**
     * Animated drawables currently shown in frontAnimationView and backgroundAnimationView, kept
     * so later calls and stopAnimations can detach their callbacks and stop them.
     */
    private var frontDrawable: AnimatedVectorDrawableCompat? = null
    private var backgroundDrawable: AnimatedVectorDrawableCompat? = null
    /**
     * True from onCreate until the enter transition ends; while true, onPlainState and
     * onCardInserted defer their animation work instead of running it.
     */
    private var transitionPending = false
    /**
     * Work deferred until the enter transition ends; each deferring handler replaces it, so only
     * the latest state's work runs, and stopAnimations clears it.
     */
    private var postponedAction: (() -> Unit)? = null

    /**
     * Views bound in onViewCreated; reading any of them before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var paymentRoot: ConstraintLayout
    private lateinit var viewAmount: OttoTotalAmountComponent
    private lateinit var readerImage: ImageView
    private lateinit var frontAnimationView: ImageView
    private lateinit var readerBackground: ImageView
    private lateinit var readerPreviousBackground: ImageView
    private lateinit var backgroundAnimationView: ImageView
    private lateinit var installmentsOptionView: TextView
    private lateinit var cardPresentType: TextView
    private lateinit var groupdConaclessProviders: View
    private lateinit var batteryIcon: ImageView
    private lateinit var accessibilityGroup: View
    private lateinit var appListOverlay: View
    private lateinit var appListDialog: View
    private lateinit var appListAdapter: AppListAdapter
    private lateinit var readerDeprecationBanner: View
    private lateinit var footerView: View

    /**
     * Created fresh by each animateReaderBackground call and shown in frontAnimationView after the
     * processing fade; other handlers only stop it.
     */
    private var loadingSpinner: CircularProgressDrawable? = null

    /**
     * Hides the app list, refreshes the amount and prompts, then either defers the background
     * animation until the enter transition ends or sets the matching background and animates at
     * once.
     */
    override fun onPlainState(event: PaymentEventState.PlainStateEvent) {
        appListOverlay.setVisibility(View.GONE)
        appListDialog.setVisibility(View.GONE)

        updateReaderImage(reader = event.reader)

        viewAmount.setOttoAmount(
            formatAmountParts(event.paymentTransaction.currency, event.paymentTransaction.amount)
        )

        updateInstallments(event.paymentTransaction)
        updateCardPresentType(reader = event.reader, transaction = event.paymentTransaction)

        // INVISIBLE rather than GONE keeps the providers' layout space while hiding them.
        groupdConaclessProviders.setVisibility(View.INVISIBLE)

        if (transitionPending) {
            // Clears the current background so nothing stale shows while the deferred
            // animateReaderBackground waits for the transition.
            readerBackground.setImageDrawable(null)
            postponedAction = {
                updateBatteryIcon(reader = event.reader)
                animateReaderBackground()
            }
            startPostponedEnterTransition()
        } else {
            // Drops any action left from an earlier deferral before animating directly.
            postponedAction = null

            // Only the ScaChallenge verification method gets its own background; every other
            // method uses the default one.
            val backgroundRes = if (
                event.paymentTransaction.verificationMethod ==
                CardholderPrompt.ScaChallenge
            ) {
                ColorRes.scaChallengeBackground
            } else {
                ColorRes.defaultReaderBackground
            }

            // Goes into the previous-background view; animateReaderBackground later puts the
            // processing drawable into readerBackground when its transition ends.
            readerPreviousBackground.setImageDrawable(
                VectorDrawableCompat.create(resources, backgroundRes, null)
            )
            animateReaderBackground()
            updateBatteryIcon(reader = event.reader)
        }
    }

    /**
     * Besides the base handling, stops every running drawable and clears any deferred action.
     */
    override fun onDefaultState() {
        super.onDefaultState()

        stopAnimations()
    }

    /**
     * Shows the app-selection dialog over the screen: clears the front animation, stops the
     * spinner and loads the names into the list.
     */
    override fun onAppListItems(event: PaymentEventState.AppListItemsEvent) {
        updateReaderImage(reader = event.reader)

        frontAnimationView.setImageDrawable(null)
        loadingSpinner?.stop()

        viewAmount.setOttoAmount(
            formatAmountParts(event.paymentTransaction.currency, event.paymentTransaction.amount)
        )

        updateInstallments(event.paymentTransaction)
        updateCardPresentType(reader = event.reader, transaction = event.paymentTransaction)

        appListOverlay.setVisibility(View.VISIBLE)
        appListDialog.setVisibility(View.VISIBLE)

        appListAdapter.appNames = event.appNames
        // The whole list is replaced, so the adapter is told that all data changed rather than
        // individual rows.
        appListAdapter.notifyDataSetChanged()
    }

    /**
     * Hides the banner and app list, refreshes the prompts, then starts either the contactless
     * front animation or the reader-moving background animation.
     */
    override fun onCardInserted(event: PaymentEventState.PresentCardEvent) {
        readerDeprecationBanner.setVisibility(View.GONE)
        appListOverlay.setVisibility(View.GONE)
        appListDialog.setVisibility(View.GONE)

        updateReaderImage(reader = event.reader)

        viewAmount.setOttoAmount(
            formatAmountParts(event.paymentTransaction.currency, event.paymentTransaction.amount)
        )

        updateInstallments(event.paymentTransaction)
        updateCardPresentType(reader = event.reader, transaction = event.paymentTransaction)

        // Contactless only when getSigned() is true and the method is neither ScaChallenge nor
        // PresentChip. For example, a reader whose getSigned() is true with method PresentChip
        // gives false, so the providers stay invisible and startBackgroundAnimation runs.
        val contactless = event.reader.connection.getSigned() &&
            (event.paymentTransaction.verificationMethod != CardholderPrompt.ScaChallenge) &&
            (event.paymentTransaction.verificationMethod != CardholderPrompt.PresentChip)

        groupdConaclessProviders.setVisibility(if (contactless) View.VISIBLE else View.INVISIBLE)

        val backgroundRes = if (event.paymentTransaction.verificationMethod == CardholderPrompt.ScaChallenge) {
            ColorRes.scaChallengeBackground
        } else {
            ColorRes.defaultReaderBackground
        }

        readerBackground.setImageDrawable(
            VectorDrawableCompat.create(resources, backgroundRes, null)
        )

        loadingSpinner?.stop()

        if (transitionPending) {
            // The reader is held in a local so the deferred lambda uses this event's reader.
            val reader = event.reader

            postponedAction = {
                updateBatteryIcon(reader = reader)
                if (contactless) {
                    startFrontAnimation(reader = reader)
                } else {
                    startBackgroundAnimation(reader = reader)
                }
            }

            startPostponedEnterTransition()
        } else {
            // With no pending transition, the battery icon and the matching animation are
            // updated right away.
            updateBatteryIcon(reader = event.reader)
            if (contactless) {
                startFrontAnimation(reader = event.reader)
            } else {
                startBackgroundAnimation(reader = event.reader)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The listener is added before postponing, so the deferred action runs when the transition
        // ends, whether it was started by a handler or by the timeout.
        super.onCreate(savedInstanceState)

        // Runs the deferred state update once the enter transition has finished.
        (enterTransition as? Transition)?.apply {
            addListener(object : TransitionListenerAdapter() {
                override fun onTransitionEnd(transition: Transition) {
                    transitionPending = false
                    postponedAction?.invoke()
                }
            })
        }

        transitionPending = true

        // The transition is postponed until startPostponedEnterTransition is called or one second
        // passes, whichever comes first.
        postponeEnterTransition(1L, TimeUnit.SECONDS)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Not attached here because the fragment manager adds the returned view to the container
        // itself.
        return inflater.inflate(
            LayoutIds.paymentFragment,
            container,
            /* attachToRoot = */ false
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Stops the drawables and drops any deferred action once the view hierarchy is gone.
        stopAnimations()
    }

    @SuppressLint("SwitchIntDef")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        announce(
            getAccessibilityManager(requireContext()),
            getString(StringIds.paymentScreenAnnouncement)
        )

        paymentRoot = view.findViewById(ViewIds.paymentRoot)
        readerImage = view.findViewById(ViewIds.readerImage)
        viewAmount = view.findViewById(ViewIds.viewAmount)
        frontAnimationView = view.findViewById(ViewIds.frontAnimationView)
        backgroundAnimationView = view.findViewById(ViewIds.backgroundAnimationView)
        installmentsOptionView = view.findViewById(ViewIds.installmentsOption)
        cardPresentType = view.findViewById(ViewIds.cardPresentType)
        groupdConaclessProviders = view.findViewById(ViewIds.contactlessProviders)
        batteryIcon = view.findViewById(ViewIds.batteryIcon)
        accessibilityGroup = view.findViewById(ViewIds.accessibilityGroup)
        readerBackground = view.findViewById(ViewIds.readerBackground)
        readerPreviousBackground = view.findViewById(ViewIds.readerPreviousBackground)
        readerDeprecationBanner = view.findViewById(ViewIds.readerDeprecationBanner)

        // The banner starts hidden; tapping it opens the account page.
        readerDeprecationBanner.setVisibility(View.GONE)
        readerDeprecationBanner.setOnClickListener { openAccountPage() }

        footerView = view.findViewById(ViewIds.footer)

        // Maps the base class's value to a drawable; 1 and any value not listed share the default
        // resource.
        val readerBackgroundRes = when (getPreviousBackground()) {
            1 -> ColorRes.previousBackgroundDefault
            2 -> ColorRes.previousBackgroundForType2
            3 -> ColorRes.previousBackgroundForType3
            5 -> ColorRes.previousBackgroundForType5
            else -> ColorRes.previousBackgroundDefault
        }

        readerPreviousBackground.setImageDrawable(
            VectorDrawableCompat.create(resources, readerBackgroundRes, null)
        )

        view.findViewById<View>(ViewIds.cancelButton).setOnClickListener {
            // Cancelling is reported to the base class as CancelAction.
            handleAction(PaymentAction.CancelAction)
        }

        appListDialog = view.findViewById(ViewIds.appListDialog)
        appListOverlay = view.findViewById(ViewIds.appListOverlay)
        // The adapter inflates rows with the fragment's own layoutInflater.
        appListAdapter = AppListAdapter(layoutInflater)

        val appList = view.findViewById<RecyclerView>(ViewIds.appList)

        appList.layoutManager = LinearLayoutManager(
            requireContext(), RecyclerView.VERTICAL, false
        )

        appList.adapter = appListAdapter
    }

    /**
     * Resolves the link text through the host's translations and opens it with ACTION_VIEW.
     */
    private fun openAccountPage() {
        val url = CardReaderFeature.container.host.translateById(
            Translations.TranslationScope.Account,
            StringIds.readerDeprecationLink
        )

        try {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(url)
                )
            )
        } catch (error: ActivityNotFoundException) {
            // When no app can handle the link, the error is logged and the screen stays as it is.
            Log.cardReader.error("Error, no activity found to handle $url", error)
        }
    }

    /**
     * Chooses the prompt text by order: the verification method wins over the reader flags. For
     * example, a reader with both flags true but method PresentChip shows the insert text, and a
     * reader with both flags false falls through to insert as well.
     */
    private fun updateCardPresentType(
        reader: ReaderDescriptor,
        transaction: PaymentTransaction
    ) {
        val isContactless = reader.connection.getSigned()
        val isDip = reader.connection.getExtended()

        val messageId = when {
            transaction.verificationMethod == CardholderPrompt.ScaChallenge -> {
                StringIds.cardPresentScaChallenge
            }

            transaction.verificationMethod == CardholderPrompt.PresentChip -> {
                StringIds.cardPresentInsert
            }

            isContactless && isDip -> {
                StringIds.cardPresentTapOrInsert
            }

            isContactless && !isDip -> {
                StringIds.cardPresentTap
            }

            else -> StringIds.cardPresentInsert
        }

        cardPresentType.setText(messageId)
        // The content description is set to the same resolved string that is shown.
        cardPresentType.setContentDescription(getString(messageId))

        val style = if (transaction.verificationMethod == CardholderPrompt.ScaChallenge) {
            ThemeIds.cardPresentTypeScaChallenge
        } else {
            ThemeIds.cardPresentTypeDefault
        }

        // The ScaChallenge style is applied only with that verification method; every other prompt
        // uses the default style.
        TextViewCompat.setTextAppearance(cardPresentType, style)

        // Moves accessibility focus to the group and announces it after each prompt refresh.
        focusAndAnnounce(accessibilityGroup)
    }

    private fun updateInstallments(transaction: PaymentTransaction) {
        // A null label means no installment option, so the view is removed from the layout.
        val installmentText = transaction.formatQuantityLabel()

        if (installmentText == null) {
            installmentsOptionView.setVisibility(View.GONE)
        } else {
            installmentsOptionView.setText(installmentText)
            installmentsOptionView.setVisibility(View.VISIBLE)
        }
    }

    private fun updateReaderImage(
        reader: ReaderDescriptor
    ) {
        // The picture depends on both model and color of the reader.
        val displayResource = ReaderDisplayMapper.map(
            model = reader.model,
            color = reader.color
        )

        readerImage.setImageResource(displayResource.imageRes)
        readerPreviousBackground.setVisibility(View.VISIBLE)
    }

    /**
     * Shows and fades in the battery icon only for ChargingState.LowLevel; any other state hides
     * it.
     */
    private fun updateBatteryIcon(reader: ReaderDescriptor) {
        if (reader.chargingState != ChargingState.LowLevel) {
            batteryIcon.setVisibility(View.GONE)
            return
        }

        batteryIcon.setAlpha(0.0f)
        batteryIcon.setVisibility(View.VISIBLE)

        ObjectAnimator.ofFloat(batteryIcon, "alpha", 0.0f, 1.0f).apply {
            duration = resources.getInteger(IntegerRes.transitionDuration).toLong()

            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Alpha is forced to 1 at the end, because onAnimationEnd also fires on cancel
                    // and the icon would otherwise stay partly faded.
                    batteryIcon.setAlpha(1.0f)
                }
            })
        }.start()
    }

    /**
     * Moves readerImage to the processing anchors with a ChangeBounds transition; when it ends
     * while resumed, it starts the processing background and fades the front view out, then
     * replaces it with a new spinner.
     */
    private fun animateReaderBackground() {
        loadingSpinner = CircularProgressDrawable(
            requireContext()
        ).also {
            it.setStrokeWidth(
                resources.getDimension(DimenIds.spinnerStrokeWidth)
            )

            it.setColorSchemeColors(
                *intArrayOf(
                    ResourcesCompat.getColor(
                        resources,
                        ColorIds.spinnerColor,
                        null
                    )
                )
            )
        }

        // Callbacks are detached before stopping the old background drawable, and its view is
        // cleared.
        backgroundDrawable?.clearAnimationCallbacks()
        backgroundDrawable?.stop()
        backgroundAnimationView.setImageDrawable(null)

        // Copies the current constraints so only readerImage's top and bottom links change.
        val constraintSet = ConstraintSet()

        constraintSet.clone(paymentRoot)

        constraintSet.connect(
            ViewIds.readerImage,
            ConstraintSet.BOTTOM,
            ViewIds.processingBottomAnchor,
            ConstraintSet.TOP,
            0
        )

        constraintSet.connect(
            ViewIds.readerImage,
            ConstraintSet.TOP,
            ViewIds.processingTopAnchor,
            ConstraintSet.BOTTOM,
            0
        )

        // Applied before beginDelayedTransition, which still animates because the new bounds take
        // effect only at the next layout pass.
        constraintSet.applyTo(paymentRoot)

        TransitionSet().apply {
            val changeBounds = ChangeBounds()

            changeBounds.addTarget(
                readerImage
            )

            addTransition(
                changeBounds
            )

            setDuration(
                resources.getInteger(IntegerRes.transitionDuration).toLong()
            )

            addListener(object : TransitionListenerAdapter() {
                override fun onTransitionEnd(transition: Transition) {
                    // The transition can end after the fragment has paused; then no drawable or
                    // fade starts.
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {

                        val processingDrawable = AnimatedVectorDrawableCompat.create(
                            requireContext(),
                            ColorRes.processingBackground
                        )

                        readerBackground.setImageDrawable(
                            processingDrawable
                        )

                        ObjectAnimator.ofFloat(
                            frontAnimationView,
                            "alpha",
                            1.0f,
                            0.0f
                        ).apply {
                            duration = resources.getInteger(
                                IntegerRes.transitionDuration
                            ).toLong()

                            addListener(object : AnimatorListenerAdapter() {
                                override fun onAnimationEnd(animation: Animator) {
                                    // stopAnimations runs first because it stops the spinner and
                                    // clears frontAnimationView; the new spinner is set and
                                    // started only afterwards.
                                    stopAnimations()
                                    frontAnimationView.setAlpha(1.0f)
                                    frontAnimationView.setImageDrawable(loadingSpinner)
                                    loadingSpinner?.start()
                                }
                            })
                        }.start()

                        // AnimatedVectorDrawableCompat.create returns null when the resource can't
                        // be loaded, so the start is skipped then.
                        processingDrawable?.start()
                    }
                }
            })

            TransitionManager.beginDelayedTransition(paymentRoot, this)
        }
    }

    private fun startFrontAnimation(reader: ReaderDescriptor) {
        // White and Unknown readers share one drawable; the when covers each ReaderColor listed.
        val backAnimationDrawableRes = when (reader.color) {
            ReaderColor.White, ReaderColor.Unknown -> ColorRes.frontAnimationWhite
            ReaderColor.Black -> ColorRes.frontAnimationBlack
            ReaderColor.Ocean -> ColorRes.frontAnimationOcean
        }

        // Creates the front drawable and shows it at once, then starts it and registers an
        // AnimatableCallback on it.
        frontDrawable = AnimatedVectorDrawableCompat.create(requireContext(), backAnimationDrawableRes).also {
            frontAnimationView.setImageDrawable(it)
        }

        frontDrawable?.let {
            it.start()

            it.registerAnimationCallback(
                AnimatableCallback(frontAnimationView, it)
            )
        }

        // Replaces any earlier background drawable without stopping it first; stopAnimations or
        // the next animation call stops it.
        backgroundDrawable = AnimatedVectorDrawableCompat.create(requireContext(), ColorRes.contactlessBackgroundAnimation).also {
            backgroundAnimationView.setImageDrawable(it)
        }

        backgroundDrawable?.let {
            it.registerAnimationCallback(
                AnimatableCallback(backgroundAnimationView, it)
            )

            it.start()
        }
    }

    /**
     * Moves readerImage to the present-card anchors and stops both running drawables, then starts
     * the color-matched background animation once the move ends while resumed.
     */
    private fun startBackgroundAnimation(reader: ReaderDescriptor) {
        val backgroundDrawableRes = when (reader.color) {
            ReaderColor.White, ReaderColor.Unknown -> ColorRes.backgroundAnimationWhite
            ReaderColor.Black -> ColorRes.backgroundAnimationBlack
            ReaderColor.Ocean -> ColorRes.backgroundAnimationOcean
        }

        // Constraints are applied right away; the delayed transition below still animates the move
        // for the same layout-pass reason as in animateReaderBackground.
        val constraintSet = ConstraintSet().apply {
            clone(paymentRoot)

            connect(
                ViewIds.readerImage,
                ConstraintSet.BOTTOM,
                ViewIds.presentCardBottomAnchor,
                ConstraintSet.TOP,
                0
            )

            connect(
                ViewIds.readerImage,
                ConstraintSet.TOP,
                ViewIds.presentCardTopAnchor,
                ConstraintSet.BOTTOM,
                0
            )

            applyTo(paymentRoot)
        }

        // Both drawables are stopped and their callbacks detached before the move, so nothing
        // keeps animating while readerImage travels.
        backgroundDrawable?.clearAnimationCallbacks()
        backgroundDrawable?.stop()
        frontDrawable?.clearAnimationCallbacks()
        frontDrawable?.stop()

        TransitionSet().apply {
            addTransition(
                ChangeBounds()
            )

            setDuration(
                resources.getInteger(IntegerRes.transitionDuration).toLong()
            )

            addTarget(
                readerImage
            )

            addListener(object : TransitionListenerAdapter() {
                override fun onTransitionEnd(transition: Transition) {
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {

                        backgroundDrawable = AnimatedVectorDrawableCompat.create(
                            requireContext(),
                            backgroundDrawableRes
                        ).also {
                            backgroundAnimationView.setImageDrawable(it)
                        }

                        backgroundDrawable?.let {
                            it.registerAnimationCallback(
                                AnimatableCallback(backgroundAnimationView, it)
                            )

                            it.start()
                        }
                    }
                }
            })

            // Passing this set starts the ChangeBounds on readerImage at the next layout.
            TransitionManager.beginDelayedTransition(paymentRoot, this)
        }
    }

    /**
     * Detaches callbacks, stops every drawable and the spinner, clears both animation views and
     * drops any deferred action; the drawable fields keep their references.
     */
    private fun stopAnimations() {
        frontDrawable.also {
            it?.clearAnimationCallbacks()
        }

        backgroundDrawable.also {
            it?.clearAnimationCallbacks()
        }

        frontDrawable?.stop()
        backgroundDrawable?.stop()
        loadingSpinner?.stop()

        backgroundAnimationView.setImageDrawable(null)
        frontAnimationView.setImageDrawable(null)

        postponedAction = null
    }

    /**
     * Row holder whose click sends the row position as the selected app index.
     */
    inner class AppViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val label = view.findViewById<TextView>(ViewIds.appName)

        init {
            view.setOnClickListener {
                val position = adapterPosition
                // NO_POSITION occurs while the row is being removed or a layout is pending; such
                // clicks are ignored.
                if (position != RecyclerView.NO_POSITION) {
                    handleAction(PaymentAction.SelectAppAction(index = position))
                }
            }
        }
    }

    /**
     * List adapter whose rows are indexed the same way as the SelectAppAction index.
     */
    inner class AppListAdapter(val inflater: LayoutInflater) : RecyclerView.Adapter<AppViewHolder>() {

        /**
         * Replaced as a whole by onAppListItems, followed by notifyDataSetChanged.
         */
        var appNames: List<String> = emptyList()

        override fun onBindViewHolder(holder: AppViewHolder, position: Int) {
            // position is always below getItemCount, so indexing appNames stays in range.
            holder.label.setText(
                appNames[position]
            )
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
            return AppViewHolder(
                inflater.inflate(
                    LayoutIds.appListItem,
                    parent,
                    false
                )
            )
        }

        override fun getItemCount(): Int {
            return appNames.size
        }
    }

    /**
     * Creates a new fragment each time the companion is invoked.
     */
    companion object : () -> PaymentFragment2 {
        override fun invoke(): PaymentFragment2 {
            return PaymentFragment2()
        }
    }
}
