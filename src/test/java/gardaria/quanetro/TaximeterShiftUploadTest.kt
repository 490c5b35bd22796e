package gardaria.quanetro

import com.cyridor.driver.app.DriverApp
import com.cyridor.driver.app.ServerSettingsStore
import gardaria.messages.CrcCalculatorFactory
import gardaria.messages.LoggerProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.server.MeterShiftApiStandIn
import java.util.Base64
import app.datatypes.CarId
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.jvm.isAccessible

@RunWith(RobolectricTestRunner::class)
class TaximeterShiftUploadTest {
    private val server = MeterShiftApiStandIn("client-token")

    @After
    fun stop() = server.stop()

    /** A short shift record as the meter link hands it over: its raw bytes. */
    private fun shortRecord(data: ByteArray) =
        LoggerProvider.ShortShiftRecord::class.primaryConstructor!!.apply { isAccessible = true }
            .call(Unit, CarId(0L), emptyList<Any>()).also { it.allData = data }

    @Test
    fun uploadsAShortShiftToTheShiftApiTheServerSettingsName() = runBlocking {
        val app = RuntimeEnvironment.getApplication() as DriverApp
        app.applyServerSettings(ServerSettingsStore.getSettings(app).apply { meter_shift_server = server.baseUrl() })
        val data = ByteArray(300) { (it * 7).toByte() }
        ShiftUploader(GardariaHttpClient(), EnvironmentApiConfig("driver-app", "shift-key", false))
            .uploadShift(shortRecord(data), "ABC-123", "556677-8899", "Taxi \"North\"")
        val shift = server.shifts().single()
        assertEquals("SVE06", shift.getString("quanetroType"))
        assertEquals("Gardaria", shift.getString("quanetroBrand"))
        assertEquals("ABC-123", shift.getString("registrationNumber"))
        assertEquals("Taxi \"North\"", shift.getString("organizationName"))
        assertEquals("driver-app", shift.getString("client"))
        assertTrue(Base64.getDecoder().decode(shift.getString("shiftData").replace("\r\n", "")).contentEquals(data))
    }

    @Test
    fun wrongApiKeyFailsAtOnceWithoutRetrying() = runBlocking {
        try {
            ShiftUploader(GardariaHttpClient(), GardariaApi.create(server.baseUrl(), "driver-app", "other-key"))
                .uploadShift(shortRecord(ByteArray(10)), "", "", "")
            fail()
        } catch (e: QuanetroException.AuthorizationException) {
            assertTrue(e.message!!.contains("Invalid API key"))
        }
        assertEquals(1, server.requests())
    }

    @Test
    fun meterTypeCodesAndRecordCrc() {
        assertEquals(MeterType.SVM05, MeterType.fromType("unknown"))
        // CRC-16/CCITT-FALSE check value
        assertEquals(0x29B1L, CrcCalculatorFactory.create().calculate("123456789".toByteArray(), 0, 9))
    }
}
