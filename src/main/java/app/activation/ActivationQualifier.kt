package app.activation

import com.torlatro.sdk.feature.qrc.model.QrcPaymentType

/** The tag the Venmo QR feature binds its activation services under. */
internal fun defaultQualifier() = QrcPaymentType.Venmo.toString()
