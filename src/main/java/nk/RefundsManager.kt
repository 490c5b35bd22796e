package nk

import androidx.fragment.app.Fragment
import com.torlatro.sdk.features.Action
import com.torlatro.sdk.features.FeatureConf
import com.torlatro.sdk.ui.TorlatroActivity
import com.torlatro.sdk.ui.TorlatroResult

/**
 * Base of the refund screen shown by the SDK screen host; [refundController] hands the refund's
 * result back to the host.
 */
abstract class RefundsManager : Fragment() {

    class RefundController internal constructor(private val activity: TorlatroActivity) {
        val action: Action get() = activity.contract.action

        val feature: FeatureConf get() = activity.contract.feature

        fun cancel() = activity.contract.finish(TorlatroResult.Cancelled.CANCELLED)

        fun dispatch(result: TorlatroResult) = activity.contract.finish(result)

        /** Keeps [result] as the outcome; the screen stays until [close]. */
        fun setResult(result: TorlatroResult) = activity.contract.setResult(result)

        /** Closes the screen with the outcome kept so far. */
        fun close() = activity.contract.finish(null)
    }

    val refundController: RefundController get() = RefundController(requireActivity() as TorlatroActivity)
}
