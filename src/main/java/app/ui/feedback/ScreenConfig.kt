package app.ui.feedback

import androidx.annotation.StringRes

/**
 * The status screen's texts while the buyer pays: once the code is scanned, and while the payment
 * is authorized.
 */
class ScreenConfig(@StringRes val scannedTitle: Int, @StringRes val authorizingTitle: Int)
