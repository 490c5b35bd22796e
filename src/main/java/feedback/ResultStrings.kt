package feedback

import androidx.annotation.StringRes
import qrc.R

/**
 * The texts of a failed QR payment's screen, per failure.
 */
class ResultStrings {
    @StringRes fun cancelledTitle() = R.string.qrc_cancelled_title
    @StringRes fun cancelledByBuyerSubtitle() = R.string.qrc_cancelled_by_buyer
    @StringRes fun networkErrorTitle() = R.string.qrc_network_error_title
    @StringRes fun networkErrorSubtitle() = R.string.qrc_network_error_subtitle
    @StringRes fun productWithoutDescriptionTitle() = R.string.qrc_product_without_description_title
    @StringRes fun productWithoutDescriptionSubtitle() = R.string.qrc_product_without_description_subtitle
    @StringRes fun timeoutTitle() = R.string.qrc_timeout_title
    @StringRes fun timeoutSubtitle() = R.string.qrc_timeout_subtitle
    @StringRes fun locationFetchFailedTitle() = R.string.qrc_location_failed_title
    @StringRes fun activationNotCompletedTitle() = R.string.qrc_activation_not_completed_title
    @StringRes fun activationNotCompletedSubtitle() = R.string.qrc_activation_not_completed_subtitle
    @StringRes fun genericErrorTitle() = R.string.qrc_generic_error_title
    @StringRes fun genericErrorSubtitle() = R.string.qrc_generic_error_subtitle
    @StringRes fun dismissButtonText() = R.string.qrc_done
}
