package nk

import androidx.fragment.app.Fragment
import com.torlatro.sdk.features.Action
import com.torlatro.sdk.features.FeatureConf
import com.torlatro.sdk.ui.TorlatroActivity
import com.torlatro.sdk.ui.TorlatroResult

/**
 * Base of the feature screens shown by the SDK screen host; [featureHost] reaches the host.
 */
abstract class FeatureFragment : Fragment() {

    class FeatureHost internal constructor(private val activity: TorlatroActivity) {
        fun action(): Action = activity.contract.action

        fun featureConf(): FeatureConf = activity.contract.feature

        fun finish(result: TorlatroResult) = activity.contract.finish(result)

        fun close() = activity.contract.finish(null)
    }

    fun featureHost(): FeatureHost = FeatureHost(requireActivity() as TorlatroActivity)
}
