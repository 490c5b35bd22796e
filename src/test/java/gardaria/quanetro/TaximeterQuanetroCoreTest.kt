package gardaria.quanetro

import app.logging.LoggerFactory2
import app.printer.ShiftService
import app.settings.EmptyShiftProgress
import app.zenmelia.QuanetroCore
import app.zenmelia.QuanetroEnvironment
import app.zenmelia.QuanetroVendor
import app.zenmelia.LocalStore
import app.zenmelia.StoreState
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.bluetooth.GardariaMeterStandIn
import standin.server.MeterShiftApiStandIn
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class TaximeterQuanetroCoreTest {
    private val server = MeterShiftApiStandIn("client-key")

    @After
    fun stop() = server.stop()

    private fun environment(rightKey: Boolean) = object : QuanetroEnvironment {
        override fun type() = QuanetroVendor.Gardaria
        override fun sdkInfo() = GardariaApi.create(server.baseUrl(), "driver-app", if (rightKey) "client-key" else "other-key")
        override val config = object : LocalStore {
            override fun getTimeoutMillis() = 2000L
            override fun getStore() = StoreState.Simple
        }
        override val logger = LoggerFactory2.logger
    }

    @Test
    fun emptiesTheMetersStoredShiftsToTheShiftApi() = runBlocking {
        val data = ByteArray(600) { (it * 3).toByte() }
        val meter = GardariaMeterStandIn("ABC123", mutableMapOf(2 to data))
        val core = QuanetroCore()
        core.init(environment(true), meter)

        val progress = core.services!!.shift.emptyShifts().toList().last()

        assertTrue(progress.isDone)
        assertEquals(EmptyShiftProgress.ItemState.ClearFinished, progress.items.single().state)
        val shift = server.shifts().single()
        assertEquals("SVM05", shift.getString("quanetroType"))
        assertTrue(Base64.getDecoder().decode(shift.getString("shiftData").replace("\r\n", "")).contentEquals(data))
        core.shutdown()
    }

    @Test
    fun closingWithoutAShiftFailsAndAFailedUploadKeepsTheShift() = runBlocking {
        val core = QuanetroCore()
        core.init(environment(false), GardariaMeterStandIn("ABC123", mutableMapOf(1 to ByteArray(600))))
        try {
            core.services!!.shift.closeShift(7)
            fail()
        } catch (e: ShiftService.CloseShiftException.NoActiveShiftException) {
        }
        val item = core.services!!.shift.emptyShifts().toList().last().items.single()
        assertEquals(EmptyShiftProgress.ItemState.UploadError, item.state)
        assertTrue(item.exception is GardariaEmptyShiftBehaviour.ShiftException.ApiFailureException)
        assertTrue(server.shifts().isEmpty())
        core.shutdown()
    }
}
