package app.qrc.payment

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.torlatro.sdk.feature.qrc.model.QrcCheckout
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentDependencies
import qrc.R
import qrc.activation.InfoLink
import java.util.UUID

/**
 * The PayPal QR payment screens' view model.
 */
class QrcPaymentViewModel(
    private val dependencies: QrcPaymentDependencies,
    override val paymentId: UUID,
    override val checkout: QrcCheckout,
    override val checkoutReference: String?,
    private val linkText: String,
) : com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentViewModel() {
    override val sessionRepository get() = dependencies.logger
    override val analytics get() = dependencies.analytics
    override val transactionFlow get() = dependencies.transactionFlow
    override val preferences get() = dependencies.preferences
    override val qrCodeRenderer get() = dependencies.qrCodeRenderer
    override val links get() = dependencies.links
    override val termsNavigator get() = dependencies.termsNavigator

    @get:JvmName("getStateLiveData")
    val state get() = getState()

    fun load() = onStart()

    fun cancel() = onBackPressed()

    fun dismiss() = onDismiss()

    fun shouldShowInfoScreen() = consumeFlag()

    fun createQrBitmap(payload: String, size: Int) = loadQrCode(payload, size)

    /** The info screen is on view. */
    fun start() = dependencies.transactionAnalytics.sendInfoScreenViewed()

    fun stop() = dependencies.transactionAnalytics.sendInfoScreenClosed()

    fun linkUrl() = links.urls[InfoLink.READ_MORE]

    fun linkText() = linkText

    fun buildLinkIntent(link: InfoLink) = getLinkIntent(link)

    class Factory(
        private val context: Context,
        private val paymentId: UUID,
        private val checkout: QrcCheckout,
        private val reference: String?,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = QrcPaymentViewModel(
            QrcPaymentDependencies(context, QrcPaymentType.PayPal, paymentId),
            paymentId,
            checkout,
            reference,
            context.getString(R.string.qrc_info_privacy_label),
        ) as T
    }
}
