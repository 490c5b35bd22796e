package app.ui.base

import com.torlatro.sdk.features.Action
import com.torlatro.sdk.ui.TorlatroResult

/**
 * A screen of the SDK host that hands its outcome back through [controller].
 */
abstract class BaseFragment : navigation.BaseFragment() {

    inner class Controller {
        val action: Action get() = navigator().action

        /** Keeps [result] as the outcome; the screen stays. */
        fun failure(result: TorlatroResult) = navigator().setResult(result)

        fun success(result: TorlatroResult) = navigator().finish(result)

        /** Closes the screen with the outcome kept so far. */
        fun finish() = navigator().finish(null)
    }

    val controller get() = Controller()
}
