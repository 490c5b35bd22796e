package tipping

import app.http2.RequestParams
import app.sdk.info.AppInfo
import app.sdk.info.ConnectionInfo
import json.JsonObject2

/**
 * Body of the payment configuration request ("cardpayment/getconfig"): the app and device fields.
 */
internal object ConfigRequestFactory {
    fun create(appInfo: AppInfo, deviceInfo: ConnectionInfo): ConfigRequest = ConfigRequest(appInfo, deviceInfo)

    class ConfigRequest(private val appInfo: AppInfo, private val deviceInfo: ConnectionInfo) {
        fun build(): String = JsonObject2().also {
            RequestParams.putAppInfo(it, appInfo)
            RequestParams.putDeviceInfo(it, deviceInfo)
        }.toString()
    }
}
