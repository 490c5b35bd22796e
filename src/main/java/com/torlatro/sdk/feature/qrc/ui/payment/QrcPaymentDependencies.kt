package com.torlatro.sdk.feature.qrc.ui.payment

import android.content.Context
import app.logging.Logger2
import app.ui.feedback.BitmapLoader
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import context.factory.KeyTag
import context.factory.Keys
import core.ZettleSdk
import qrc.R
import qrc.activation.QrCodeLinks
import qrc.analytics.AnalyticsMapper
import qrc.analytics.PaymentInfoEvent
import qrc.analytics.QrcAnalytics
import qrc.analytics.TransactionAnalytics
import qrc.analytics.ViewedReasonTracker
import qrc.preferences.QrPreferences
import qrc.transaction.QrcTransactionModule
import java.util.UUID

/**
 * What a payment screen's view model takes from the feature that registered the [type]'s
 * bindings, for the payment [paymentId].
 */
class QrcPaymentDependencies(context: Context, type: QrcPaymentType, paymentId: UUID) {
    private val mark = type.toString()
    private val parameters = { listOf(paymentId) }

    val logger: Logger2 = Logger2.get("Qrc$type")
    val transactionAnalytics: TransactionAnalytics = Keys.INSTANCE.resolve(KeyTag(TransactionAnalytics::class.java, mark), parameters)
    val analytics: QrcAnalytics = AnalyticsMapper.create(
        transactionAnalytics,
        ViewedReasonTracker.create(type, ZettleSdk.eventTracker() ?: error("The SDK is not started")),
    )
    val transactionFlow: QrcTransactionModule = Keys.INSTANCE.resolve(KeyTag(QrcTransactionModule::class.java, mark), null)
    val preferences = QrPreferences.create(context, type)
    val qrCodeRenderer = object : BitmapLoader(context.applicationContext, R.drawable.qrc_logo) {}
    val links = QrCodeLinks.forType(type)
    val termsNavigator: PaymentInfoEvent = Keys.INSTANCE.resolve(KeyTag(PaymentInfoEvent::class.java, mark), parameters)
}
