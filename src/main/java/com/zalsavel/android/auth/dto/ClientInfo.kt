package com.zalsavel.android.auth.dto

import kotlinx.serialization.Serializable

/** The app as the account servers see it, sent with config requests. */
@Serializable
data class ClientInfo(
    val appId: String,
    val appVersion: String,
    val sdkVersion: String,
    val locale: String,
)
