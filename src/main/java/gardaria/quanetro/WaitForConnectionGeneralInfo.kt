/*
 * One attempt: requests general information with false, logs the reply and puts it into the given
 * retry state.
 */
package gardaria.quanetro

import app.logging.logger
import app.util.Retry.RetryState
import gardaria.messages.GeneralInformation

class WaitForConnectionGeneralInfo(
    val api: GardariaQuanetroAPI,
    val state: RetryState<GeneralInformation>
) {
    suspend operator fun invoke() {
        val message = api.requestGeneralInformation(false)
        logger().log("GardariaQuanetroAPI", "$message")
        state.setValue(message);
    }
}
