package qrc.activation

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.Fragment
import qrc.R
import telvavo.ActivationFailure

/**
 * The sheet of an activation screen: what activating does, where it stands and the merchant's
 * choices (activate or retry, not now, QR payments on or off).
 */
abstract class ActivationSheet : Fragment() {
    private var status: TextView? = null
    private var start: Button? = null
    private var enabled: Switch? = null

    abstract fun createContentView(): View

    protected abstract fun activate()

    protected abstract fun cancel()

    protected abstract fun progress(step: Int, done: Boolean)

    protected abstract fun enable(enabled: Boolean)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.qrc_activation_sheet, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val content = createContentView()
        (content.parent as? ViewGroup)?.removeView(content)
        view.findViewById<ViewGroup>(R.id.qrc_activation_content).addView(content)
        status = view.findViewById(R.id.qrc_activation_status)
        start = view.findViewById<Button>(R.id.qrc_activation_start).apply { setOnClickListener { activate() } }
        view.findViewById<View>(R.id.qrc_activation_cancel).setOnClickListener { cancel() }
        enabled = view.findViewById<Switch>(R.id.qrc_activation_switch).apply {
            setOnCheckedChangeListener { button, checked -> if (button.isPressed) enable(checked) }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        status = null
        start = null
        enabled = null
    }

    /** With no failure, QR payments are not activated yet: the merchant is offered the activation. */
    fun showError(failure: ActivationFailure?) {
        status?.setText(when {
            failure == null -> R.string.qrc_activation_description
            failure === ActivationFailure.NoLocation -> R.string.qrc_activation_failed_location
            else -> R.string.qrc_activation_failed
        })
        start?.apply { visibility = View.VISIBLE; setText(if (failure == null) R.string.qrc_activation_start else R.string.qrc_activation_retry) }
    }

    fun showCountdown(step: Int) {
        status?.text = getString(R.string.qrc_activation_progress, step + 1)
        start?.visibility = View.GONE
        progress(step, step == 2)
    }

    fun showReady(ready: Boolean) {
        status?.setText(R.string.qrc_activation_ready)
        start?.visibility = View.GONE
        enabled?.apply { visibility = View.VISIBLE; isChecked = ready }
    }

    fun startIntent(intent: Intent?) {
        intent?.let { startActivity(it) }
    }
}

/**
 * An activation screen: it shows its sheet once the activation has something to show.
 */
abstract class ActivationScreen : Fragment() {
    protected abstract fun createSheet(): ActivationSheet

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.qrc_activation_screen, container, false)

    fun handleState(state: ActivationState) {
        if (state is ActivationState.Error || state is ActivationState.Countdown || state is ActivationState.Ready) showSheet()
    }

    private fun showSheet() {
        if (childFragmentManager.findFragmentById(R.id.qrc_activation_sheet) != null || view == null) return
        childFragmentManager.beginTransaction().replace(R.id.qrc_activation_sheet, createSheet()).commit()
    }
}

/** The activation screen of the PayPal QR feature. */
abstract class ActiveObservers : ActivationScreen() {
    abstract fun createPresenter(): com.torlatro.sdk.feature.qrc.ui.activation.TelvaVoBottomSheetBase

    override fun createSheet(): ActivationSheet = createPresenter()
}

/** The activation screen of the Venmo QR feature. */
abstract class TelvaVoFragmentBase : ActivationScreen() {
    abstract fun createContent(): com.torlatro.sdk.feature.qrc.ui.activation.ActivationBottomSheetContent

    override fun createSheet(): ActivationSheet = createContent()

    fun onActivationState(state: ActivationState) = handleState(state)

    fun createActivationController() = ActivationController(this)
}

/** Shows a Venmo activation screen's sheet on demand. */
class ActivationController(private val screen: TelvaVoFragmentBase) {
    fun show(state: ActivationState) = screen.handleState(state)
}
