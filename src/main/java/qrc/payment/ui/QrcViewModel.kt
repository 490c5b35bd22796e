package qrc.payment.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.torlatro.sdk.feature.qrc.model.QrcCheckout
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentDependencies
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentViewModel
import qrc.activation.InfoLink
import java.util.UUID

/**
 * The Venmo QR payment screens' view model.
 */
class QrcViewModel(
    private val dependencies: QrcPaymentDependencies,
    override val paymentId: UUID,
    override val checkout: QrcCheckout,
    override val checkoutReference: String?,
) : QrcPaymentViewModel() {
    override val sessionRepository get() = dependencies.logger
    override val analytics get() = dependencies.analytics
    override val transactionFlow get() = dependencies.transactionFlow
    override val preferences get() = dependencies.preferences
    override val qrCodeRenderer get() = dependencies.qrCodeRenderer
    override val links get() = dependencies.links
    override val termsNavigator get() = dependencies.termsNavigator

    @get:JvmName("getStateLiveData")
    val state get() = getState()

    fun start() = onStart()

    fun dismiss() = onDismiss()

    fun shouldShowInfo() = consumeFlag()

    fun renderQrCode(payload: String, size: Int) = loadQrCode(payload, size)

    /** The info screen is on view. */
    fun load() = dependencies.transactionAnalytics.sendInfoScreenViewed()

    fun onViewDestroyed() = dependencies.transactionAnalytics.sendInfoScreenClosed()

    fun createLinkIntent(link: InfoLink) = getLinkIntent(link)

    fun onSetupCompleted() = onPaymentFinished()

    class QrcViewModelFactory(
        private val context: Context,
        private val paymentId: UUID,
        private val checkout: QrcCheckout,
        private val reference: String?,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            QrcViewModel(QrcPaymentDependencies(context, QrcPaymentType.Venmo, paymentId), paymentId, checkout, reference) as T
    }
}
