package payment.state

import analytics.dispatch.EventRecord
import analytics.dispatch.EventTracker2
import android.os.PowerManager
import org.robolectric.RuntimeEnvironment
import apdu.PlainContainer
import app.cardpayment.ChargingState
import app.update.storage.Cipher2
import app.update.storage.KeyManager
import app.cardpayment.ReaderDescriptor
import app.connection.DeviceConfig
import app.device.status.ConfigEntry
import app.device.status.PinBypassSupport
import app.device.status.SoftwareUpdateState
import card.reader.CardEntryMethod
import app.http2.ApiResult
import app.observable.MutableValue
import app.observable.Observable
import app.sdk.info.AppInfo
import app.thread.Dispatcher
import card.reader.CardReaderInfo
import card.reader.Flags
import card.reader.ReaderEvent
import card.reader.ReaderSoftwareInfo
import card.reader.ReaderState
import card.reader.ReaderStateListener
import card.reader.Result2
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import emv.EmvCommandsParser2
import emv.HoldInfoParser
import java.io.IOException
import java.util.concurrent.TimeUnit
import json.JsonObject2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowPowerManager

/** Rules of the registries that watch a reader's state machine, and of the backend replies the reader side parses. */
@RunWith(RobolectricTestRunner::class)
class ReaderRegistriesTest {

    private val now = object : Dispatcher {
        override fun post(task: () -> Unit) = task()
        override fun dispatch(task: () -> Unit) = task()
        override fun schedule(tag: String, delay: Long, unit: TimeUnit, task: () -> Unit) = task()
        override fun cancel(tag: String) {}
    }

    /** A reader seen from the registries: its machine's state and the events they send it. */
    private class Reader(initial: ReaderState) : ReaderStateListener {
        val machineState: MutableValue<ReaderState> = MutableValue.create(initial)
        val events = mutableListOf<ReaderEvent>()
        override fun onEvent(event: ReaderEvent): Boolean = events.add(event)
        override fun getState(): Observable<ReaderState> = machineState
        fun enter(state: ReaderState) = machineState.update { state }
    }

    private object Idle : ReaderState

    private val card = CardReaderInfo(ReaderModel.DatecsTouchV1, "touch", ReaderColor.Unknown, "T1", Flags(false, false, false, false, false), ReaderSoftwareInfo(1, "1.0", "fw"))
    private val session = DeviceConfig(CardEntryMethod.Unknown, Result2.Absent, null)
    private val config = ConfigEntry(0, "1.0", "fw", PinBypassSupport.values()[0], SoftwareUpdateState.values()[0], emptyMap())

    @Test
    fun wakeLockIsHeldOnlyWhileATouchReaderUpdates() {
        val powerManager = RuntimeEnvironment.getApplication().getSystemService(PowerManager::class.java)
        val registry = WakeLockReaderRegistry(powerManager, now)

        val other = Reader(Idle)
        registry.onReaderConnected("v1", ReaderModel.DatecsV1, other)
        other.enter(ReaderStateMachine.ReaderState.UpdateStarted(card, session, config))
        assertNull(ShadowPowerManager.getLatestWakeLock())

        val touch = Reader(Idle)
        registry.onReaderConnected("touch", ReaderModel.DatecsTouchV1, touch)
        touch.enter(ReaderStateMachine.ReaderState.UpdateStarted(card, session, config))
        val lock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(lock.isHeld)
        touch.enter(ReaderStateMachine.ReaderState.UpdateBatch(card, session, config))
        assertTrue("a batch keeps the one lock", lock === ShadowPowerManager.getLatestWakeLock() && lock.isHeld)
        touch.enter(ReaderStateMachine.ReaderState.UpdateRebooting(card, session, config, PlainContainer(ByteArray(6))))
        assertFalse(lock.isHeld)

        try {
            registry.onReaderConnected("touch", ReaderModel.DatecsTouchV1, Reader(Idle))
            fail("a tag registered twice")
        } catch (expected: AssertionError) {
        }
    }

    @Test
    fun deepSleepOfAV2ReaderAsksItToGetReadyAgain() {
        val registry = ReadyDatecsReaderRegistry(now)
        val v2 = Reader(Idle)
        val v1 = Reader(Idle)
        registry.onReaderConnected("v2", ReaderModel.DatecsV2, v2)
        registry.onReaderConnected("v1", ReaderModel.DatecsV1, v1)
        v2.enter(ReaderStateMachine.ReaderState.DeepSleep)
        v1.enter(ReaderStateMachine.ReaderState.DeepSleep)
        assertEquals(listOf<ReaderEvent>(ReaderReady.INSTANCE), v2.events)
        assertTrue(v1.events.isEmpty())

        registry.onReaderDisconnected("v2")
        v2.enter(Idle)
        v2.enter(ReaderStateMachine.ReaderState.DeepSleep)
        assertEquals(1, v2.events.size)
    }

