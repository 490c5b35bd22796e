package actions

import android.app.Activity
import com.torlatro.sdk.features.Action

/** The action the SDK screen host was opened with (ActionUtils puts it in the intent). */
object ActivityActions {
    fun currentAction(activity: Activity): Action? =
        activity.intent.getParcelableExtra("TorlatroSDKActivity::Action")
}
