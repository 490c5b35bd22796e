package gardaria.quanetro

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects connection state changes and resumes the meter check for each one.
 */
class ConnectionStateCollector(
    val api: GardariaQuanetroAPI,
) : FlowCollector<Boolean> {
    /**
     * Each emitted connection state is forwarded to resumeMeterCheck, including repeated values.
     */
    override suspend fun emit(value: Boolean) {
        api.resumeMeterCheck(value);
    }
}
