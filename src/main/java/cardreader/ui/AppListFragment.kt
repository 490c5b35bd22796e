package cardreader.ui

import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment2

/**
 * The payment step while the card is authorized after an app was chosen: it shows nothing of its own over
 * the host's background (the reader status screen shows the apps to choose from).
 */
class AppListFragment : PaymentFragment2() {
    companion object FACTORY : () -> AppListFragment {
        override fun invoke() = AppListFragment()
    }
}
