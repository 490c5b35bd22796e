package navigation

import androidx.fragment.app.Fragment
import com.torlatro.sdk.ui.TorlatroActivity

/**
 * Base of the screens shown inside the SDK screen host; [navigator] is the host's contract.
 */
abstract class BaseFragment : Fragment() {
    fun navigator(): ZettleContract = (requireActivity() as TorlatroActivity).contract

    /**
     * The fragment manager this fragment is added to, or null once it is detached.
     */
    val parentFragmentManagerOrNull get() = if (isAdded) parentFragmentManager else null
}
