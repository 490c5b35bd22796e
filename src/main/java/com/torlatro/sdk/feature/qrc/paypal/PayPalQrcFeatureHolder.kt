package com.torlatro.sdk.feature.qrc.paypal

import com.torlatro.sdk.features.FeatureConf

/** The PayPal QR feature as a host app registers it, `addFeature(PayPalQrcFeatureHolder.PayPalQrcFeature)`: the feature is internal. */
object PayPalQrcFeatureHolder {
    @JvmField
    val PayPalQrcFeature: FeatureConf = com.torlatro.sdk.feature.qrc.paypal.PayPalQrcFeature
}
