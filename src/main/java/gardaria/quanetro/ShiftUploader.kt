/*
 * Uploads shift records to the Gardaria API. uploadShift and uploadShiftSummary encode the record
 * bytes as Base64 and wrap them in QuanetroShiftData, then hand it to uploadWithRetry, which calls
 * sendShiftData to post the JSON with the API key header. sendShiftData turns network failures and
 * non-200 replies into QuanetroException types, and the type decides whether the loop retries.
 */
package gardaria.quanetro

import app.logging.LoggerFactory
import app.util.Base64Encoder
import gardaria.messages.ShiftRecord
import kotlinx.coroutines.delay
import java.io.IOException
import java.net.URL

class ShiftUploader(
    private val httpClient: GardariaHttpClient,
    private var config: GardariaApi
) {

    companion object {
        private const val TAG = "GardariaShiftAPI"
    }

    private suspend fun sendShiftData(shiftData: QuanetroShiftData) {
        val url = URL("${config.baseUrl}/api/v1/shift")
        val headers = mapOf("x-api-key" to config.apiKey)
        // An IOException from the post is rethrown as ConnectionException with the IOException as
        // its cause.
        val response = try {
            httpClient.post(url, headers, shiftData.toJson())
        } catch (e: IOException) {
            throw QuanetroException.ConnectionException(e)
        }
        // Only 200 counts as success; a 201 or 204 reaches the else branch and throws
        // UnknownErrorCodeException.
        when (response.statusCode) {
            200 -> {
                LoggerFactory.logger().info(TAG, "Shift data uploaded successfully. Response message: ${response.text}")
            }

            // uploadWithRetry rethrows this at once, without any retry.
            401, 403 -> {
                throw QuanetroException.AuthorizationException(response.text)
            }

            else -> {
                LoggerFactory.logger().error(TAG, "Error response from server, code ${response.statusCode}. Response: ${response.text}")
                throw QuanetroException.UnknownErrorCodeException(response.statusCode.toString())
            }
        }
    }

    suspend fun uploadShift(
        shiftRecord: ShiftRecord.ShortShiftRecord,
        registryNumber: String,
        bookerCode: String,
        organizationName: String
    ) {
        val shiftData = Base64Encoder.encode(shiftRecord.allData)
        // Short records are always sent as SVE06, while summaries take their meter type from the
        // record code.
        val meterType = MeterType.SVE06
        uploadWithRetry(QuanetroShiftData(meterType, shiftData, registryNumber, bookerCode, organizationName, QuanetroBrand.Gardaria, ShiftDataEncoding.Base64, config.clientName))
    }

    suspend fun uploadShiftSummary(shiftRecord: ShiftRecord.LongShiftRecord) {
        val shiftData = Base64Encoder.encode(shiftRecord.allData)
        val meterType = MeterType.fromType(shiftRecord.recordCode())
        // Registry number, booker code and organization name are left to the QuanetroShiftData
        // defaults here.
        uploadWithRetry(QuanetroShiftData(meterType, shiftData, quanetroBrand = QuanetroBrand.Gardaria, shiftDataEncoding = ShiftDataEncoding.Base64, client = config.clientName))
    }

    /**
     * At most four attempts with 5 s before each retry, so about 15 s of waiting. The fourth
     * failure throws MaxRetriesException holding all four errors. Exceptions outside
     * QuanetroException are not caught.
     */
    private suspend fun uploadWithRetry(shiftData: QuanetroShiftData) {
        val errors = mutableListOf<QuanetroException>()
        var failureCount = 0

        while (true) {
            if (failureCount > 0) {
                delay(5000)
                LoggerFactory.logger().info(TAG, "Retrying shift upload...")
            }

            try {
                sendShiftData(shiftData)
                return
            } catch (e: QuanetroException.GenericException) {
                throw e
            } catch (e: QuanetroException.AuthorizationException) {
                throw e
            } catch (e: QuanetroException) {
                LoggerFactory.logger().error(TAG, "Shift error: $e, cause: ${e.cause}")
                errors.add(e)
                failureCount += 1
                // failureCount goes 1, 2, 3 with a retry after each; the fourth failure makes it 4
                // and ends the loop.
                if (failureCount > 3) {
                    throw QuanetroException.MaxRetriesException(errors)
                }
            }
        }
    }

}
