package driver2

import androidx.fragment.app.FragmentActivity
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.common.api.Status
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.FileDescriptor
import java.io.PrintWriter
import java.util.concurrent.TimeUnit

/**
 * Google Play services (absent under Robolectric) for a test's Google API clients: a client that
 * GoogleApiClient.Builder builds connects at once and tells its connection callbacks.
 */
@Implements(GoogleApiClient.Builder::class)
class ConnectingGoogleApiClient {
    @RealObject
    private lateinit var builder: GoogleApiClient.Builder
    private val callbacks = mutableListOf<GoogleApiClient.ConnectionCallbacks>()

    @Implementation
    fun addConnectionCallbacks(listener: GoogleApiClient.ConnectionCallbacks): GoogleApiClient.Builder {
        callbacks.add(listener)
        return builder
    }

    @Implementation
    fun build(): GoogleApiClient = object : GoogleApiClient() {
        var connected = false
        override fun connect() {
            connected = true
            callbacks.toList().forEach { it.onConnected(null) }
        }
        override fun disconnect() { connected = false }
        override fun reconnect() = connect()
        override fun isConnected() = connected
        override fun isConnecting() = false
        override fun blockingConnect(): ConnectionResult = ConnectionResult.RESULT_SUCCESS.also { connect() }
        override fun blockingConnect(timeout: Long, unit: TimeUnit) = blockingConnect()
        override fun getConnectionResult(api: Api<*>): ConnectionResult = ConnectionResult.RESULT_SUCCESS
        override fun hasConnectedApi(api: Api<*>) = connected
        override fun clearDefaultAccountAndReconnect(): PendingResult<Status> = throw UnsupportedOperationException()
        override fun dump(prefix: String, fd: FileDescriptor, writer: PrintWriter, args: Array<String>) {}
        override fun stopAutoManage(activity: FragmentActivity) {}
        override fun registerConnectionCallbacks(listener: GoogleApiClient.ConnectionCallbacks) { callbacks.add(listener) }
        override fun unregisterConnectionCallbacks(listener: GoogleApiClient.ConnectionCallbacks) { callbacks.remove(listener) }
        override fun isConnectionCallbacksRegistered(listener: GoogleApiClient.ConnectionCallbacks) = listener in callbacks
        override fun registerConnectionFailedListener(listener: GoogleApiClient.OnConnectionFailedListener) {}
        override fun unregisterConnectionFailedListener(listener: GoogleApiClient.OnConnectionFailedListener) {}
        override fun isConnectionFailedListenerRegistered(listener: GoogleApiClient.OnConnectionFailedListener) = false
    }
}
