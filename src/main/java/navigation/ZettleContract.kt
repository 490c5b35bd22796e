package navigation

import com.torlatro.sdk.features.Action
import com.torlatro.sdk.features.FeatureConf
import com.torlatro.sdk.ui.TorlatroResult

/**
 * What the SDK screen host offers the fragments it shows: the action it runs, the feature that
 * handles it, and the way back to the caller.
 */
interface ZettleContract {
    val action: Action
    val feature: FeatureConf

    fun finish(result: TorlatroResult?)

    fun setResult(result: TorlatroResult)
}
