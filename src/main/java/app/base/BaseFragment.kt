package app.base

import com.torlatro.sdk.features.Action
import com.torlatro.sdk.ui.TorlatroResult
import navigation.ZettleContract

/** A screen of the SDK host that hands its outcome back through [resultNavigator]. */
abstract class BaseFragment : navigation.BaseFragment() {
    val resultNavigator: ResultNavigator get() = ResultNavigator(navigator())
}

/** The host as such a screen sees it: the action it runs, and the way back with an outcome. */
class ResultNavigator(private val host: ZettleContract) {
    val action: Action get() = host.action

    fun deliverResult(result: TorlatroResult) = host.finish(result)
}
