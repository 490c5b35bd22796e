package com.torlatro.sdk.feature.qrc.model

import android.os.Parcelable

/**
 * A payment as the QR payment service reports it.
 */
interface QrcPayment : Parcelable {
    /** The provider, as the service names it ("PAYPAL", "VENMO"). */
    val type: String?
    val id: String
    val amount: Long
    /** The provider's reference number for this payment. */
    val providerId: String?
    val paymentDate: String?
    val details: Details?

    interface Commission {
        val totalAmount: Long?
        val vatAmount: Long?
        val vatRate: Double?
        val modelId: String?
        val model: Model?

        interface Model {
            val fixed: Long?
            val percentage: Double?
        }
    }

    interface Details {
        val transactionId: String?
        val coordinates: QrcCoordinates?
        /** The provider's transaction the payment was made in. */
        val paymentLink: String? get() = transactionId
    }
}

open class BaseQrcReferences(val map: Map<String, String>)

class QrcReferencesInternal(map: Map<String, String>) : BaseQrcReferences(map)

class QrcPaymentCommissionImpl(
    override val totalAmount: Long?,
    override val vatAmount: Long?,
    override val vatRate: Double?,
    override val modelId: String?,
    override val model: QrcPayment.Commission.Model?,
) : QrcPayment.Commission

class QrcPaymentCommissionModelImpl(override val fixed: Long?, override val percentage: Double?) :
    QrcPayment.Commission.Model

class QrcPaymentDetailsImpl(override val transactionId: String?, override val coordinates: QrcCoordinates?) :
    QrcPayment.Details
