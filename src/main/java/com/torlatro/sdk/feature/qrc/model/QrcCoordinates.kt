package com.torlatro.sdk.feature.qrc.model

import java.io.Serializable

data class QrcCoordinates(val latitude: Double, val longitude: Double) : Serializable
