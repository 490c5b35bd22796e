package app.reader.update

import app.http2.ApiClient
import app.http2.HttpResponseParser
import app.logging.Logger2
import app.update.storage.ReaderRecord
import java.io.IOException
import update.UpdateError

/**
 * Reads the backend's reply to a firmware update request: its commands and context become the
 * update's steps, kept for the reader under [serial]; any failure is reported as an UpdateError.
 */
internal class UpdateReplyCallback(
    private val logger: Logger2,
    private val succeeded: (ReaderRecord) -> Unit,
    private val failed: (UpdateError) -> Unit,
    private val serial: String,
) : ApiClient.UploadCallback {

    override fun onFailure(cause: IOException) {
        logger.error("Request failed", cause)
        failed(UpdateError.NetworkError)
    }

    override fun onSuccess(result: ApiClient.UploadResult) {
        val body = result.body
        if (!result.isSuccessful) {
            logger.info("App <- Backend http code: ${result.code}")
            failed(UpdateError.BackendError)
            return
        }
        if (body.isNullOrEmpty()) {
            failed(UpdateError.EmptyResponse)
            return
        }
        try {
            val response = HttpResponseParser.INSTANCE.create().parse(body)
            when {
                response.status != 200 -> {
                    failed(UpdateError.BackendError)
                    if (response.status in 500..599) result.invalidate()
                }
                !response.hasPayload() -> failed(UpdateError.EmptyPayload)
                else -> {
                    val conversation = response.readPayload(ConversationParser())
                    val context = conversation.context
                    when {
                        context == null -> failed(UpdateError.EmptyContext)
                        conversation.commands.isEmpty() -> failed(UpdateError.EmptyCommands)
                        else -> succeeded(ReaderRecord(context, conversation.commands, serial))
                    }
                }
            }
        } catch (e: IOException) {
            logger.error("Response processing failed", e)
            failed(UpdateError.NetworkError)
        }
    }
}