    @Test
    fun resetIsTrackedWithTheStateBeforeItAndTheCommandStatus() {
        val tracked = mutableListOf<EventTracker2.Event>()
        val appInfo = object : AppInfo {
            override val appId = "driver"
            override fun appKey() = "key"
            override fun userAgent() = "agent"
            override fun appVersion() = "1.0"
            override fun locale() = "en"
            override fun sdkVersion() = "2.4.1"
            override fun versionCode() = 1
        }
        val registry = ResettingReaderRegistry(EventTracker2 { tracked.add(it) }, now, appInfo)
        val reader = Reader(Idle)
        registry.onReaderConnected("v2", ReaderModel.DatecsV2, reader)
        reader.enter(ReaderStateMachine.ReaderState.Resetting(0x6985))
        reader.enter(ReaderStateMachine.ReaderState.Resetting(null))

        assertEquals(2, tracked.size)
        val first = (tracked[0] as EventRecord).payload
        assertEquals(Idle.toString(), first.getString("currentState"))
        assertEquals("0x6985", first.getString("commandStatus"))
        assertEquals("2.4.1", first.getString("sdkVersionV2"))
        assertTrue((tracked[1] as EventRecord).payload.isNull("commandStatus"))
    }

    @Test
    fun secureChannelOfAV2ReaderComesFromTheStoredKey() {
        val keys = mutableMapOf<String, Cipher2>()
        val store = object : KeyManager {
            override fun getCipher(alias: String) = keys[alias]
            override fun getRandomSource(): CryptoChannel = throw UnsupportedOperationException()
            override fun putKey(alias: String, key: ByteArray) = throw UnsupportedOperationException()
        }
        val xor = object : Cipher2 {
            override fun encrypt(input: ByteArray, offset: Int, length: Int, output: ByteArray, outputOffset: Int) =
                decrypt(input, offset, length, output, outputOffset)
            override fun decrypt(input: ByteArray, offset: Int, length: Int, output: ByteArray, outputOffset: Int) {
                for (i in 0 until length) output[outputOffset + i] = (input[offset + i].toInt() xor 0x5A).toByte()
            }
            override fun getBlockSize() = 1
            override fun getIv() = byteArrayOf(7, 8, 9)
        }
        val channel = DatecsV2ChannelReaderRegistry(store, now)
        val wake = DatecsV2ReaderRegistry(store, now)
        val reader = Reader(Idle)
        channel.onReaderConnected("v2", ReaderModel.DatecsV2, reader)
        wake.onReaderConnected("v2", ReaderModel.DatecsV2, reader)

        reader.enter(ReaderStateMachine.ReaderState.Unauthorized)
        assertEquals(listOf<ReaderEvent>(ChannelMissing.INSTANCE), reader.events)
        reader.enter(ReaderStateMachine.ReaderState.WakingUp(byteArrayOf(1, 2)))
        assertEquals(ChannelMissing.INSTANCE, reader.events.last())

        keys["v2"] = xor
        reader.events.clear()
        reader.enter(ReaderStateMachine.ReaderState.Unauthorized)
        assertTrue((reader.events.single() as ChannelAvailable).channel === xor)
        reader.enter(ReaderStateMachine.ReaderState.WakingUp(byteArrayOf(0x5A, 0x5B)))
        assertEquals(listOf(0, 1), (reader.events.last() as ResponseData).data.map { it.toInt() })
        reader.enter(ReaderStateMachine.ReaderState.VerifyKey(xor))
        assertEquals(listOf<Byte>(7, 8, 9), (reader.events.last() as ReplyPayload).data.toList())
    }

    @Test
    fun batteryGivesTheChargingStateOfADescriptor() {
        val info = CardReaderInfo(ReaderModel.DatecsV2, "Reader", ReaderColor.values()[0], "SN1",
            Flags(true, true, true, false, false), ReaderSoftwareInfo(16842752L, "1.1", "fw-2"))
        fun charging(battery: Result2) = ReaderDescriptor("id", info, battery).chargingState
        assertEquals(ChargingState.Charging, charging(Result2.Success2(10)))
        assertEquals(ChargingState.LowLevel, charging(Result2.Failure2(30)))
        assertEquals(ChargingState.NotCharging, charging(Result2.Failure2(31)))
        assertEquals(ChargingState.NotCharging, charging(Result2.Absent))
        assertEquals("fw-2", ReaderDescriptor("id", info, Result2.Absent).firmwareVersion)
    }

    @Test
    fun backendCommandRepliesAndDeclineVouchers() {
        val commands = JsonObject2()
            .put("EMV_COMMANDS", json.JsonArray2().put("0102").put("0304"))
            .put("EMV_COMMAND", "0506")
            .put("EMV_PROTOCOL_STATE", "ISSUE_READER_COMMAND")
            .put("CONVERSATION_CONTEXT", "ctx")
        assertEquals(2, EmvCommandsParser2().read(commands).points.size)

        expectIoError { EmvCommandsParser2().read(JsonObject2().put("EMV_COMMAND", "0506").put("CONVERSATION_CONTEXT", "ctx")) }
        expectIoError { HoldInfoParser().read(JsonObject2().put("ERROR_DETAIL", "no code")) }
        val hold = HoldInfoParser().read(JsonObject2().put("ERROR_CODE", "DECLINED_SCA"))
        assertEquals("DECLINED_SCA", hold.code)
        assertNull(hold.detail)
    }

    private fun expectIoError(block: () -> Unit) {
        try {
            block()
            fail("expected IOException")
        } catch (expected: IOException) {
        }
    }
}
