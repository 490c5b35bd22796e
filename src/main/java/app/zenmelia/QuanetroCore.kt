/*
 * Builds and owns one taximeter session. The init method connects the given client and creates the
 * API object. It then creates shift, trip, printer and status services that share one API instance
 * and sessionScope, plus a setup binding for the Gardaria vendor only. If any step of init throws,
 * shutdown resets the API state, cancels the scope, disconnects the client and waits for the
 * scope's coroutines. The exception is then rethrown. The scope is replaced after shutdown so that
 * a later init can launch coroutines again.
 */
package app.zenmelia

import app.dispatch.QuanetroClient
import app.printer.PrinterService
import app.printer.PrinterStatusSource
import app.printer.ShiftService
import app.printer.ShiftSetupController
import app.printer.TripService
import gardaria.quanetro.GardariaHttpClient as MeterHttpClient
import gardaria.quanetro.ShiftUploader
import gardaria.quanetro.GardariaQuanetroAPI as TaximeterAPI
import gardaria.quanetro.QuanetroRepository
import events.PrinterException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job
import app.logging.LoggerFactory2
import kotlinx.coroutines.Dispatchers

class QuanetroCore() {
    private var quanetro: TaximeterAPI? = null

    val session: TaximeterAPI? get() = quanetro

    private var quanetroClient: QuanetroClient? = null
    private var repository: QuanetroRepository? = null

    private var quanetroVendor: QuanetroVendor? = null

    private var _services: QuanetroServices? = null
    val services: QuanetroServices? get() = _services
    private var _setupBinding: SetupBinding? = null

    /**
     * The SupervisorJob keeps one failing child from cancelling its siblings, and WorkerHandler
     * only prints uncaught exceptions. A cancelled Job cannot start new coroutines, which is why
     * resetSessionScope swaps in a new scope.
     */
    var sessionScope = CoroutineScope(SupervisorJob() + Dispatchers.IO + WorkerHandler)
        private set

    suspend fun init(environment: QuanetroEnvironment, apiClient: QuanetroClient) {
        // The logger is assigned first so that everything created below logs through the
        // environment's logger.
        LoggerFactory2.logger = environment.logger

        quanetroVendor = environment.type()

        val httpClient = MeterHttpClient()

        quanetroClient = apiClient
        try {
            // The client connects before the API object that uses it is built. A failure here goes
            // straight to cleanup.
            apiClient.connect()
            val shiftUploader = ShiftUploader(
                httpClient = httpClient,
                config = environment.sdkInfo()
            )
            quanetro = TaximeterAPI(
                config = environment.config,
                apiClient = apiClient,
                shiftUploader = shiftUploader,
                scope = sessionScope
            ).also {
                it.init()
            }
            val shiftService = ShiftService(quanetro!!, sessionScope).also {
                it.init()
            }
            // TripService receives the already initialized shiftService, so the shift service must
            // be built first.
            val tripService = TripService(quanetro!!, shiftService, sessionScope).also {
                it.init()
            }
            _services = QuanetroServices(
                shift = shiftService,
                trip = tripService,
                printer = PrinterService(quanetro!!),
                vehicle = PrinterStatusSource(quanetro!!)
            )
            val quanetroRepository = QuanetroRepository(apiClient)
            repository = quanetroRepository

            // Setup binding exists only for the Gardaria vendor; for others it stays null.
            if (quanetroVendor == QuanetroVendor.Gardaria) {
                _setupBinding = SetupBinding(
                    setupService = ShiftSetupController(
                        setupAPI = quanetroRepository,
                        quanetroAPI = quanetro!!,
                        shiftService = shiftService,
                        scope = sessionScope
                    ),
                    quanetroClient = apiClient
                )
            }
        } catch (ex: PrinterException) {
            val fullMsg = "Exception[${ex.message}]: ${ex.stackTraceToString()}"
            println(fullMsg)
            // Cleanup runs before rethrowing, so the caller still sees the original exception.
            shutdown()
            throw ex
        } catch (ex: Exception) {
            val fullMsg = "Exception[${ex.message}]: ${ex.stackTraceToString()}"
            println(fullMsg)
            shutdown()
            throw ex
        }
    }

    suspend fun shutdown() {
        session?.resetState()
        resetSessionScope()
    }

    private suspend fun resetSessionScope() {
        // Cancelling first stops session coroutines from using the client while it disconnects.
        sessionScope.coroutineContext.job.cancel()

        quanetroClient?.disconnect()

        // join waits until every child has finished cancelling before the scope is replaced.
        sessionScope.coroutineContext.job.join()

        sessionScope = CoroutineScope(SupervisorJob() + Dispatchers.IO + WorkerHandler)
    }

    // basic caller handler without termination on exception
    private object WorkerHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        /**
         * Only prints; the failed coroutine is not restarted and its siblings keep running.
         */
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            val fullMsg = "QuanetroSessionScope Exception: ${exception.message}\n${exception.stackTraceToString()}"
            println(fullMsg)
        }
    }
}
