package app.cardreader.configurator

import app.http2.RequestParams
import app.sdk.info.AppInfo
import app.sdk.info.ConnectionInfo
import json.JsonObject2
import log.location.Location2

/** The body of one configuration conversation request: app, device and location, then the reader's fields. */
class ConfigRequest private constructor(private val message: JsonObject2) {

    fun withSerial(serial: String) = apply { message.put("READER_SERIAL_NUMBER", serial) }

    fun withTag(tag: String) = apply { message.put("READER_TYPE", tag) }

    fun withConversation(state: String) = apply { message.put("EMV_PROTOCOL_STATE", state) }

    fun withRequestId(requestId: Long) = apply { message.put("REQUEST_ID", requestId) }

    fun withCurrency(currency: String) = apply { message.put("CURRENCY", currency) }

    fun withContext(context: String?) = apply { message.putOpt("CONVERSATION_CONTEXT", context) }

    fun build(): String = message.toString()

    companion object {
        fun create(appInfo: AppInfo, connectionInfo: ConnectionInfo, location: Location2?) = ConfigRequest(
            JsonObject2().also {
                RequestParams.putAppInfo(it, appInfo)
                RequestParams.putLocation(it, location)
                RequestParams.putDeviceInfo(it, connectionInfo)
            }
        )
    }
}
