/*
 * Collects the client's connection state, passing each value to the meter check.
 */
package gardaria.quanetro

class StartConnectionListenersCoroutine(private val api: GardariaQuanetroAPI) {
    suspend operator fun invoke() {
        api.getClient().connectionState().collect(ConnectionStateCollector(api))
    }
}
